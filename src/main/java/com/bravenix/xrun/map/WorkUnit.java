package com.bravenix.xrun.map;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One run session of a Tour: where it started and ended on the route (metres), when, how long
 * (seconds), how far (metres), at what speed (m/s) and cost, the users met, the route points run
 * and the street view picture name. Serialized as JSON like User.
 */
public class WorkUnit {
    private float start;
    private float end;
    private long startTime;
    private long endTime;
    private int duration;
    private float distance;
    private double speed;
    private double cost;
    private List<User> friends = new ArrayList<User>();
    private List<LatLng> points;
    private String streetView;

    public void setStart(float start) {
        this.start = start;
    }

    public float getEnd() {
        return end;
    }

    public void setEnd(float end) {
        this.end = end;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public List<User> getFriends() {
        return friends;
    }

    public void addFriends(List<User> users) {
        friends.addAll(users);
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }

    public void setStreetView(String streetView) {
        this.streetView = streetView;
    }

    /**
     * Friends are User strings and points "lat,lon" strings, as Tour writes its own parts. Returns
     * null if any part fails to serialize.
     */
    @Override
    public String toString() {
        String s = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("start", start);
            obj.put("end", end);
            obj.put("start_time", startTime);
            obj.put("end_time", endTime);
            obj.put("duration", duration);
            obj.put("distance", distance);
            // A run stopped within its first second has speed NaN or Infinity, which JSON cannot
            // hold; it is written as 0.
            obj.put("speed", Double.isNaN(speed) || Double.isInfinite(speed) ? 0 : speed);
            obj.put("cost", cost);
            JSONArray jfriends = new JSONArray();
            for (User u : friends) {
                jfriends.put(u.toString());
            }
            obj.put("friends", jfriends);
            if (points != null) {
                JSONArray jpoints = new JSONArray();
                for (LatLng p : points) {
                    jpoints.put(Tour.latLng2String(p));
                }
                obj.put("points", jpoints);
            }
            if (streetView != null) {
                obj.put("street_view", streetView);
            }
            s = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * "points" and "street_view" are optional; any other missing or malformed key gives null.
     * Friends that fail to parse are left out.
     */
    public static WorkUnit fromString(String s) {
        WorkUnit wu = null;
        try {
            JSONTokener tokener = new JSONTokener(s);
            JSONObject json = new JSONObject(tokener);
            wu = new WorkUnit();
            wu.setStart((float) json.getDouble("start"));
            wu.setEnd((float) json.getDouble("end"));
            wu.setStartTime(json.getLong("start_time"));
            wu.setEndTime(json.getLong("end_time"));
            wu.setDuration(json.getInt("duration"));
            wu.setDistance((float) json.getDouble("distance"));
            wu.setSpeed(json.getDouble("speed"));
            wu.setCost(json.getDouble("cost"));
            JSONArray jfriends = json.getJSONArray("friends");
            for (int i = 0; i < jfriends.length(); i++) {
                User u = User.fromString(jfriends.getString(i));
                if (u != null) {
                    wu.friends.add(u);
                }
            }
            if (json.has("points")) {
                List<LatLng> points = new ArrayList<LatLng>();
                JSONArray jpoints = json.getJSONArray("points");
                for (int i = 0; i < jpoints.length(); i++) {
                    points.add(Tour.string2LatLng(jpoints.getString(i)));
                }
                wu.setPoints(points);
            }
            wu.setStreetView(json.optString("street_view", null));
        } catch (Exception e) {
            e.printStackTrace();
            wu = null;
        }
        return wu;
    }
}
