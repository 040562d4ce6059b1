/*
 * Shows a run along a tour on an AMap map. Each point call moves one marker to the inherited
 * currentPoint and passes the target point, distance, time and cost to the listener. loop
 * alternates a 5-second phase that leaves the camera alone with a 10-second phase in which every
 * call recentres the camera on the runner at zoom 18. line draws each given segment in red.
 */
package com.bravenix.xrun.map;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.route.DriveRouteResult;

import java.util.ArrayList;
import java.util.List;

public class MapRunRoute extends RunRouteInternal{
	/*
	 * status: ready,running,stopped,finish
	 * */
	public static enum Status{ READY, RUNNING,STOPPED,FINISH };
	private AMap mAMap;
	private RunRouteListener runListener;
	private List<DriveRouteResult> mPaths = new ArrayList<DriveRouteResult>();
	private Marker mCurrentMarker;
	private MarkerOptions mCurrentMarkOptions;

	private Context mContext;

	/**
	 * Phase lengths in seconds: bigTime for the follow-camera phase, smallTime for the phase that
	 * leaves the camera alone.
	 */
	private int bigTime = 10;
	private int smallTime = 5;
	private long lastSwitchTime;
	private boolean isBig = false;
	private float zoom = 18.0f;
	/**
	 * Clearing the marker makes the next point call add a new one on this map.
	 */
	public void setAMap(AMap map){
		this.mAMap = map;
		mCurrentMarker = null;
	}

	public MapRunRoute(Context context, AMap aMap, RunRouteListener runListener,
					   Tour tour) {
		super();
		this.mContext = context;
		this.mAMap = aMap;
		this.runListener = runListener;
		mTour = tour;
		mCurrentMarkOptions = new MarkerOptions();
	}
	@Override
	public boolean point(PointResult r, float distance,long milliTime) {
		if(mCurrentMarker == null){
			mCurrentMarkOptions.position(currentPoint);
			mCurrentMarker = mAMap.addMarker(mCurrentMarkOptions);
		}else{
			mCurrentMarker.setPosition(currentPoint);
		}
		if(runListener != null){
			runListener.to(AMapServicesUtil.convertToLatLonPoint(r.getTargetPoint()), distance,milliTime,cost);
		}
		return true;//maybe false
	}

	@Override
	public int getInterval() {
		return 500;
	}

	@Override
	public void line(LatLng start, LatLng end) {

	}

	@Override
	public void loop() {
		int secondsTimeSpan = isBig ? bigTime : smallTime;
		long currentTime = System.currentTimeMillis();
		// Example: with isBig false the span is 5 s, so once more than 5000 ms have passed isBig
		// turns true and lastSwitchTime restarts; more than 10 s later it turns back.
		if (currentTime - lastSwitchTime > secondsTimeSpan * 1000){
			isBig = !isBig;
			lastSwitchTime = currentTime;
			if(!isBig){
			}
		}
		if (isBig) {//smaller to bigger
			mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPoint, zoom));
		}
	}

	@Override
	public void line(List<LatLng> lines,List<LatLng> previousLines) {
		PolylineOptions line = new PolylineOptions().addAll(lines)
				.color(Color.RED);
		mAMap.addPolyline(line);
	}
	@Override
	public void started() {
		// do nothing
	}
	@Override
	public void stopped() {
		// do nothing
	}

}
