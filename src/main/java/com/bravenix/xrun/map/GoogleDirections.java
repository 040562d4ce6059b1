/*
 * Requests routes from the Google Directions JSON endpoint through a LibConnector GET. Each leg
 * with steps becomes a DrivePath whose steps carry distance, duration and a decoded polyline. The
 * paths are collected into a GoogleRouteResult and handed to GoogleRouteListener with the status
 * and the caller's waypoints, mode and extra object. The string-based calculateRoute uses this
 * class itself as the callback, and those handlers are empty.
 */
package com.bravenix.xrun.map;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDirections extends ResponseCallback {

    private GoogleRouteListener routeListener;
    private String directionUrl = "http://ditu.google.cn/maps/api/directions/json";
    public static final String Driving = "driving";
    public static final String Walking = "walking";
    public void setRouteListener(GoogleRouteListener routeListener) {
        this.routeListener = routeListener;
    }
    /**
     * Shared by every request from this instance.
     */
    private LibConnector conn = new LibConnector(null, null);

    public interface GoogleRouteListener {

        /**
         * Result is null when the response could not be read at all or the request faulted, with
         * status "ERROR".
         */
        public void OnDirection(GoogleRouteResult result, String status, List<LatLng> waypoints, String mode, Object extra);

    }

    /**
     * Defaults to driving mode with no waypoints or extra object.
     */
    public void calculateRoute(LatLonPoint from, LatLonPoint to) {
        calculateRoute(from, to, Driving);
    }

    public void calculateRoute(LatLonPoint from, LatLonPoint to, String mode) {
        calculateRoute(from, to, null, mode, null);
    }

    public void calculateRoute(final LatLonPoint from, final LatLonPoint to, List<LatLng> waypoints, String mode, Object obj)
    {
        JSONObject param = new JSONObject();

        try {
            // Locale.US keeps '.' as the decimal separator; %f prints six decimals, e.g.
            // "39.900000,116.400000".
            param.put("origin", String.format(Locale.US, "%f,%f", from.getLatitude(), from.getLongitude()));
            param.put("destination", String.format(Locale.US, "%f,%f", to.getLatitude(), to.getLongitude()));
            param.put("sensor", "true");
            // A null mode omits the parameter.
            if (mode != null) param.put("mode", mode);
            if (waypoints != null && waypoints.size() > 0)
            {
                String s = "";
                // 每个点之间都加|
                for(LatLng p : waypoints)
                {
                    // Separators go only between points: two waypoints give
                    // "1.000000,2.000000|3.000000,4.000000".
                    if (s.length() > 0) s += "|";
                    s += String.format(Locale.US, "%f,%f", p.latitude, p.longitude);
                }
                param.put("waypoints", s);
            }
        } catch (JSONException e) {
            // A failed put is only logged; the request still goes out with the fields added so
            // far.
            e.printStackTrace();
        }
        OtzLog.i("request", param.toString());
        // waypoints, mode and obj are echoed back unchanged to the listener.
        request(param, waypoints, mode, obj);
    }

    private void request(final JSONObject param, final List<LatLng> waypoints, final String mode, final Object obj) {

        conn.doGet(directionUrl, param, new ResponseCallback() {
            @Override
            public void resultHandler(String content) {
            }

            @Override
            public void resultJsonHandler(JSONObject json) {

                try {
                    String status = json.getString("status");
                    GoogleRouteResult r = new GoogleRouteResult();
                    r.setStatus(status);
                    // Statuses not ending in "OK" skip parsing but still reach the listener, with
                    // r holding only that status.
                    if (status.endsWith("OK")) {
                            try {
                                List<DrivePath> pathes = new ArrayList<DrivePath>();
                                JSONArray routes = json.getJSONArray("routes");
                                // Only the first route is read; with no routes, the drive path
                                // list is never set.
                                if (routes.length() > 0) {
                                    JSONArray legs = routes.getJSONObject(0).getJSONArray("legs");
                                    for (int il = 0; il < legs.length(); il++) {
                                        JSONObject o = legs.getJSONObject(il);
                                        LatLonPoint s = new LatLonPoint(o.getJSONObject("start_location").getDouble("lat"),
                                                o.getJSONObject("start_location").getDouble("lng"));
                                        LatLonPoint ed = new LatLonPoint(o.getJSONObject("end_location").getDouble("lat"),
                                                o.getJSONObject("end_location").getDouble("lng"));
                                        // Overwritten on each leg, so after the loop the result
                                        // holds the last leg's start and end.
                                        r.setStart(s); r.setEnd(ed);
                                        JSONArray steps = o.getJSONArray("steps");

                                        // Legs without steps add no path, so list positions need
                                        // not match leg positions.
                                        if (steps.length() > 0) {

                                            DrivePath p = new DrivePath();

                                            List<DriveStep> sts = new ArrayList<DriveStep>();
                                            for (int i = 0; i < steps.length(); i++) {

                                                JSONObject step = steps.getJSONObject(i);
                                                DriveStep ds = new DriveStep();
                                                ds.setDistance(step.getJSONObject("distance").getInt("value"));
                                                ds.setDuration(step.getJSONObject("duration").getInt("value"));
                                                // The encoded points string goes to
                                                // GoogleUtils.decode to become the step polyline.
                                                ds.setPolyline(GoogleUtils.decode(step.getJSONObject("polyline").getString("points")));
                                                sts.add(ds);
                                            }
                                            p.setSteps(sts);
                                            // The path distance is the leg's own distance value,
                                            // not a sum over its steps.
                                            p.setDistance(o.getJSONObject("distance").getInt("value"));
                                            pathes.add(p);
                                        }
                                    }
                                    r.setDrivePath(pathes);
                                }

                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                // r is still delivered, with status ERROR and whatever start, end
                                // or paths were set before the failure.
                                r.setStatus("ERROR");
                            }
                    }
                    if (routeListener != null) {
                        routeListener.OnDirection(r, r.getStatus(), waypoints, mode, obj);
                    }
                }
                catch (Exception e)
                {
                    // Reached when status is missing or the JSON is malformed. An exception thrown
                    // by the listener is also caught here, so the listener is then called again
                    // with ERROR.
                    e.printStackTrace();
                    if (routeListener != null)
                    {
                        routeListener.OnDirection(null, "ERROR", waypoints, mode, obj);
                    }
                }
            }
            @Override
            public void faultHandler(int code) {
                if (routeListener != null)
                {
                    // The fault code is not passed on; the listener sees only "ERROR".
                    routeListener.OnDirection(null, "ERROR", waypoints, mode, obj);
                }
            }
        }, "json", true);
    }
    /**
     * No mode, waypoints or listener path: the response goes to this class's own handlers.
     */
    public void calculateRoute(String from, String to) {
        JSONObject param = new JSONObject();

        try {
            param.put("origin", from);
            param.put("destination", to);
            param.put("sensor", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The handlers below are empty, so this request's response is discarded.
        conn.doGet(directionUrl, param, this, "json", true);
    }

    @Override
    public void resultHandler(String content) {

    }

    @Override
    public void resultJsonHandler(JSONObject json) {

    }

    @Override
    public void faultHandler(int code) {

    }

}
