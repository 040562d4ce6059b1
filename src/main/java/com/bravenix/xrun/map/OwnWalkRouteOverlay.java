package com.bravenix.xrun.map;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.overlay.WalkRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.bravenix.xrun.utils.UIUtils;

/**
 * A walking leg drawn like OwnDrivingRouteOverlay: one line in the app's route colour, no end
 * markers.
 */
public class OwnWalkRouteOverlay extends WalkRouteOverlay {

    public OwnWalkRouteOverlay(Context context, AMap map, WalkPath path, LatLonPoint start, LatLonPoint end) {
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
