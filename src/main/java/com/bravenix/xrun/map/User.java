/*
 * Holds another user's name, a time string and two map points, and round-trips them through JSON.
 * Points are written with toString and read back as "lat,lon" text by Tour.string2LatLonPoint.
 */
package com.bravenix.xrun.map;

import com.amap.api.services.core.LatLonPoint;

import org.json.JSONObject;
import org.json.JSONTokener;

public class User {
	private String username;
	private String time;
	private LatLonPoint srcPoint;
	private LatLonPoint point;
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String val) {
		this.username = val;
	}
	public String getTime() {
		return time;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public LatLonPoint getSrcPoint() {
		return srcPoint;
	}
	
	public void setSrcPoint(LatLonPoint srcPoint) {
		this.srcPoint = srcPoint;
	}
	
	public LatLonPoint getPoint() {
		return point;
	}
	
	public void setPoint(LatLonPoint point) {
		this.point = point;
	}

	@Override
	public String toString() {
		// Returns null when either point is unset, because the resulting NullPointerException is
		// caught.
		String s = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("username", username);
			obj.put("time", time);
			obj.put("src_point", srcPoint.toString());
			obj.put("point", point.toString());
			s = obj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Returns null if any of the four keys is missing or a point is malformed.
	 */
	public static User fromString(String s) {
		User user = null;
		try {
			JSONTokener tokener = new JSONTokener(s);
			JSONObject json = new JSONObject(tokener);
			user = new User();
			user.setUsername(json.getString("username"));
			user.setTime(json.getString("time"));
			user.setPoint(Tour.string2LatLonPoint(json.getString("point")));
			user.setSrcPoint(Tour.string2LatLonPoint(json.getString("src_point")));
		} catch (Exception e) {
			e.printStackTrace();
			user = null;
		}
		return user;
	}
}
