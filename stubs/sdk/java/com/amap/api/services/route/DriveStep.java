// Stand-in for the AMap SDK: one step of a driving route (no real AMap code).
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class DriveStep {
    private List<LatLonPoint> polyline = new ArrayList<LatLonPoint>();
    private float distance;
    private float duration;

    public DriveStep() {
    }

    /**
     * The live list: changes to it change the step.
     */
    public List<LatLonPoint> getPolyline() {
        return polyline;
    }

    public void setPolyline(List<LatLonPoint> polyline) {
        this.polyline = polyline;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }
}
