// Stand-in for the AMap SDK: a search-service coordinate (no real AMap code).
package com.amap.api.services.core;

public class LatLonPoint {
    private final double latitude;
    private final double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * "lat,lon", which the app stores and parses back.
     */
    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
