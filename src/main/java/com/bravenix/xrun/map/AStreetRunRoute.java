/*
 * Route callback that drives a panorama view: each point result animates the panorama to that
 * point's target, while the line, loop, start and stop callbacks do nothing.
 */
package com.bravenix.xrun.map;

import com.amap.api.maps.model.LatLng;
import com.amap.panorama.api.AMapPanoramaView;

import java.util.List;

public class AStreetRunRoute extends RunRouteInternal {


    private AMapPanoramaView mPanoramaView;
    public AStreetRunRoute(AMapPanoramaView aMapPanoramaView)
    {
        mPanoramaView = aMapPanoramaView;
    }
    @Override
    public void line(LatLng start, LatLng end)
    {

    }

    @Override
    public int getInterval()
    {
        // Fixed value of 2000 given to RunRouteInternal as the interval.
        return 2000;
    }
    @Override
    public boolean point(PointResult r, float distance, long milliTime)
    {
        // Copies the target field by field into the panorama LatLng type, using the same 64
        // argument that AStreetView passes to initData; the method always returns true.
        com.amap.panorama.api.LatLng l = new com.amap.panorama.api.LatLng(r.getTargetPoint().latitude,
                r.getTargetPoint().longitude);
        mPanoramaView.animateToLatlng(l,64);
        return true;
    }
    @Override
    public void line(List<LatLng> lines, List<LatLng> previousLines) {}
    @Override
    public void loop()
    {

    }
    @Override
    public void started()
    {

    }
    @Override
    public void stopped()
    {

    }
}
