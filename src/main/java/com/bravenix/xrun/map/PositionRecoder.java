/*
 * Keeps the user's current position, sends it to the server and collects the users the server
 * reports nearby into a map keyed by username. commitPosition posts the point, turns each result
 * record into a User and a NearUser, adds the User to the map and hands the NearUser list to the
 * listener. A lock flag is set before the post and cleared in both callbacks, so no second post
 * starts while one is in flight. The map can also be rebuilt from a JSON string, listed, or sent
 * off to fetch user details.
 */
package com.bravenix.xrun.map;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PositionRecoder implements IPositionRecorder {

	private LatLng currentPoint;
	private Context mContext;
	private HashMap<String, User> meetPersons;
	private IPositionResult positionListener;
	private long lastRecordTime;
	private boolean isLock;
	

	/**
	 * Reported as 2 * 1000 = 2000 ms. The class never waits on it, so timing of commits is left to
	 * the caller.
	 */
	public int getRecoderInterval() {
		return 2 * 1000;
	}
	
	/**
	 * Pairs a User with the header picture and nickname from the nearby reply. commitPosition
	 * never sets distance, so it stays 0.
	 */
	public static class NearUser{
		public User user;
		public String headerPicture;
		public String nickName;
		public int distance;
	}

	public static interface IPositionResult {
		abstract void positionResult(List<NearUser> users);
	}

	/**
	 * Starts with an empty map, no point and the lock released, so commitPosition does nothing
	 * until setCurrentPoint is called.
	 */
	public PositionRecoder(Context context, IPositionResult listener) {
		mContext = context;
		positionListener = listener;
		meetPersons = new HashMap<String, User>();
		currentPoint = null;
		setLastRecordTime(System.currentTimeMillis());
		unLock();
	}

	/**
	 * Rebuilds the map from a JSON object whose keys are usernames and whose values are strings
	 * parsed by User.fromString. On a JSON error, entries read before it are kept. No listener is
	 * set on this path, so nearby results are never reported.
	 */
	public PositionRecoder(Context context, String meetPersons) {
		mContext = context;
		this.meetPersons = new HashMap<String, User>();
		JSONTokener jp = new JSONTokener(meetPersons);
		try {
			JSONObject oj = new JSONObject(jp);
			Iterator<String> iter = oj.keys();
			while (iter.hasNext()) {
				String s = iter.next();
				this.meetPersons.put(s, User.fromString(oj.getString(s)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		currentPoint = null;
		setLastRecordTime(System.currentTimeMillis());
		unLock();
	}

	private void addMeetPersons(String username, User user) {
		meetPersons.put(username, user);
	}

	/**
	 * Returns a new list on each call, in HashMap iteration order.
	 */
	public ArrayList<User> getAllMeetPersons() {
		ArrayList<User> persons = new ArrayList<User>();
		for (String s : meetPersons.keySet()) {
			persons.add(meetPersons.get(s));
		}
		return persons;
	}

	public String getAllMeetPersonsToString() {
		JSONObject oj = new JSONObject();
		for (String s : meetPersons.keySet()) {
			try {
				oj.put(s, meetPersons.get(s));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return oj.toString();
	}

	/**
	 * Posts the current User list as meet_persons. A successful reply is only logged and the map
	 * is left unchanged; a fault goes to Utils.toastMsgForInternet with the stored context.
	 */
	public void getMeetPersonsDetail() {
		XrunConnector conn = new XrunConnector(null,
				ServerConfig.getInstance());
		JSONObject param = new JSONObject();
		try {
			param.put("meet_persons", getAllMeetPersons());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		conn.doPost("/user/get_users", param, new ResponseCallback() {
			@Override
			public void resultHandler(String result) {

			}
			

			@Override
			public void resultJsonHandler(JSONObject json) {
				try {
					if (json.getString("status").equals("ok")) {
						JSONArray result = json.getJSONArray("result");
						OtzLog.i(result.toString());
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void faultHandler(int errorCode) {
				Utils.toastMsgForInternet(errorCode, mContext);
			}

		}, "json");

	}

	@Override
	public void commitPosition(LatLng point) {

	}

	public LatLng getCurrentPoint() {
		return currentPoint;
	}

	public void setCurrentPoint(LatLng currentPoint) {
		this.currentPoint = currentPoint;
	}

	@Override
	public void commitPosition() {
		// Skipped silently when no point is set or a post is outstanding. The lock is taken before
		// the request, so overlapping calls drop out.
		if (currentPoint != null && !isLock()) {
			lock();
			XrunConnector conn = new XrunConnector(null,
					ServerConfig.getInstance());
			JSONObject param = new JSONObject();
			try {
				param.put("lat", currentPoint.latitude);
				param.put("lng", currentPoint.longitude);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			conn.doPost("/user/location/update_and_nearby", param,
					new ResponseCallback() {
						@Override
						public void resultHandler(String result) {

						}
						

						@Override
						public void resultJsonHandler(JSONObject json) {
							try {
								if (json.getString("status").equals("ok")) {
									JSONArray result = json
											.getJSONArray("result");
									// One timestamp covers the whole batch and is stored as text
									// on each User.
									Long current = System
											.currentTimeMillis();
									List<NearUser> users = new ArrayList<NearUser>();
									for (int i = 0; i < result.length(); i++) {
										User user = new User();
										JSONObject rec = result.getJSONObject(i);
										user.setUsername(rec
												.getString("username"));
										// setPoint gets the caller's own current point, while
										// setSrcPoint gets the neighbour's reported location.
										user.setPoint(AMapServicesUtil
												.convertToLatLonPoint(currentPoint));
										JSONArray jArray = rec
												.getJSONArray("loc");
										// The loc array holds longitude first and latitude second,
										// hence index 1 for latitude. Both values pass through
										// float before widening to double, so they keep only about
										// seven significant digits.
										LatLng p = new LatLng(
												Float.parseFloat(jArray.get(1)
														.toString()),
												Float.parseFloat(jArray.get(0)
														.toString()));
										user.setSrcPoint(AMapServicesUtil
												.convertToLatLonPoint(p));
										user.setTime(String.valueOf(current));
										// A username seen again replaces its earlier User in the
										// map.
										addMeetPersons(
												rec.getString("username"), user);
										
										
										NearUser u = new NearUser();
										u.user =  user;
										// If header is missing, nickname is not read either; the
										// user is still added with those fields null.
										try{
										u.headerPicture = rec.getString("header");
										u.nickName = rec.getString("nickname");
										}catch(Exception e){
											e.printStackTrace();
										}
										users.add(u);
									}

									// Reached only when status is ok and every record parsed. A
									// bad record aborts the batch before this point, but users
									// already added to the map stay there.
									if (positionListener != null) {
										positionListener.positionResult(users);
									}
								}

							} catch (Exception e) {
								OtzLog.e("nearbyerror", e.toString());
								e.printStackTrace();
							}
							// Runs after success and after any caught exception, so the lock is
							// released either way; faultHandler does the same for request errors.
							unLock();

						}

						@Override
						public void faultHandler(int errorCode) {
							unLock();
						}

					}, "json");
		}
	}

	public long getLastRecordTime() {
		return lastRecordTime;
	}

	public void setLastRecordTime(long lastRecordTime) {
		this.lastRecordTime = lastRecordTime;
	}

	public boolean isLock() {
		return isLock;
	}

	private void lock() {
		this.isLock = true;
	}

	private void unLock() {
		this.isLock = false;
	}

}
