package com.bravenix.xrun.map;

/**
 * A street view loader that MixRunRoute moves along the route; when set it is used instead of the
 * SVLoader.
 */
public interface XStreetViewLoader {

    public void go(RunRouteInternal.PointResult p);

}
