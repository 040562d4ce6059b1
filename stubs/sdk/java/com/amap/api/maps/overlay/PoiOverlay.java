// Stand-in for the AMap SDK: marks POIs through the AMap stand-in (no real AMap code).
package com.amap.api.maps.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay {
    private final AMap mAMap;
    private final List<PoiItem> pois;
    private final List<Marker> markers = new ArrayList<Marker>();

    public PoiOverlay(AMap map, List<PoiItem> pois) {
        mAMap = map;
        this.pois = pois;
    }

    public void addToMap() {
        for (PoiItem p : pois) {
            markers.add(mAMap.addMarker(new MarkerOptions().position(position(p)).snippet(p.getTitle())));
        }
    }

    public void removeFromMap() {
        for (Marker m : markers) {
            m.remove();
        }
        markers.clear();
    }

    public void zoomToSpan() {
        List<LatLng> points = new ArrayList<LatLng>();
        for (PoiItem p : pois) {
            points.add(position(p));
        }
        RouteOverlay.zoomToSpan(mAMap, points);
    }

    private static LatLng position(PoiItem p) {
        return new LatLng(p.getLatLonPoint().getLatitude(), p.getLatLonPoint().getLongitude());
    }
}
