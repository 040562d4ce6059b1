// Stand-in for the AMap SDK: draws a DrivePath through the AMap stand-in (no real AMap code).
package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay extends RouteOverlay {

    public DrivingRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start, LatLonPoint end) {
        super(context, map, start, points(path), end);
    }

    private static List<LatLonPoint> points(DrivePath path) {
        List<LatLonPoint> l = new ArrayList<LatLonPoint>();
        for (DriveStep s : path.getSteps()) {
            l.addAll(s.getPolyline());
        }
        return l;
    }
}
