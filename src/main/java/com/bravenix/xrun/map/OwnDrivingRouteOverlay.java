package com.bravenix.xrun.map;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.overlay.DrivingRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.bravenix.xrun.utils.UIUtils;

/**
 * A driving leg drawn as one line in the app's route colour. It has no end markers of its own,
 * because the map code places the route_start/route_middle/route_end markers itself.
 */
public class OwnDrivingRouteOverlay extends DrivingRouteOverlay {

    public OwnDrivingRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start, LatLonPoint end) {
        super(context, map, path, start, end);
    }

    @Override
    protected int getRouteColor() {
        return UIUtils.getRouteColor(mContext);
    }

    @Override
    protected boolean hasEndMarkers() {
        return false;
    }
}
