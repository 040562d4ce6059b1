// Stand-in for the AMap SDK: route planning without a server (no real AMap code). A route runs
// straight from the start through the given points to the end, one step per leg, with
// great-circle distances and durations at a fixed speed.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteSearch {

    private static final float DRIVE_SPEED = 40 / 3.6f; // metres per second

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;
        /**
         * This mode is kept but never read, so every drive comes out the same; AMap picks its
         * driving strategy by it.
         */
        private final int mode;
        private final List<LatLonPoint> passedBy;

        /**
         * Areas and roads to avoid are not heeded.
         */
        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedBy,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
            this.passedBy = passedBy;
        }
    }

    public static class WalkRouteQuery {
        private final FromAndTo fromAndTo;
        private final int mode;

        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The result reaches the listener on the main looper with code 0.
     */
    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        List<LatLonPoint> points = new ArrayList<LatLonPoint>();
        points.add(query.fromAndTo.getFrom());
        if (query.passedBy != null) {
            points.addAll(query.passedBy);
        }
        points.add(query.fromAndTo.getTo());
        DrivePath path = new DrivePath();
        for (int i = 1; i < points.size(); i++) {
            DriveStep step = new DriveStep();
            step.setPolyline(new ArrayList<LatLonPoint>(Arrays.asList(points.get(i - 1), points.get(i))));
            step.setDistance(distance(points.get(i - 1), points.get(i)));
            step.setDuration(step.getDistance() / DRIVE_SPEED);
            path.getSteps().add(step);
            path.setDistance(path.getDistance() + step.getDistance());
        }
        List<DrivePath> paths = new ArrayList<DrivePath>();
        paths.add(path);
        final DriveRouteResult result = new DriveRouteResult(query.fromAndTo.getFrom(),
                query.fromAndTo.getTo(), paths);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDriveRouteSearched(result, 0);
                }
            }
        });
    }

    /**
     * The result reaches the listener on the main looper with code 0.
     */
    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        LatLonPoint from = query.fromAndTo.getFrom(), to = query.fromAndTo.getTo();
        float d = distance(from, to);
        List<WalkStep> steps = new ArrayList<WalkStep>();
        steps.add(new WalkStep(new ArrayList<LatLonPoint>(Arrays.asList(from, to)), d));
        List<WalkPath> paths = new ArrayList<WalkPath>();
        paths.add(new WalkPath(steps, d));
        final WalkRouteResult result = new WalkRouteResult(from, to, paths);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onWalkRouteSearched(result, 0);
                }
            }
        });
    }

    private static float distance(LatLonPoint a, LatLonPoint b) {
        return AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()),
                new LatLng(b.getLatitude(), b.getLongitude()));
    }
}
