/*
 * Starts a panorama lookup by panorama id or by coordinate.
 */
package com.bravenix.xrun.street;

import com.amap.api.maps.model.LatLng;

interface Linker {
    void query(String panoId);
    void query(LatLng ll);
}
