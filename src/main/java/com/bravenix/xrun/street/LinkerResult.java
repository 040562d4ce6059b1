/*
 * Receives a lookup's outcome: a fault, or the panorama with its links.
 */
package com.bravenix.xrun.street;

import com.amap.api.maps.model.LatLng;

interface LinkerResult {
    void fault();
    void result(String panoId, LinkItem[] links, LatLng target, double centerHeading);
}
