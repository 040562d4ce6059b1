// Stand-in for the AMap SDK: a panorama coordinate (no real AMap code).
package com.amap.panorama.api;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
