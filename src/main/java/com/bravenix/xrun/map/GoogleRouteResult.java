package com.bravenix.xrun.map;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;

import java.util.List;

/**
 * A Google Directions reply as GoogleDirections builds it: the status, the start and end of the
 * last leg, and one DrivePath per leg with steps (null when the reply had no route).
 */
public class GoogleRouteResult {
    private String status;
    private LatLonPoint start;
    private LatLonPoint end;
    private List<DrivePath> drivePath;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public LatLonPoint getStart() {
        return start;
    }

    public void setStart(LatLonPoint start) {
        this.start = start;
    }

    public LatLonPoint getEnd() {
        return end;
    }

    public void setEnd(LatLonPoint end) {
        this.end = end;
    }

    public List<DrivePath> getDrivePath() {
        return drivePath;
    }

    public void setDrivePath(List<DrivePath> drivePath) {
        this.drivePath = drivePath;
    }
}
