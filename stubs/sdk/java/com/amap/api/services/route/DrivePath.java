// Stand-in for the AMap SDK: a driving route (no real AMap code).
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

public class DrivePath {
    private List<DriveStep> steps = new ArrayList<DriveStep>();
    private float distance;

    public DrivePath() {
    }

    /**
     * The live list: changes to it change the path.
     */
    public List<DriveStep> getSteps() {
        return steps;
    }

    public void setSteps(List<DriveStep> steps) {
        this.steps = steps;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
