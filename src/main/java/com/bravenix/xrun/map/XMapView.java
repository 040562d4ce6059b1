/*
 * Wraps an AMap map view in a layout and drives it in one of several modes: picking a route by
 * tapping points, showing a tour while running, or showing a finished run as a report. In select
 * mode, every tap after the first asks either AMap's drive route search or the Google directions
 * helper for a path from the last point. The route callbacks draw that path and append the point,
 * path and distance to the shared Tour, then notify the select listener. In run and report modes,
 * the stored Tour's points and paths are drawn with start and end markers, and the covered stretch
 * is drawn as polylines. Mode setters called before the map has loaded only store state, and
 * onMapLoaded does the drawing later; the host must forward onResume, onPause, onSaveInstanceState
 * and onDestroy.
 */
package com.bravenix.xrun.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.TileProvider;
import com.amap.api.maps.overlay.PoiOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import java.util.List;

/**
 * The view registers itself for its own map clicks, camera changes, map load, route searches, POI
 * search and the in-China check, so every result comes back to the callbacks below.
 */
public class XMapView extends LinearLayout implements AMap.OnMapClickListener,AMap.OnCameraChangeListener,RouteSearch.OnRouteSearchListener,GoogleDirections.GoogleRouteListener,AMap.OnMapLoadedListener,PoiSearch.OnPoiSearchListener,InChina.IResult{

	private LinearLayout mView;
	private MapView mapView;
	private AMap aMap;
	private Context mContext;
	/**
	 * Set from the in-China result: true when the camera target is judged outside China, which
	 * adds the Google tile overlay and sends taps to GoogleDirections.
	 */
	private boolean useGooglemap = false;
	public enum Mode {NONE,SELECT_MODE,RUN_MODE,RUN_REPORT};
	/**
	 * Decides which callbacks act: onMapClick works only in SELECT_MODE, and drawing happens only
	 * in RUN_MODE or RUN_REPORT.
	 */
	private Mode mode = Mode.NONE;
	/**
	 * In select mode this is the route being built; in run and report modes it is the tour being
	 * shown. Each mode setter replaces it.
	 */
	private Tour mTour = new Tour();
	private RouteSearch routeSearch;
	private GoogleDirections googleSearch;
	private SelectRouteListener selectListener;
	private RunRouteListener runListener;
	private MapRunRoute autoRoute;
	private TileOverlay tileOverlay;
	/**
	 * Once non-null, the first tap has been placed and later taps trigger route searches; only
	 * clear() resets it.
	 */
	private MarkerOptions mStartMarker;
	/**
	 * Origin of the next route search, moved to the target by each successful route callback.
	 */
	private LatLng mLastPoint;
	private MapLoadedListener loadedListener;
	/**
	 * Mode setters draw at once only when this is true; otherwise onMapLoaded does the drawing.
	 */
	private boolean isMapCreated = false;
    private PoiSearch poiSearch;
    private PoiSearchListener searchListener;
    /**
     * -1 means the whole report is drawn; any other value is the work unit whose stretch is shown
     * in its own colour.
     */
    private int workUnitsIndex = -1;

	public XMapView(Context context) {
		super(context);
		init(context, null);
	}

