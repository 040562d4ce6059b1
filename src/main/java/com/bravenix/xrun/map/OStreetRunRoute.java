/*
 * Drives an OStreetViewLoader from route playback. For each point reached, it asks the loader to
 * show that point, then reports the target, converted to a LatLonPoint, and the distanceToFirst
 * value to an optional listener. The other route callbacks do nothing here.
 */
package com.bravenix.xrun.map;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public class OStreetRunRoute extends RunRouteInternal {

    private OStreetViewLoader mLoader;
    private OStreetFragment.RunRouteListener routeListener;

    public OStreetRunRoute(OStreetViewLoader loader,
            OStreetFragment.RunRouteListener routeListener) {
        mLoader = loader;
        this.routeListener = routeListener;

    }

    public void started() {

    }

    public void stopped() {

    }

    public void loop() {

    }

    public void line(LatLng startPoint, LatLng nextPoint) {

    }

    @Override
    public int getInterval() {
        return 1000;
    }

    public boolean point(RunRouteInternal.PointResult r, float distanceToFirst,
            long interval) {
        // Called for every point, but the loader applies its own five-second throttle, so not
        // every call produces a new picture.
        mLoader.go(r);
        if (routeListener != null) {
            routeListener.topoint(
                    AMapServicesUtil.convertToLatLonPoint(r.getTargetPoint()),
                    distanceToFirst);
        }
        return false;
    }

    public void line(List<LatLng> lastLines, List<LatLng> previousLines) {

    }

}
