/*
 * Models a planned route as waypoints joined by routed segments, keeps a running total of segment
 * lengths, and records the work units run along it. Waypoints and segments are added and removed
 * in pairs (addPoint/addPath, pop), so n waypoints are expected to carry n−1 segments, and
 * addPath, updatePath and pop keep distance in step with them. toJson and toString write
 * everything to JSON, with points stored as strings that are parsed back as "lat,lon". fromString
 * rebuilds a Tour from that text, and copy reuses it. updateTour sends the serialized tour to the
 * server's /tour/put endpoint, first looking up the inChina flag from the start point when it is
 * not yet known.
 */
package com.bravenix.xrun.map;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.activity.MainActivity;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Tour {
	/**
	 * Waypoints in route order; the first is the start and the last is the end once there are at
	 * least two.
	 */
	private List<LatLonPoint> mPoints = new ArrayList<LatLonPoint>();
	/**
	 * Routed segments, one expected for each consecutive pair of waypoints, as isValidMap checks
	 * through the counts.
	 */
	private List<DrivePath> pathes = new ArrayList<DrivePath>();
	
	/**
	 * Total route length, adjusted by addPath, updatePath and pop as segments change; fromString
	 * rebuilds it from segment lengths rather than reading the stored value.
	 */
	private float distance;
	
	private List<WorkUnit> workUnits = new ArrayList<WorkUnit>();

	private String name;
	private LatLng center;
	private float zoom;
	private String tourID;
	private boolean inChina;
	/**
	 * False until inChina has been loaded from stored JSON or set explicitly; while it is false,
	 * updateTour looks the region up before committing.
	 */
	private boolean inchinaInitialized = false;
	
	public boolean isFinished() {
		// Finished once the last work unit ends at or beyond the route length; for example,
		// distance 5000 and last end 5200 gives true. An empty tour compares 0 with 0 and also
		// counts as finished.
		return getDistance() <= getLatestWU();
	}
	
	public boolean isValidMap() {
		// Requires at least two waypoints and exactly one fewer segment than waypoints, for
		// example 3 points and 2 segments.
		return mPoints.size() > 1 && mPoints.size() == pathes.size()+1;
	}
	
	public LatLonPoint getStartPoint() {
		return (mPoints==null||mPoints.size() < 2) ? null : mPoints.get(0);
	}
	
	public LatLonPoint getEndPoint() {
		return (mPoints==null||mPoints.size() < 2) ? null : mPoints.get(mPoints.size()-1);
	}
	
	/**
	 * 
	 * @return Not null if the point size >= 3 
	 */
	public List<LatLonPoint> getMiddlePoints() {
		// Returns null for fewer than three waypoints; otherwise it returns every waypoint except
		// the first and last, so 5 points give indices 1 to 3.
		List<LatLonPoint> ps = (mPoints==null||mPoints.size() < 3) ? null : new ArrayList<LatLonPoint>();
		if (ps != null) {
			for(int i=1;i<mPoints.size()-1;i++) {
				ps.add(mPoints.get(i));
			}
		}
		return ps;
	}
	
	public List<LatLonPoint> getPoints() {
		return mPoints;
	}
	
	public List<LatLng> getLatLngPoints() {
		List<LatLng> points = new ArrayList<LatLng>();
		for(LatLonPoint p : mPoints) {
			points.add(AMapServicesUtil.convertToLatLng(p));
		}
		return points;
	}
	
	public void addPoint(LatLonPoint p) {
		mPoints.add(p);
	}
	
	public void updatePoint(int index, LatLonPoint p) {
		mPoints.set(index, p);
	}
	
	public LatLonPoint getPoint(int index) {
		return mPoints.get(index);
	}
	
	/**
	 * Undoes the last waypoint and segment, subtracting the removed segment's length so distance
	 * stays in step; for example, 3 points and 2 segments become 2 and 1. Each list is trimmed
	 * separately, so an empty list is simply skipped.
	 */
	public void pop() {
		if (mPoints.size() >= 1) {
			mPoints.remove(mPoints.size()-1);
		}
		if (pathes.size() >= 1) {
			DrivePath p = pathes.get(pathes.size()-1);
			pathes.remove(pathes.size()-1);
			subDistance(p.getDistance());
		}
	}
	
	public void clear() {
		mPoints.clear();
		pathes.clear();
		distance = 0;
	}
	
	/**
	 * Flattens every step polyline of every segment into one list, giving the full routed track
	 * rather than just the waypoints.
	 */
	public List<LatLonPoint> getAllPoints() {
		List<LatLonPoint> points = new ArrayList<LatLonPoint>();
		for(DrivePath path:pathes) {
			for(DriveStep step:path.getSteps()) {
				points.addAll(step.getPolyline());
			}
		}
		return points;
	}
	
	public List<LatLng> getAllLatLngPoints() {
		List<LatLng> points = new ArrayList<LatLng>();
		for(DrivePath path:pathes) {
			for(DriveStep step:path.getSteps()) {
				for(LatLonPoint p : step.getPolyline()) {
					points.add(AMapServicesUtil.convertToLatLng(p));
				}
			}
		}
		return points;
	}

	public List<DrivePath> getPathes() {
		return pathes;
	}

	public void addPath(DrivePath p) {
		pathes.add(p);
		addDistance(p.getDistance());
	}
	
	/**
	 * Adds only the difference in length; replacing a segment of 1200 with one of 1500 raises
	 * distance by 300.
	 */
	public void updatePath(int index, DrivePath p) {
		DrivePath o = pathes.get(index);
		pathes.set(index, p);
		addDistance(p.getDistance() - o.getDistance());
	}
	
	/**
	 * Converts a walking route into a DrivePath, copying only the overall distance and each step's
	 * distance and polyline, so walking and driving segments share one list and serialize the same
	 * way.
	 */
	public void addPath(WalkPath p) {
		DrivePath dp = new DrivePath();
		dp.setDistance(p.getDistance());
		List<DriveStep> ds = new ArrayList<DriveStep>();
		for(WalkStep w : p.getSteps()) {
			DriveStep d = new DriveStep();
			d.setDistance(w.getDistance());
			d.setPolyline(w.getPolyline());
			ds.add(d);
		}
		dp.setSteps(ds);
		pathes.add(dp);
		addDistance(dp.getDistance());
	}

	public void addPathes(List<DrivePath> pathes) {
		this.pathes.addAll(pathes);
	}
	
	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}
	
	public void addDistance(float distance) {
		this.distance += distance;
	}
	
	public void subDistance(float distance) {
		this.distance -= distance;
	}

	public List<WorkUnit> getWorkUnits() {
		return workUnits;
	}
	
	public void addWorkUnits(List<WorkUnit> workUnits) {
		this.workUnits.addAll(workUnits);
	}

	public void addWorkUnit(WorkUnit unit) {
		workUnits.add(unit);
	}
	
	public float getLatestWU() {
		// End position of the most recent work unit, or 0 when there are none; isFinished compares
		// it against distance.
		return workUnits.size() == 0 ? 0 : workUnits.get(workUnits.size()-1).getEnd();
	}
	
	public WorkUnit getLatestWorkUnit() {
		return workUnits.size() == 0 ? null : workUnits.get(workUnits.size()-1);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public float getRunningDistance() {
		float r = 0;
		for(WorkUnit w : workUnits) {
			r += w.getDistance();
		}
		return r;
	}
	
	public float getLessDistance() {
		// Route length not yet covered by work units; for example, 5000 − (1200 + 800) = 3000. The
		// result is negative if the units add up to more than the route.
		return getDistance() - getRunningDistance();
	}
	
	/**
	 * Builds the same JSON as toString, without the isfinished flag; any failure makes it return
	 * null.
	 */
	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			JSONArray allpoints = new JSONArray();
			for(LatLonPoint p : mPoints) {
				allpoints.put(p.toString());
			}
			JSONArray pathes = new JSONArray();
			for(DrivePath path : this.pathes) {
				JSONObject jpath = new JSONObject();
				jpath.put("distance", path.getDistance());
				JSONArray steps = new JSONArray();
				for(DriveStep step : path.getSteps()) {
					JSONObject jstep = new JSONObject();
					jstep.put("distance", step.getDistance());
					JSONArray jpoints = new JSONArray();
					for(LatLonPoint pp : step.getPolyline()) {
						jpoints.put(pp.toString());
					}
					jstep.put("points", jpoints);
					steps.put(jstep);
				}
				jpath.put("steps", steps);
				pathes.put(jpath);
			}
			JSONArray workunits = new JSONArray();
			for(WorkUnit wu:workUnits) {
				workunits.put(wu.toString());
			}
			obj.put("workunits", workunits);
			obj.put("points", allpoints);
			obj.put("pathes", pathes);
			obj.put("distance", distance);
			obj.put("name", name);
			// Throws if center is unset, and the catch then turns the result into null.
			obj.put("center", latLng2String(center));
			obj.put("zoom", zoom);
			obj.put("tourID", tourID);
			obj.put("inChina", inChina);
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}
	
	@Override
	public String toString() {
		String s = null;
		try {
			JSONObject obj = new JSONObject();
			JSONArray allpoints = new JSONArray();
			for(LatLonPoint p : mPoints) {
				allpoints.put(p.toString());
			}
			JSONArray pathes = new JSONArray();
			for(DrivePath path : this.pathes) {
				JSONObject jpath = new JSONObject();
				jpath.put("distance", path.getDistance());
				JSONArray steps = new JSONArray();
				for(DriveStep step : path.getSteps()) {
					JSONObject jstep = new JSONObject();
					jstep.put("distance", step.getDistance());
					JSONArray jpoints = new JSONArray();
					for(LatLonPoint pp : step.getPolyline()) {
						jpoints.put(pp.toString());
					}
					jstep.put("points", jpoints);
					steps.put(jstep);
				}
				jpath.put("steps", steps);
				pathes.put(jpath);
			}
			JSONArray workunits = new JSONArray();
			for(WorkUnit wu:workUnits) {
				workunits.put(wu.toString());
			}
			obj.put("workunits", workunits);
			obj.put("points", allpoints);
			obj.put("pathes", pathes);
			obj.put("distance", distance);
			obj.put("name", name);
			obj.put("center", latLng2String(center));
			obj.put("zoom", zoom);
			obj.put("tourID", tourID);
			obj.put("isfinished", isFinished());
			obj.put("inChina", inChina);
			s = obj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public static String latLng2String(LatLng l) {
		// Fixed locale so the decimal separator never clashes with the "," delimiter
		return String.format(Locale.US, "%f,%f", l.latitude, l.longitude);
	}
	
	/**
	 * Parses "lat,lon" text; it throws on fewer than two comma-separated parts or on non-numeric
	 * values, and its callers catch that.
	 */
	public static LatLonPoint string2LatLonPoint(String s) {
		double lat = Double.parseDouble(s.split(",")[0]);
		double lon = Double.parseDouble(s.split(",")[1]);
		return new LatLonPoint(lat, lon);
	}

	public static LatLng string2LatLng(String s) {
		double lat = Double.parseDouble(s.split(",")[0]);
		double lon = Double.parseDouble(s.split(",")[1]);
		return new LatLng(lat, lon);
	}

	/**
	 * Rebuilds a Tour from toString or toJson output. Segments go through addPath, so distance is
	 * recomputed as the sum of segment lengths and the stored distance key is ignored. A missing
	 * points, pathes, workunits, center, zoom or name key, or any malformed value, makes it return
	 * null.
	 */
	public static Tour fromString(String s) {
		Tour t = null;
		JSONObject json = null;
		try {
			JSONTokener tokener = new JSONTokener(s);
			json = new JSONObject(tokener);
			
			t = new Tour();
			JSONArray points = json.getJSONArray("points");
			for(int i=0;i<points.length();i++) {
				t.addPoint(string2LatLonPoint(points.getString(i)));
			}
			JSONArray pathes = json.getJSONArray("pathes");
			for(int i=0;i<pathes.length();i++) {
				JSONObject jpath = pathes.getJSONObject(i);
				DrivePath path = new DrivePath();
				path.setDistance((float)jpath.getDouble("distance"));
				List<DriveStep> steps = new ArrayList<DriveStep>();
				JSONArray jsteps = jpath.getJSONArray("steps");
				for(int j=0;j<jsteps.length();j++) {
					DriveStep step = new DriveStep();
					JSONObject jstep = jsteps.getJSONObject(j);
					step.setDistance((float)jstep.getDouble("distance"));
					List<LatLonPoint> polyline = new ArrayList<LatLonPoint>();
					JSONArray jpoints = jstep.getJSONArray("points");
					for(int k=0;k<jpoints.length();k++) {
						polyline.add(string2LatLonPoint(jpoints.getString(k)));
					}
					step.setPolyline(polyline);
					steps.add(step);
				}
				path.setSteps(steps);
				t.addPath(path);
			}
			JSONArray workunits = json.getJSONArray("workunits");
			for(int i=0;i<workunits.length();i++) {
				t.addWorkUnit(WorkUnit.fromString(workunits.getString(i)));
			}
			t.setCenter(string2LatLng(json.getString("center")));
			t.setZoom(Float.parseFloat(json.getString("zoom")));
			t.setName(json.getString("name"));
			// Marks the region as known only when the key exists, so data without it leads
			// updateTour to look the region up.
			if (json.has("inChina")) {
				t.setInchinaInitialized(true);
				t.setInChina(json.getBoolean("inChina"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			OtzLog.e(e.toString());
			return null;
		}
		// tourID is optional: if it is absent, the id stays null instead of failing the whole
		// parse.
		try {
			t.setTourID(json.getString("tourID"));
		} catch (Exception e) {
		}
		
		return t;
	}
	

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public String getTourID() {
		return tourID;
	}

	public void setTourID(String tourID) {
		this.tourID = tourID;
	}
	
	public boolean isInChina() {
		return inChina;
	}

	public void setInChina(boolean inChina) {
		this.inChina = inChina;
	}

	public boolean isInchinaInitialized() {
		return inchinaInitialized;
	}

	public void setInchinaInitialized(boolean inchinaInitialized) {
		this.inchinaInitialized = inchinaInitialized;
	}
	
	/**
	 * 
	 * @return person:meetcount
	 */
	public HashMap<String, Integer> getMeetPersons() {
		// Counts, for each username, how many work units list that person as a friend; for
		// example, units [a, b] and [a] give {a=2, b=1}. A name repeated within one unit is
		// counted each time.
		HashMap<String, Integer> meetPersons = new HashMap<String, Integer>();
		List<WorkUnit> workUnits = this.getWorkUnits();
		for(int i=0;i<workUnits.size();i++) {
			List<User> persons = workUnits.get(i).getFriends();
			for(int j=0;j<persons.size();j++) {
				if (!meetPersons.containsKey(persons.get(j).getUsername())) {
					meetPersons.put(persons.get(j).getUsername(), 1);
				} else {
					meetPersons.put(persons.get(j).getUsername(), meetPersons.get(persons.get(j).getUsername())+1);
				}
			}
		}
		return meetPersons;
	}
	
	public void updateTour(Context context, String thumb, IUpdateTourCallback callback) {
		updateTour(context, thumb, false, null, callback);
	}
	
	/**
	 * Request fields are built first; if that fails, the method returns without calling the
	 * callback.
	 */
	public void updateTour(final Context context, String thumb, boolean force, String streetstats, final IUpdateTourCallback callback) {
		final JSONObject param = new JSONObject();
		try {
			if (getTourID() != null) {
				param.put("tour_id", getTourID());
			}
			param.put("tour_name", getName());
			param.put("summary", "1");
			param.put("force", force);
			if (streetstats != null) {
				param.put("streetstats", streetstats);
			}
			if (thumb != null) {
				param.put("thumb", thumb);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		// When the region is unknown, the commit waits for the asynchronous inChina lookup on the
		// start point. Its result is stored before the tour is serialized, so the payload carries
		// it.
		if (!inchinaInitialized) {
			Utils.isInChina(context, AMapServicesUtil.convertToLatLng(getStartPoint()), new InChina.IResult() {
				
				@Override
				public void inChina(boolean isinChina) {
					OtzLog.i("inChina", String.valueOf(isinChina));
					inChina = isinChina;
					try {
						param.put("tour", toJson());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					commit(param, context, callback);
				}
			});
		} else {
			try {
				param.put("tour", toJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			commit(param, context, callback);
		}
	}
	
	/**
	 * Posts the payload to /tour/put. A status of "ok" reports success; any other status, or a
	 * response without one, reports failure. A transport fault reports failure with null, so
	 * callbacks must accept null.
	 */
	private void commit(JSONObject param, Context context, final IUpdateTourCallback callback) {
		XrunConnector conn = new XrunConnector(context, ServerConfig.getInstance());
		conn.doPost("/tour/put", param, new ResponseCallback() {
			
			@Override
			public void resultJsonHandler(JSONObject json) {
				try {
					if (json.getString("status").equals("ok")) {
						callback.onUpdateSuccess(json);
					} else {
						callback.onUpdateFail(json);
					}
					// The route change is signalled after any response that has a status, whether
					// it succeeded or not.
					MainActivity.routeChange();
				} catch (JSONException e) {
					callback.onUpdateFail(json);
				}
			}
			
			@Override
			public void resultHandler(String content) {}
			
			@Override
			public void faultHandler(int code) {
				callback.onUpdateFail(null);
			}
		}, "json");
	}

	public void clearWorkUnits() {
		// Replaces the list instead of clearing it, so a list returned earlier by getWorkUnits
		// keeps its contents.
		workUnits = new ArrayList<WorkUnit>();
	}
	
	/**
	 * Deep-copies by round-tripping through JSON text, then drops the tour id and work units, so
	 * the copy is a new tour with the same route. If parsing fails, the setter that follows throws
	 * and the catch returns null.
	 */
	public static Tour copy(Tour tour) {
		Tour tour1 = null;
		try {
			tour1 = Tour.fromString(tour.toString());
			tour1.setTourID(null);
			tour1.clearWorkUnits();
		} catch (Exception e) {
			e.printStackTrace();
			OtzLog.e(e.toString());
			tour1 = null;
		}
		return tour1;
	}
}