	public XMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, null);
	}

	public XMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, null);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent paramMotionEvent) {
        // Asks the parent not to intercept on every event, before dispatching it, so drag gestures
        // pan the map instead of scrolling a containing view.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(paramMotionEvent);
	}
	
	public void setMapLoadedListener(MapLoadedListener listener)
	{
		this.loadedListener = listener;
		// A listener set after the map has loaded would never see onMapLoaded, so ok() is called
		// right away.
		if ( this.isMapCreated )
			loadedListener.ok();
	}
	
	public void screen(AMap.OnMapScreenShotListener ll)
	{
		aMap.getMapScreenShot(ll);
	}
	
	public void Search(String keyword,PoiSearchListener listener)
	{
		this.searchListener = listener;
		PoiSearch.Query query = new PoiSearch.Query(keyword, "", "");
		//keyWord表示搜索字符串，
		//第二个参数表示POI搜索类型，
		//cityCode表示POI搜索区域
		query.setPageSize(10);// 设置每页最多返回多少条poiitem
		query.setPageNum(0);//设置查询页码
		// A new PoiSearch is built for each call. Results arrive in onPoiSearched, which reports
		// to the listener stored above.
		poiSearch = new PoiSearch(mContext, query);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();	
		
	}
	
	/**
	 * Starts a fresh selection by clearing every overlay on the map and replacing the tour with an
	 * empty one.
	 */
	public void SelectMode(SelectRouteListener sListener)
	{
		if ( aMap!= null )
		{
			aMap.clear();
			tileOverlay = null;
		}
		mTour = new Tour();
		selectListener = sListener;
		mode = Mode.SELECT_MODE;
	}
	
	public void RunMode(Tour tour,RunRouteListener rListener)
	{
		// An invalid tour leaves the current mode and drawing untouched.
		if ( tour == null || !tour.isValidMap() )
			return;
		if ( aMap!= null )
		{
			aMap.clear();
			tileOverlay = null;
		}
		mTour = tour;
		// Nulling this makes viewInitialize build a new MapRunRoute for the new tour instead of
		// reusing the old one.
		autoRoute = null;
		runListener = rListener;
		mode = Mode.RUN_MODE;
		if ( isMapCreated )
			viewInitialize();
	}
	
	public void RunReport(Tour p_tour)
	{
		if ( p_tour == null || !p_tour.isValidMap() )
			return;
		if ( aMap!= null )
		{
			aMap.clear();
			tileOverlay = null;

		}
		mTour = p_tour;
		autoRoute = null;
		mode = Mode.RUN_REPORT;
		if ( isMapCreated )
			viewInitialize();
	}
	
	/**
	 * A workUnitIndex of -1 behaves like the one-argument overload. The value is stored so that
	 * onMapLoaded draws the same view if the map is not ready yet.
	 */
	public void RunReport(Tour p_tour,int workUnitIndex)
	{
		if ( p_tour == null || !p_tour.isValidMap() )
			return;
		if ( aMap!= null )
		{
			aMap.clear();
			tileOverlay = null;
		}
		mTour = p_tour;
		autoRoute = null;
		mode = Mode.RUN_REPORT;
		this.workUnitsIndex = workUnitIndex;
		if ( isMapCreated )
		{
			if ( workUnitsIndex == -1)
				viewInitialize();
			else
				viewInitialize(workUnitsIndex);
		}
	}
	
	public void stopRun()
	{
		// Undoes the keep-screen-on flag that is set when run mode is drawn.
		if ( mapView != null )
			mapView.setKeepScreenOn(false);
	}
	
	public void switchFromStreet(RunRouteInternal route)
	{
		if ( mode == Mode.RUN_MODE )
		{
			OtzLog.i("switch", String.valueOf(route.getCurrentDistance()));
		}
	}
	
	
	public Tour getTour()
	{
		return this.mTour;
	}
	
	public boolean isRouteOk()
	{
		return mTour.isValidMap();
	}
	
	private void init(Context context, Bundle savedInstanceState) {
		mContext = context;
		// Inflated with no root, then attached to this layout by addView at the end. init receives
		// null from every constructor, so mapView.onCreate gets no saved state.
		View v = LayoutInflater.from(context).inflate(R.layout.map_view, null);
		mapView =(MapView) v.findViewById(R.id.map2d);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		
		//初始化交互接口
		routeSearch = new RouteSearch(context);
		routeSearch.setRouteSearchListener(this);
		
		
		//初始化交互接口
		googleSearch = new GoogleDirections();	
		googleSearch.setRouteListener(this);

		//注册地图点击接口
		aMap.setOnMapClickListener(this);
		//注册地图状态改变事件
		aMap.setOnCameraChangeListener(this);
		// The load callback runs onMapLoaded, which performs any drawing deferred by the mode
		// setters.
		aMap.setOnMapLoadedListener(this);
		addView(v);
	}


	@Override
	public void onMapLoaded() {
		
		// Order matters here: mark the map as created, check the starting camera target for China,
		// tell the listener, then draw for the stored work unit index. In NONE or SELECT_MODE the
		// drawing step does nothing.
		this.isMapCreated = true;
		inChina(aMap.getCameraPosition().target);
		if ( this.loadedListener != null )
			this.loadedListener.ok();
		if ( workUnitsIndex != -1 )
			viewInitialize(workUnitsIndex);
		else
			viewInitialize();
	}
	
	@Override
	public void inChina(boolean isinChina) {
		// Outside China the Google tiles are used; showTileLay then adds or removes the overlay to
		// match.
		useGooglemap = !isinChina;
		showTileLay();
	}
	
	private void inChina(LatLng point)
	{
		// Passes this view as the IResult receiver, so the answer comes back through
		// inChina(boolean).
		Utils.isInChina(mContext, point, this);
	}
	
	public void setIsMapCreated(boolean val)
	{
		this.isMapCreated = val;
	}
	
	public AMap getAMap()
	{
		return this.aMap;
	}
	
	public void onResume()
	{
		OtzLog.i("XMapView", "onResume");
		mapView.onResume();
	}
	
	public void onPause()
	{
		mapView.onPause();
		OtzLog.i("XMapView", "onPause");
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		mapView.onSaveInstanceState(outState);		
	}
	
	public RunRouteInternal getRunRoute()
	{
		return autoRoute;
	}
	
	public void onDestroy()
	{
		mapView.onDestroy();
	}
	
	private void showTileLay()
	{
		// Keeps at most one tile overlay: it is removed when Google tiles are not wanted and added
		// only when none is present.
		if ( !useGooglemap )
		{
			OtzLog.i("usegoogle", "false");
			if ( tileOverlay != null )
			{
				tileOverlay.remove();
				tileOverlay = null;	
			}
		}else
		{
			OtzLog.i("usegoogle", "true");
			if ( tileOverlay == null )
			{
				// 256x256 tiles at zIndex 0 sit below the route lines, which are drawn at 3 and 4.
				TileProvider tp = new GoogleTileProvider(mContext, 256, 256);	
				tileOverlay = aMap.addTileOverlay(new TileOverlayOptions()
				    .tileProvider(tp)
				    .diskCacheDir("/storage/amap/cache")
				    .diskCacheEnabled(true)
				    .diskCacheSize(100)
				    .zIndex(0));
				
			}
		}
	}
	
	public LatLng getCurrentPoint()
	{
		return null;
	}
	private void viewInitialize()
	{

		// Only run and report modes draw; other modes leave the map as it is.
		if ( mode == Mode.RUN_MODE || mode == Mode.RUN_REPORT)
		{
			for( int i = 0; i < mTour.getPoints().size();i++)
			{
				LatLonPoint p = mTour.getPoints().get(i);
				MarkerOptions mk = new MarkerOptions();
				mk.position(AMapServicesUtil.convertToLatLng(p));
				// Only the first and last points get markers, so middle waypoints show none. A
				// one-point tour gets only the start marker.
				if ( i == 0 )
				{
					Marker m = aMap.addMarker(mk);
					m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.route_start));
				}
				else if ( i == mTour.getPoints().size() -1)
				{
					Marker m = aMap.addMarker(mk);
					m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.route_end));
				}
				
			}
			
			// Path i is drawn between points i and i+1, so the tour needs one more point than it
			// has paths.
			for( int i = 0; i < mTour.getPathes().size();i++)
			{
				DrivePath path = (DrivePath) mTour.getPathes().get(i);
			    LatLonPoint start = mTour.getPoints().get(i);
			    LatLonPoint end = mTour.getPoints().get(i+1);
				OwnDrivingRouteOverlay drivingRouteOverlay = new OwnDrivingRouteOverlay(
						mContext,aMap, path,start,end);
				drivingRouteOverlay.removeFromMap();
				drivingRouteOverlay.addToMap();
			}
			
			// A latest work-unit value of 0 means nothing has been covered, and no progress line
			// is drawn.
			float distance = mTour.getLatestWU();
			
			if ( distance != 0)
			{
				// If no point is found at that distance, the whole tour is drawn in the running
				// colour instead.
				RunRouteInternal.PointResult pr = RunRouteInternal.findPoint(mTour, distance);
				List<LatLng>points = null;
				if ( pr != null )
					points = RunRouteInternal.getPoints(mTour, pr, null);
				else
					points = mTour.getAllLatLngPoints();
				if ( points != null )
				{
					PolylineOptions line = new PolylineOptions().addAll(points)
							.color(UIUtils.getRouteRunningColor(mContext))
							.zIndex(4f);
					aMap.addPolyline(line);
				}
			}
			AMapServicesUtil.zoomToSpan(aMap, mTour.getAllLatLngPoints());
			if ( mode == Mode.RUN_MODE )
			{
				// An existing MapRunRoute is kept and only pointed at this map. RunMode and
				// RunReport null it, so each new tour gets a new one.
				if ( autoRoute == null )
					autoRoute = new MapRunRoute(mContext, aMap, runListener, mTour);
				else
					autoRoute.setAMap(aMap);
				autoRoute.start();
				// The screen stays on while running until stopRun clears the flag.
				mapView.setKeepScreenOn(true);
			}
			if ( loadedListener != null )
				loadedListener.routeOk();
		}
	}

	/**
	 * Same drawing as viewInitialize(), but the covered distance is split into three stretches by
	 * the bounds of the chosen work unit.
	 */
	private void viewInitialize(int workUnitIndex)
	{
		OtzLog.d("workUnitIndex" + String.valueOf(workUnitIndex));
		if ( mode == Mode.RUN_MODE || mode == Mode.RUN_REPORT)
		{

			// autoRoute is created once per tour and then only re-pointed at the current map.
			if ( autoRoute == null )
				autoRoute = new MapRunRoute(mContext, aMap, runListener, mTour);
			else
				autoRoute.setAMap(aMap);
		
			for( int i = 0; i < mTour.getPoints().size();i++)
			{
				LatLonPoint p = mTour.getPoints().get(i);
				MarkerOptions mk = new MarkerOptions();
				mk.position(AMapServicesUtil.convertToLatLng(p));
				if ( i == 0 )
				{
					Marker m = aMap.addMarker(mk);
					m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.route_start));
				}
				else if ( i == mTour.getPoints().size() -1)
				{
					Marker m = aMap.addMarker(mk);
					m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.route_end));
				}
				
				
			}
			
			for( int i = 0; i < mTour.getPathes().size();i++)
			{
				DrivePath path = (DrivePath) mTour.getPathes().get(i);
				LatLonPoint start = mTour.getPoints().get(i);
				LatLonPoint end = mTour.getPoints().get(i+1);
				OwnDrivingRouteOverlay drivingRouteOverlay = new OwnDrivingRouteOverlay(
						mContext,aMap, path,start,end);
				drivingRouteOverlay.removeFromMap();
				drivingRouteOverlay.addToMap();
			}

	    	// Example: work units ending at 1000, 2500 and 4000 with index 1 give end 2500 and
	    	// start 1000. Index 0 keeps start at 0, so prIndexStart stays null. An index of 3 or
	    	// more leaves end at 0.
	    	float distanceIndexEnd =0; float distanceIndexStart = 0;
			float distanceTotal = mTour.getLatestWU();
	    	int size = mTour.getWorkUnits().size();
	    	
	    	if ( workUnitIndex < size )
	    		distanceIndexEnd = mTour.getWorkUnits().get(workUnitIndex).getEnd();
	    	if ( workUnitIndex != 0 )
	    		distanceIndexStart = mTour.getWorkUnits().get(workUnitIndex -1).getEnd();

			RunRouteInternal.PointResult prTotalEnd = RunRouteInternal.findPoint(mTour, distanceTotal);
			
			RunRouteInternal.PointResult prIndexEnd = RunRouteInternal.findPoint(mTour, distanceIndexEnd);
			RunRouteInternal.PointResult prIndexStart = null;
			if ( distanceIndexStart != 0 )
				prIndexStart = RunRouteInternal.findPoint(mTour, distanceIndexStart);
			
			// Three stretches: from the latest distance back to the unit's end, the unit itself,
			// and from the unit's start with null as the other bound. A null list is skipped
			// below.
			List<LatLng> doneEndPoints = RunRouteInternal.getPoints(mTour, prTotalEnd, prIndexEnd);
			List<LatLng> indexPoints = RunRouteInternal.getPoints(mTour, prIndexEnd, prIndexStart);
			List<LatLng> doneStartPoints = RunRouteInternal.getPoints(mTour, prIndexStart, null);

			OtzLog.d(String.valueOf(distanceIndexEnd));
			OtzLog.d(String.valueOf(distanceIndexStart));
			OtzLog.d(String.valueOf(distanceTotal));
			
			
			if ( doneEndPoints != null )
			{
				// The stretches outside the chosen unit use the "runned" colour, and the unit
				// itself uses the "running" colour.
				PolylineOptions line = new PolylineOptions().addAll(doneEndPoints)
						.color(UIUtils.getRouteRunnedColor(mContext))
						.zIndex(4f);
				aMap.addPolyline(line);
			}
			if ( doneStartPoints != null )
			{
				PolylineOptions line = new PolylineOptions().addAll(doneStartPoints)
						.color(UIUtils.getRouteRunnedColor(mContext))
						.zIndex(4f);
				aMap.addPolyline(line);
			}
			
			if ( indexPoints != null )
			{
				PolylineOptions line = new PolylineOptions().addAll(indexPoints)
						.color(UIUtils.getRouteRunningColor(mContext))
						.zIndex(4f);
				aMap.addPolyline(line);
			}
			AMapServicesUtil.zoomToSpan(aMap, mTour.getAllLatLngPoints());
			
			// autoRoute is built above in both modes but started only in run mode.
			if ( mode == Mode.RUN_MODE )
			{
				autoRoute.start();
				mapView.setKeepScreenOn(true);
			}
		}
	}

	private void notifySelectRoute()
	{
		// Sends the current points and total distance after each point is added.
		if ( selectListener != null )
			selectListener.change(mTour.getPoints(), mTour.getDistance());
	}
	@Override
	public void onMapClick(LatLng point) {
		// Taps are ignored outside select mode.
		if ( mode != Mode.SELECT_MODE)
			return;
		
		OtzLog.i("Map Click", point.toString());
		// The first tap only places a plain marker and becomes the tour's start point. Later taps
		// search from mLastPoint to the tap, and the point is added only when a route result
		// arrives, so a failed search adds nothing.
		if ( mStartMarker == null)
		{
			mStartMarker = new MarkerOptions();
			mStartMarker.position(point);
			aMap.addMarker(mStartMarker);
			mLastPoint = point;
			mTour.addPoint(AMapServicesUtil.convertToLatLonPoint(point));
			notifySelectRoute();
		}else
		{
			// The routing engine follows the latest in-China result.
			if ( this.useGooglemap )
				googleRoute(mLastPoint,point);
			else
				amapRoute(mLastPoint,point);
		}
	}
	
	/**
	 * Resets first-tap state so the next tap in select mode starts a new route. Clearing the map
	 * also removes the tile overlay, so call tile() to restore it.
	 */
	public void clear()
	{
		mStartMarker = null;
		aMap.clear();
		tileOverlay = null;
	}
	
	public void removeTile()
	{
		if ( tileOverlay != null )
		{
			tileOverlay.remove();
			tileOverlay = null;
		}
	}
	
	/**
	 * Re-applies the tile overlay to match the current useGooglemap value.
	 */
	public void tile()
	{
		showTileLay();
	}
	
	public void setSpeed(int speed)
	{
		// autoRoute is null until a run or report view has been initialised, so this throws before that.
		this.autoRoute.setSpeed(speed);
	}
	
	public void draw()
	{
	}

	private void amapRoute(LatLng start,LatLng end)
	{
		// Converts to the services point type that the route query needs.
		LatLonPoint ps = new LatLonPoint(start.latitude, start.longitude);
		LatLonPoint pe = new LatLonPoint(end.latitude, end.longitude);
		RouteSearch.FromAndTo ft = new RouteSearch.FromAndTo(ps,pe);
		
		// drive mode 2: shortest distance
		RouteSearch.DriveRouteQuery query =new RouteSearch.DriveRouteQuery(ft,2,null,null, "");
		routeSearch.calculateDriveRouteAsyn(query);
	}
	
	private void googleRoute(LatLng start,LatLng end)
	{
		LatLonPoint ps = new LatLonPoint(start.latitude, start.longitude);
		LatLonPoint pe = new LatLonPoint(end.latitude, end.longitude);
		// A straight red line at zIndex 3 is drawn at once. The Google result is drawn in
		// OnDirection and added to mTour there.
		float zIndex = aMap.addPolyline(new PolylineOptions().add(start, end)
        .color(Color.RED).zIndex(3f)).getZIndex();
		OtzLog.i("index", String.valueOf(zIndex));
		// The route result arrives in OnDirection.
		googleSearch.calculateRoute(ps,pe);

	}
	
	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {
		
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		OtzLog.i("route result", String.valueOf(rCode));
		// An rCode of 0 is treated as success, and only the first returned path is used.
		if (rCode == 0) {
			if (result != null && result.getPaths() != null
					&& result.getPaths().size() > 0) {
				final DrivePath drivePath = result.getPaths().get(0);
				OwnDrivingRouteOverlay drivingRouteOverlay = new OwnDrivingRouteOverlay(
						mContext,aMap, drivePath,
						result.getStartPos(),
						result.getTargetPos());
				drivingRouteOverlay.removeFromMap();
				drivingRouteOverlay.addToMap();
				drivingRouteOverlay.zoomToSpan();
				
				List<DriveStep> steps = drivePath.getSteps();
				if ( steps.size() > 0 )
				{
					// Prepends the start and appends the target to the step polylines. This runs
					// after the overlay is drawn, so it only changes the path stored in the tour,
					// which later starts and ends exactly at the searched positions.
					steps.get(0).getPolyline().add(0,result.getStartPos());
					steps.get(steps.size() -1).getPolyline().add(result.getTargetPos());
				}
				
				// Marks the target; it becomes the origin for the next tap.
				MarkerOptions mk = new MarkerOptions();
				mk.position(AMapServicesUtil.convertToLatLng(result.getTargetPos()));
				aMap.addMarker(mk);
				mLastPoint = AMapServicesUtil.convertToLatLng(result.getTargetPos());
				
				// Point, path and distance are appended together, which keeps points one longer
				// than paths, as viewInitialize expects when pairing them.
				mTour.addPoint(result.getTargetPos());
				mTour.addPath(drivePath);
				mTour.addDistance(drivePath.getDistance());
			
				notifySelectRoute();
			}
		}
	}

	
	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
		// Follows the same steps as the drive callback, but shows a short toast on failure; the
		// rCode is added to the text when it is not 0.
		if (rCode == 0 ) {
			if (result != null && result.getPaths() != null
					&& result.getPaths().size() > 0) {
				final WalkPath drivePath = result.getPaths().get(0);
				OwnWalkRouteOverlay drivingRouteOverlay = new OwnWalkRouteOverlay(mContext,
						aMap, drivePath,
						result.getStartPos(),
						result.getTargetPos());
				drivingRouteOverlay.removeFromMap();
				drivingRouteOverlay.addToMap();
				drivingRouteOverlay.zoomToSpan();
				

				List<WalkStep> steps = drivePath.getSteps();
				if ( steps.size() > 0 )
				{
					steps.get(0).getPolyline().add(0,result.getStartPos());
					steps.get(steps.size() -1).getPolyline().add(result.getTargetPos());
				}
				MarkerOptions mk = new MarkerOptions();
				mk.position(AMapServicesUtil.convertToLatLng(result.getTargetPos()));
				aMap.addMarker(mk);
				
				mLastPoint = AMapServicesUtil.convertToLatLng(result.getTargetPos());
				mTour.addPoint(result.getTargetPos());
				mTour.addPath(drivePath);
				mTour.addDistance(drivePath.getDistance());
				notifySelectRoute();
		
			} else {
		Toast.makeText(mContext,String.format("线路规划错误"),Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext,String.format("线路规划错误:%d",rCode),Toast.LENGTH_SHORT).show();
		}		
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// Each finished camera move reruns the China check, so the tile overlay follows where the
		// map is showing.
		inChina(position.target);
	}

	@Override
	public void OnDirection(GoogleRouteResult result, String status,
			List<LatLng> waypoints, String travelMode, Object obj) {
		// Only "OK" is handled, and only the first path is drawn and added to mTour.
		if ( status.equals("OK"))
		{
			if (result != null  && result.getDrivePath() != null) {
				final DrivePath drivePath = result.getDrivePath().get(0);
				OwnDrivingRouteOverlay drivingRouteOverlay = new OwnDrivingRouteOverlay(mContext,
						aMap, drivePath,
						result.getStart(),
						result.getEnd());
				drivingRouteOverlay.removeFromMap();
				drivingRouteOverlay.addToMap();
				// The end point becomes the origin for the next tap.
				mLastPoint = AMapServicesUtil.convertToLatLng(result.getEnd());
				mTour.addPoint(result.getEnd());
				mTour.addPath(drivePath);
				notifySelectRoute();
			}	
		}
	}

	public boolean isUseGooglemap() {
		return useGooglemap;
	}

	/**
	 * Changes only the routing choice and the next showTileLay; the next camera-change check
	 * overwrites it.
	 */
	public void setUseGooglemap(boolean useGooglemap) {
		this.useGooglemap = useGooglemap;
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {
		
	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		 // Success needs rCode 0, a non-null query and at least one POI. Every other outcome gives
		 // the listener searchFailure(rCode), so a failure with rCode 0 means no results were
		 // found.
		 if (rCode == 0) {
			 if (result != null && result.getQuery() != null) {// 搜索poi的结果
				 List<PoiItem> poiItems = result.getPois(); // 取得第一页的poiitem数据，页数从数字0开始
				 List<SuggestionCity> suggestionCities = result.getSearchSuggestionCitys(); // 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息	
				 if (poiItems != null && poiItems.size() > 0) {
					 // Clearing removes route lines, markers and the tile overlay, so the overlay
					 // reference is reset.
					 aMap.clear();// 清理之前的图标
					 tileOverlay = null;
					 PoiOverlay poiOverlay = new PoiOverlay(aMap, poiItems);
						poiOverlay.removeFromMap();
					 poiOverlay.addToMap();
					 poiOverlay.zoomToSpan();
					 if ( this.searchListener != null )
						 this.searchListener.searchSuccess();
				 } else if (suggestionCities != null
		                        && suggestionCities.size() > 0) {
					 if ( this.searchListener != null )
					 {
						 this.searchListener.searchFailure(rCode);
					 }
					 OtzLog.i("suggestion cities",String.valueOf(suggestionCities.size()));
				 }else
				 {
					 if ( this.searchListener != null )
						 this.searchListener.searchFailure(rCode);
				 }
			 }else
			 {
				 if ( this.searchListener != null )
					 this.searchListener.searchFailure(rCode);
			 }
		 }else
		 {
			 if ( this.searchListener != null )
				 this.searchListener.searchFailure(rCode);
		 }
	}
}
