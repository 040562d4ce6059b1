// Stand-in for the AMap SDK: draws a WalkPath through the AMap stand-in (no real AMap code).
package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

import java.util.ArrayList;
import java.util.List;

public class WalkRouteOverlay extends RouteOverlay {

    public WalkRouteOverlay(Context context, AMap map, WalkPath path, LatLonPoint start, LatLonPoint end) {
        super(context, map, start, points(path), end);
    }

    private static List<LatLonPoint> points(WalkPath path) {
        List<LatLonPoint> l = new ArrayList<LatLonPoint>();
        for (WalkStep s : path.getSteps()) {
            l.addAll(s.getPolyline());
        }
        return l;
    }
}
