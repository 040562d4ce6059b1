// Stand-in for the AMap SDK: base of the route overlays, drawing through the AMap stand-in
// (no real AMap code). A route is one line from the start through its points to the end, with a
// marker at each end.
package com.amap.api.maps.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay {
    protected final Context mContext;
    protected final AMap mAMap;
    private final List<LatLng> points = new ArrayList<LatLng>();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> lines = new ArrayList<Polyline>();

    protected RouteOverlay(Context context, AMap map, LatLonPoint start, List<LatLonPoint> route,
                           LatLonPoint end) {
        mContext = context;
        mAMap = map;
        add(start);
        for (LatLonPoint p : route) {
            add(p);
        }
        add(end);
    }

    private void add(LatLonPoint p) {
        if (p != null) {
            points.add(new LatLng(p.getLatitude(), p.getLongitude()));
        }
    }

    protected int getRouteColor() {
        return Color.BLUE;
    }

    protected boolean hasEndMarkers() {
        return true;
    }

    public void addToMap() {
        if (points.isEmpty()) {
            return;
        }
        lines.add(mAMap.addPolyline(new PolylineOptions().addAll(points).color(getRouteColor())));
        if (hasEndMarkers()) {
            markers.add(mAMap.addMarker(new MarkerOptions().position(points.get(0))));
            markers.add(mAMap.addMarker(new MarkerOptions().position(points.get(points.size() - 1))));
        }
    }

    public void removeFromMap() {
        for (Marker m : markers) {
            m.remove();
        }
        for (Polyline l : lines) {
            l.remove();
        }
        markers.clear();
        lines.clear();
    }

    public void zoomToSpan() {
        zoomToSpan(mAMap, points);
    }

    static void zoomToSpan(AMap map, List<LatLng> points) {
        if (points.isEmpty()) {
            return;
        }
        LatLngBounds.Builder b = LatLngBounds.builder();
        for (LatLng p : points) {
            b.include(p);
        }
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 50));
    }
}
