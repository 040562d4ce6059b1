/*
 * Hosts an AMap map view that lets the user build a route by tapping points, shows a saved Tour
 * while running or after a run, and runs place searches. In select mode each tap after the first
 * asks a directions service (Google directions or AMap route search) for a segment, and the
 * matching callback draws it, appends a marker and extends mTour; dragging a marker re-requests
 * the neighbouring segments through the same callbacks. The index of a marker in markList, the
 * value stored in that marker's object, the point index in mTour and the overlay indices in
 * pathOverlay are kept in step by these callbacks. RunMode and RunReport may be called before the
 * map loads; onMapLoaded then draws the tour. An in-China check on each camera stop decides
 * whether a Google tile overlay is laid over the map.
 */
package com.bravenix.xrun.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.TileProvider;
import com.amap.api.maps.overlay.PoiOverlay;
import com.amap.api.maps.overlay.RouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Map Fragment for Select Route, View Route and Run Route.
 */
public class XMapFragment extends Fragment
        implements AMap.OnMapClickListener,
        AMap.OnCameraChangeListener,
        RouteSearch.OnRouteSearchListener,
        GoogleDirections.GoogleRouteListener, AMap.OnMapLoadedListener,
        PoiSearch.OnPoiSearchListener,
        GeocodeSearch.OnGeocodeSearchListener,
        InChina.IResult,
        GoogleGeocodeSearch.IGeocodeResult,
        AMap.OnMarkerDragListener {

    /**
     * Receives a generated route name, either from the Google reverse geocode of the start point
     * or from the two-address name built in onRegeocodeSearched.
     */
    public interface NameNotify {
        void name(String n);
    }

    // GIS/Location APIS
    private Context mContext;
    /**
     * Created in onCreateView; the map lifecycle calls in onResume, onPause, onSaveInstanceState
     * and onDestroy are forwarded to it.
     */
    private MapView mapView;
    /**
     * Taken from mapView in init, so every method that touches the map needs onCreateView to have
     * run first.
     */
    private AMap aMap;
    private RouteSearch routeSearch;
    private GoogleDirections googleSearch;
    private GoogleGeocodeSearch ggeocodeSearch;
    private GeocodeSearch geocodeSearch;
    /**
     * Null whenever no Google tile layer is on the map; set back to null after each aMap.clear(),
     * which also drops the overlay, so showTileLay knows to add a new one.
     */
    private TileOverlay tileOverlay;
    /**
     * Set by the in-China callback: true when the camera target is outside China, which turns on
     * the Google tile layer.
     */
    private boolean useGooglemap = false;
    /**
     * Always true in the shown code, so taps and drags go to Google directions and the AMap drive
     * search is reached only through the walk-route fallback.
     */
    private boolean useGoogleDirection = true;
    /**
     * Chooses between the Google geocode search and the AMap POI search in Search.
     */
    private boolean useGoogleSearch = true;

    // OBJECT HOLDING REF
    private MarkerOptions mStartMarker;
    /**
     * End of the last confirmed segment; the next tap routes from here, and popPath and the route
     * callbacks keep it on the last marker.
     */
    private LatLng mLastPoint;
    /**
     * Destination of the most recent route request, kept so the failure fallbacks can retry toward
     * the same target.
     */
    private LatLng mEndPoint;
    private MapRunRoute autoRoute;
    /**
     * Entry i is the segment between marker i and marker i + 1, so the list holds one entry fewer
     * than markList once a segment exists.
     */
    private List<RouteOverlay> pathOverlay;
    /**
     * Holds the dragged marker index for the pending AMap drive request, or null for a plain
     * append, so onDriveRouteSearched can tell which case it is handling.
     */
    private Object amapObject;

    // UI
    private LinearLayout mView;
    /**
     * Route markers in order; each marker added in select mode stores its own list index as its
     * object, and drag handling relies on that.
     */
    private List<Marker> markList;
    /**
     * Set from the constructor flag; when false, showProgress does nothing and route requests run
     * without a dialog.
     */
    private boolean showProgress;
    private ProgressDialog progress;
    private PoiSearch poiSearch;
    private SelectRouteListener selectListener;
    private RunRouteListener runListener;
    private PoiSearchListener searchListener;
    private MapClickListener mapClick;
    /**
     * Gate for tap-to-add in select mode; SelectMode turns it on.
     */
    private boolean setMarkerEnabled;
    /**
     * When true, init puts the map's GL surface above the window through setMapOnTop.
     */
    private boolean onTop;

    private void showProgress(int hint) {
        // The hint is a string resource id resolved through the activity, so this needs the
        // fragment to be attached.
        if (showProgress) {
            progress = ProgressDialog.show(getActivity(), null, getActivity().getApplicationContext().getResources().getString(hint));
        }
    }

    private void dismissProgress() {
        // The dialog reference is kept after dismissing, so a later call dismisses the same dialog
        // again.
        if (progress != null) {
            progress.dismiss();
        }
    }

    // STATES
    public static enum Mode {
        NONE, SELECT_MODE, RUN_MODE, RUN_REPORT,
    }

    /**
     * Decides which behaviour taps, camera stops and viewInitialize use; it starts as NONE until
     * SelectMode, RunMode or RunReport is called.
     */
    private Mode mode = Mode.NONE;
    /**
     * Set once the map has loaded; RunMode and RunReport draw straight away only when this is
     * true, otherwise onMapLoaded draws later.
     */
    private boolean isMapCreated = false;

    // TOUR
    private Tour mTour = new Tour(); // map, route and other map params
    /**
     * Compared by identity in onRegeocodeSearched to tell the start lookup from the end lookup.
     */
    RegeocodeQuery mStartQuery, mEndQuery;
    RegeocodeAddress mStartAddr, mEndAddr;
    private NameNotify mNotify;

    // LISTENERS
    private IViewInitialized initializeListener;

    /**
     * Each constructor creates the marker and overlay lists; the variants also set the
     * view-created listener, the progress flag and the on-top flag.
     */
    public XMapFragment() {
        pathOverlay = new ArrayList<RouteOverlay>();
        markList = new ArrayList<Marker>();
        showProgress = false;
        useGoogleSearch = true;
        onTop = false;
    }

    public XMapFragment(IViewInitialized listener) {
        pathOverlay = new ArrayList<RouteOverlay>();
        markList = new ArrayList<Marker>();
        showProgress = false;
        useGoogleSearch = true;
        initializeListener = listener;
        onTop = false;
    }

    public XMapFragment(IViewInitialized listener, boolean todo) {
        pathOverlay = new ArrayList<RouteOverlay>();
        markList = new ArrayList<Marker>();
        showProgress = todo;
        useGoogleSearch = true;
        initializeListener = listener;
        onTop = false;
    }

    public XMapFragment(IViewInitialized listener, boolean todo, boolean map_on_top) {
        pathOverlay = new ArrayList<RouteOverlay>();
        markList = new ArrayList<Marker>();
        showProgress = todo;
        useGoogleSearch = true;
        initializeListener = listener;
        onTop = map_on_top;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout root is cast to LinearLayout and is expected to contain the MapView with id
        // map2d.
        mView = (LinearLayout) inflater.inflate(R.layout.map_view, null);
        mapView = (MapView) mView.findViewById(R.id.map2d);
        // init forwards savedInstanceState to mapView.onCreate, which has to happen before getMap
        // and the listener wiring inside init.
        init(getActivity(), savedInstanceState);
        OtzLog.i("map fragment", "oncreate");
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Undoes the last tap: drops the newest overlay and marker, moves the camera to the marker
     * that is now last and pops the tour. For example, with 3 markers and 2 overlays it leaves 2
     * and 1; if the tour ends up empty, mStartMarker is reset so the next tap places a new start.
     */
    public void popPath() {
        if (pathOverlay.size() > 0) {
            RouteOverlay lay = pathOverlay.get(pathOverlay.size() - 1);
            pathOverlay.remove(pathOverlay.size() - 1);
            lay.removeFromMap();
        }

        if (markList.size() > 0) {
            Marker m = markList.get(markList.size() - 1);
            m.remove();
            markList.remove(markList.size() - 1);
        }

        // mLastPoint is moved back only while a marker remains; with no markers left the next tap
        // takes the start-marker branch and sets it anew.
        if (markList.size() > 0) {
            mLastPoint = markList.get(markList.size() - 1).getPosition();
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(mLastPoint));
        }

        mTour.pop();
        if (mTour.getPoints().size() == 0)
            mStartMarker = null;

        notifySelectRoute();
    }

    /**
     * The lists are emptied before aMap.clear() removes the drawn objects, so no stale marker or
     * overlay handle survives in them.
     */
    public void clearPath() {
        pathOverlay.clear();
        markList.clear();
        aMap.clear();
        // aMap.clear() also removes the tile overlay, so showTileLay() adds a new one.
        tileOverlay = null;
        showTileLay();
        mTour.clear();
        mStartMarker = null;
        notifySelectRoute();
    }

    /**
     * The screenshot arrives asynchronously through the given listener.
     */
    public void screen(AMap.OnMapScreenShotListener listener) {
        aMap.getMapScreenShot(listener);
    }

    /**
     * The listener is stored and called from onLocationSearched or onPoiSearched when the
     * asynchronous search finishes.
     */
    public void Search(String addr, PoiSearchListener listener) {
        searchListener = listener;
        if (useGoogleSearch) {
            GoogleGeocodeSearch.LocationQuery query = new GoogleGeocodeSearch.LocationQuery();
            query.addr = addr;
            // Google results go to onLocationSearched, which falls back to an AMap POI search when
            // the first hit is in China.
            ggeocodeSearch.search(query);
        } else {
            // First page, up to 10 results, with empty category and city so the search is not
            // limited to one city.
            PoiSearch.Query query = new PoiSearch.Query(addr, "", "");
            query.setPageSize(10);
            query.setPageNum(0);
            poiSearch = new PoiSearch(mContext, query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.searchPOIAsyn();
        }
    }

    /**
     * Does nothing unless the tour is valid; otherwise the start point is reverse geocoded through
     * Google and onAddressSearched hands the name to notify.
     */
    public void makeName(NameNotify notify) {
        if (mTour.isValidMap()) {
            this.mNotify = notify;
            GoogleGeocodeSearch.AddressQuery q = new GoogleGeocodeSearch.AddressQuery();
            q.latLng = AMapServicesUtil.convertToLatLng(mTour.getStartPoint());

            ggeocodeSearch.search(q);
        }
    }

    @Override
    //地理编码查询回调
    public void onGeocodeSearched(GeocodeResult result, int rCode) {

    }

    /**
     * Fills whichever side's address matches the returning query and names the route once both
     * sides are in. A failed lookup stores an empty address instead of leaving null, so the other
     * side's result can still complete the name.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        if (result.getRegeocodeQuery() == mStartQuery) {
            if (rCode == 0) {
                mStartAddr = result.getRegeocodeAddress();
            } else {
                mStartAddr = new RegeocodeAddress();
            }
        } else if (result.getRegeocodeQuery() == mEndQuery) {
            if (rCode == 0) {
                mEndAddr = result.getRegeocodeAddress();
            } else {
                mEndAddr = new RegeocodeAddress();
            }
        }
        if (mStartAddr != null && mEndAddr != null && mNotify != null) {
            mNotify.name(makeName(mStartAddr, mEndAddr));
        }
    }

    //取得名字
    private String makeName(RegeocodeAddress start, RegeocodeAddress end) {
        String s, e;
        if (start.getProvince().equals(end.getProvince())) {
            if (start.getCity().equals(end.getCity())) {
                if (start.getDistrict().equals(end.getDistrict())) {
                    s = start.getTownship();
                    e = end.getTownship();
                } else {
                    s = start.getDistrict();
                    e = end.getDistrict();
                }
            } else {
                s = start.getCity();
                e = end.getCity();
            }
        } else {
            s = start.getProvince();
            e = end.getProvince();
        }
        return String.format("%s 到 %s", s, e);
    }

    /**
     * Resets the tour, markers and overlays and enables tapping; the map is cleared only if it has
     * been created.
     */
    public void SelectMode(SelectRouteListener listener) {
        if (aMap != null) {
            clear();
        }
        mStartMarker = null;
        markList.clear();
        pathOverlay.clear();
        mTour = new Tour();
        selectListener = listener;
        mode = Mode.SELECT_MODE;
        setSetMarkerEnabled(true);
    }

    /**
     * Ignores a null or invalid tour. The map is wiped and tiles restored before the new tour is
     * stored, and drawing waits for onMapLoaded if the map is not ready yet.
     */
    public void RunMode(Tour t, RunRouteListener listener) {
        if (t == null || !t.isValidMap()) {
            return;
        }
        if (aMap != null) {
            aMap.clear();
            tileOverlay = null;
            showTileLay();
        }
        mTour = t;
        runListener = listener;
        mode = Mode.RUN_MODE;

        if (isMapCreated) {
            viewInitialize();
        }
    }

    /**
     * Same preparation as RunMode but without a run listener, so the tour is only shown for
     * review.
     */
    public void RunReport(Tour t) {
        if (t == null || !t.isValidMap()) {
            return;
        }
        if (aMap != null) {
            aMap.clear();
            tileOverlay = null;
            showTileLay();
        }
        mTour = t;
        mode = Mode.RUN_REPORT;

        if (isMapCreated) {
            viewInitialize();
        }
    }

    /**
     * The route is stopped only in run mode; keep-screen-on is always cleared while the map view
     * exists.
     */
    public void stopRun() {
        if (mode == Mode.RUN_MODE && autoRoute != null) {
            autoRoute.stop();
        }
        if (mapView != null) {
            mapView.setKeepScreenOn(false);
        }
    }

    /**
     * Copies the progress of another run tracker into autoRoute in run mode; when the map is not
     * loaded it is only marked RUNNING instead of resumed.
     */
    public void switchFromStreet(RunRouteInternal routeInternal) {
        if (mode == Mode.RUN_MODE) {
            OtzLog.i("switch", String.valueOf(routeInternal.getCurrentDistance()));
            autoRoute.cloneFrom(routeInternal);
            if (isMapCreated) {
                autoRoute.resume();
            } else {
                autoRoute.setStatus(RunRouteInternal.Status.RUNNING);
            }
        }
    }

    public Tour getTour() {
        return mTour;
    }

    public boolean isRouteOk() {
        return mTour.isValidMap();
    }

    /**
     * Wires every search service and map listener to this fragment, so all results arrive through
     * the callbacks below.
     */
    private void init(Context context, Bundle savedInstanceState) {
        mContext = context;

        mapView.onCreate(savedInstanceState);

        aMap = mapView.getMap();
        // Must follow getMap, because setMapOnTop reaches into the aMap instance.
        if (onTop) {
            setMapOnTop(onTop);
        }
        routeSearch = new RouteSearch(context);
        routeSearch.setRouteSearchListener(this);
        googleSearch = new GoogleDirections();
        googleSearch.setRouteListener(this);

        geocodeSearch = new GeocodeSearch(mContext);
        geocodeSearch.setOnGeocodeSearchListener(this);

        ggeocodeSearch = new GoogleGeocodeSearch();
        ggeocodeSearch.setResult(this);

        aMap.setOnMapClickListener(this);
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMarkerDragListener(this);
    }

    /**
     * Puts the map's GL surface on top of the window (transparent) or back below it.
     */
    public void setMapOnTop(boolean istop) {
        // Reads the declared field named "a" of the AMap instance by reflection and treats it as
        // the GLSurfaceView. A missing or inaccessible field only prints a stack trace, leaving
        // the surface unchanged.
        try {
            Field f = aMap.getClass().getDeclaredField("a");
            f.setAccessible(true);
            GLSurfaceView o = (GLSurfaceView) f.get(aMap);
            o.setZOrderOnTop(istop);
            // Transparent format when on top, RGB_565 otherwise.
            o.getHolder().setFormat(istop ? PixelFormat.TRANSPARENT
                    : PixelFormat.RGB_565);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the map as ready, starts the in-China check for the camera target, tells the creator
     * the map exists, then draws any tour set by RunMode or RunReport.
     */
    @Override
    public void onMapLoaded() {
        isMapCreated = true;
        inChina(aMap.getCameraPosition().target);

        if (initializeListener != null) {
            initializeListener.viewCreated(aMap);
        }

        viewInitialize();
    }

    /**
     * Asks Utils for the in-China answer; it comes back through inChina(boolean), which switches
     * the tile layer.
     */
    private void inChina(LatLng point) {
        Utils.isInChina(mContext, point, this);
    }


    /**
     * Outside China the Google tile layer is laid over the map; inside it is removed.
     */
    @Override
    public void inChina(boolean isinChina) {
        useGooglemap = !isinChina;
        showTileLay();
    }


    public void setIsMapCreated(boolean val) {
        isMapCreated = val;
    }

    public AMap getAMap() {
        return aMap;
    }

    @Override
    public void onResume() {
        super.onResume();
        OtzLog.i("XMapFragment", "onResume");
        mapView.onResume();
        // Brought to the front on each resume so the map stays above sibling views.
        mapView.bringToFront();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // A running route is paused with the fragment; it resumes only through switchFromStreet or
        // the tracker's own code.
        if (autoRoute != null) {
            autoRoute.pause();
        }
        OtzLog.i("XMapFragment", "onPause");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    public RunRouteInternal getRunRoute() {
        return autoRoute;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Leaves the layer as it is when it already matches useGooglemap, so repeated calls add at
     * most one overlay. Tiles are requested at 256 by 256 pixels with zIndex 0 so routes and
     * markers draw above them.
     */
    private void showTileLay() {
        if (!useGooglemap) {
            OtzLog.i("usegoogle", "false");
            if (tileOverlay != null) {
                tileOverlay.remove();
                tileOverlay = null;
            }
        } else {
            OtzLog.i("usegoogle", "true");
            if (tileOverlay == null) {
                TileProvider tileProvider = new GoogleTileProvider(mContext, 256, 256);
                TileOverlayOptions to = new TileOverlayOptions().tileProvider(tileProvider).zIndex(0);
                tileOverlay = aMap.addTileOverlay(to);
            }
        }
    }

    /**
     * Prefers the run tracker's position, then the start marker's position, and returns null when
     * neither exists.
     */
    public LatLng getCurrentPoint() {
        LatLng p = autoRoute != null ? autoRoute.getCurrentPoint() : null;
        if (p == null) {
            if (mStartMarker != null) {
                p = mStartMarker.getPosition();
            } else {
                return null;
            }
        }
        return p;
    }

    /**
     * Draws one driving overlay per stored path, taking segment i from point i to point i + 1;
     * this relies on the tour holding exactly one more point than paths.
     */
    private void drawLines() {
        for (int i = 0; i < mTour.getPathes().size(); ++i) {
            DrivePath path = (DrivePath) mTour.getPathes().get(i);
            LatLonPoint start = (LatLonPoint) mTour.getPoints().get(i);
            LatLonPoint end = (LatLonPoint) mTour.getPoints().get(i + 1);
            OwnDrivingRouteOverlay drivingRouteOverlay =
                    new OwnDrivingRouteOverlay(mContext, aMap, path, start, end);
            drivingRouteOverlay.removeFromMap();
            drivingRouteOverlay.addToMap();
        }
    }

    /**
     * Only run and report modes draw here: start and end icons for the first and last points, all
     * segments, then the part already run over them.
     */
    private void viewInitialize() {
        if (mode == Mode.RUN_MODE || mode == Mode.RUN_REPORT) {
            for (int i = 0; i < mTour.getPoints().size(); ++i) {
                LatLonPoint p = (LatLonPoint) mTour.getPoints().get(i);

                MarkerOptions mk = new MarkerOptions();
                mk.setFlat(false);
                mk.position(AMapServicesUtil.convertToLatLng(p));

                if (i == 0) {
                    Marker m = aMap.addMarker(mk);
                    m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.route_start));
                } else if (i == mTour.getPoints().size() - 1) {
                    Marker m = aMap.addMarker(mk);
                    m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.route_end));
                }
            }
            drawLines();
            float distance = mTour.getLatestWU();
            // A zero distance means nothing has been run yet, so no running line is drawn.
            if (distance != 0) {
                // show running part
                RunRouteInternal.PointResult pr = RunRouteInternal.findPoint(mTour, distance);
                List<LatLng> points;
                if (pr != null) {
                    points = RunRouteInternal.getPoints(mTour, pr, null);
                } else {
                    points = mTour.getAllLatLngPoints();
                }

                if (points != null) {
                    // zIndex 3 keeps the run line above the route overlays.
                    PolylineOptions line = new PolylineOptions().
                            addAll(points).
                            color(UIUtils.getRouteRunningColor(mContext)).
                            zIndex(3);
                    aMap.addPolyline(line);
                }
            }
            // Fits the camera to every point of the tour after drawing.
            AMapServicesUtil.zoomToSpan(aMap, mTour.getAllLatLngPoints());
        }
    }

    public void zoomToSpan() {
        // Uses the tour's point list with a padding argument of 100.
        AMapServicesUtil.zoomToSpan(aMap, mTour.getLatLngPoints(), 100);
    }

    /**
     * Stores the current camera centre and zoom into the tour so they travel with it.
     */
    public void updateCameraPosition() {
        CameraPosition pos = aMap.getCameraPosition();
        mTour.setCenter(pos.target);
        mTour.setZoom(pos.zoom);
    }

    /**
     * Sends the current points and distance to the select listener after every change of the tour.
     */
    private void notifySelectRoute() {
        if (selectListener != null) {
            selectListener.change(mTour.getPoints(), mTour.getDistance());
        }
    }

    /**
     * Outside select mode a tap is only forwarded to mapClick. In select mode the first tap places
     * a draggable start marker tagged 0 and adds it to the tour; each later tap only requests a
     * route from mLastPoint, and the marker and tour change when the route callback arrives.
     */
    @Override
    public void onMapClick(LatLng point) {
        if (mode != Mode.SELECT_MODE) {
            if (mapClick != null) {
                mapClick.onMapClick();
            }
            return;
        }
        OtzLog.i("Map Click", point.toString());
        if (!setMarkerEnabled)
            return;

        if (mStartMarker == null) {
            mStartMarker = new MarkerOptions();
            mStartMarker.position(point);
            mStartMarker.snippet("起");
            mStartMarker.draggable(true);

            Marker m = aMap.addMarker(mStartMarker);
            m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.route_start));
            // Tag 0 lets onMarkerDragEnd find this marker's index in markList.
            m.setObject(0);

            mLastPoint = point;

            mTour.addPoint(AMapServicesUtil.convertToLatLonPoint(point));
            markList.add(m);

            notifySelectRoute();
        } else {
            if (useGoogleDirection) {
                googleRoute(mLastPoint, point);
            } else {
                amapRoute(mLastPoint, point, false, null, null);
            }
        }
    }

    /**
     * Keeps the tile layer by resetting tileOverlay and adding it again after the map is wiped.
     */
    public void clear() {
        mStartMarker = null;
        aMap.clear();
        tileOverlay = null;
        showTileLay();
    }

    /**
     * Unlike showTileLay, removes the layer regardless of useGooglemap.
     */
    public void removeTile() {
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }
    }

    public void tile() {
        showTileLay();
    }

    /**
     * Needs autoRoute to exist.
     */
    public void setSpeed(int speed) {
        autoRoute.setSpeed(speed);
    }

    public void draw() {
    }

    /**
     * Walking variant with no waypoints and no drag index.
     */
    private void amapRoute(LatLng start, LatLng end) {
        amapRoute(start, end, true, null, null);
    }

    /**
     * Builds the AMap route request. Walking queries go to onWalkRouteSearched, driving ones to
     * onDriveRouteSearched; waypoints are used only by the driving query, and obj is kept in
     * amapObject for the callback.
     */
    private void amapRoute(LatLng start, LatLng end, boolean useWalk, List<LatLng> waypoints, Object obj) {
        LatLonPoint ps = new LatLonPoint(
                start.latitude,
                start.longitude);
        LatLonPoint pe = new LatLonPoint(
                end.latitude,
                end.longitude);
        RouteSearch.FromAndTo ft = new RouteSearch.FromAndTo(ps, pe);
        mEndPoint = end;
        amapObject = obj;

        List<LatLonPoint> way = null;

        if (waypoints != null) {
            way = new ArrayList<>();
            for (LatLng l : waypoints) {
                way.add(AMapServicesUtil.convertToLatLonPoint(l));
            }
        }

        if (useWalk) {
            RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(ft, 0);
            routeSearch.calculateWalkRouteAsyn(query);
        } else {
            RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(ft, 2, way, null, "");
            routeSearch.calculateDriveRouteAsyn(query);
        }

        showProgress(R.string.new_route_query);
    }

    /**
     * Shorthand for a driving request with no waypoints and no drag index.
     */
    private void googleRoute(LatLng start, LatLng end) {
        googleRoute(start, end, "driving");
    }

    private void googleRoute(LatLng start, LatLng end, String mode) {
        googleRoute(start, end, null, mode, null);
    }

    /**
     * The request carries waypoints, mode and obj, and OnDirection receives them back so it can
     * retry or place the result by marker index.
     */
    private void googleRoute(LatLng start, LatLng end, List<LatLng> waypoints, String mode, Object obj) {
        LatLonPoint ps = new LatLonPoint(
                start.latitude,
                start.longitude);
        LatLonPoint pe = new LatLonPoint(
                end.latitude,
                end.longitude);
        mEndPoint = end;
        showProgress(R.string.new_route_query);
        googleSearch.calculateRoute(ps, pe, waypoints, mode, obj);
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    /**
     * Gives every marker between the first and last the middle icon. For example, after a third
     * marker is appended, index 1, which had the end icon, becomes a middle marker; indices 0 and
     * 2 keep their icons.
     */
    private void refeshMarkers() {
        for (int i = 1; i < markList.size() - 1; ++i) {
            markList.get(i).setIcon(BitmapDescriptorFactory.fromResource(
                    R.drawable.route_middle));
            markList.get(i).setAnchor(0.5f, 1);
        }
    }

    /**
     * Handles an AMap driving route using the same index scheme as OnDirection: -1 appends a
     * segment, 0 or the last index replaces the one segment touching that marker, any other index
     * is a dragged middle marker.
     */
    @Override
    public void onDriveRouteSearched(DriveRouteResult result,
                                     int rCode) {

        OtzLog.i("route result", String.valueOf(rCode));
        dismissProgress();

        if (rCode == 0) {
            if (result != null && result.getPaths() != null
                    && result.getPaths().size() != 0) {

                // if it is returned from draging marker
                int index = -1;
                if (amapObject != null && amapObject.getClass() == Integer.class) {
                    index = (Integer) amapObject;
                }

                // When markList has a single marker, 0 is also the last index, so the index-0
                // branch handles it.
                if (index == -1 || index == 0 || index == markList.size() - 1) {
                    DrivePath drivePath = result.getPaths()
                            .get(0);
                    OwnDrivingRouteOverlay drivingRouteOverlay = new OwnDrivingRouteOverlay(
                            mContext, aMap, drivePath, result.getStartPos(),
                            result.getTargetPos());
                    drivingRouteOverlay.addToMap();

                    if (index == -1) {
                        pathOverlay.add(drivingRouteOverlay);

                        MarkerOptions mk = new MarkerOptions();
                        mk.position(AMapServicesUtil.convertToLatLng(result.getTargetPos()));
                        mk.draggable(true);

                        Marker m = aMap.addMarker(mk);
                        m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.route_end));
                        // The size before adding equals this marker's index, which drag handling
                        // reads back.
                        m.setObject(markList.size());
                        markList.add(m);

                        refeshMarkers();

                        mLastPoint = AMapServicesUtil.convertToLatLng(result.getTargetPos());
                        mTour.addPoint(result.getTargetPos());
                        mTour.addPath(drivePath);
                    } else if (index == 0) {
                        // Dragging the start replaces segment 0 and moves point 0 to the route's
                        // start position.
                        pathOverlay.get(index).removeFromMap();

                        mTour.updatePath(index, drivePath);
                        mTour.updatePoint(index, result.getStartPos());

                        pathOverlay.set(index, drivingRouteOverlay);
                    } else if (index == markList.size() - 1) {
                        // Dragging the end replaces the segment before it, at index - 1, and moves
                        // the last point to the route's end.
                        pathOverlay.get(index - 1).removeFromMap();

                        mTour.updatePath(index - 1, drivePath);
                        mTour.updatePoint(index, result.getTargetPos());

                        pathOverlay.set(index - 1, drivingRouteOverlay);
                    }

                } else {
                    // Middle drag: both neighbouring overlays are removed, and only the first
                    // returned path is drawn and stored as the left segment.
                    pathOverlay.get(index - 1).removeFromMap();
                    pathOverlay.get(index).removeFromMap();

                    DrivePath d0 = result.getPaths().get(0);                // left
                    LatLonPoint d0Start = AMapServicesUtil.getStart(d0);
                    LatLonPoint d0End = AMapServicesUtil.getEnd(d0);
                    OwnDrivingRouteOverlay d0Overlay =
                            new OwnDrivingRouteOverlay(mContext, aMap, d0, d0Start, d0End);
                    d0Overlay.addToMap();

                    mTour.updatePath(index - 1, d0);
                    mTour.updatePoint(index, AMapServicesUtil.convertToLatLonPoint(markList.get(index).getPosition()));

                    pathOverlay.set(index - 1, d0Overlay);
                }

                mLastPoint = markList.get(markList.size() - 1).getPosition();

                // After a middle drag the camera follows the dragged marker; otherwise it follows
                // the route's end.
                if (index > 0 && index < markList.size() - 1) {
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(markList.get(index).getPosition()));
                } else {
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(AMapServicesUtil.convertToLatLng(result.getTargetPos())));
                }
                notifySelectRoute();
            } else {
                Toast.makeText(mContext, String.format("线路规划错误"), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext, String.format("线路规划错误"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends a walking segment with an end marker that is not draggable and has no index tag. On
     * any failure the same leg is requested again as an AMap drive route from mLastPoint to
     * mEndPoint.
     */
    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
        dismissProgress();

        if (rCode == 0) {
            if (result != null && result.getPaths() != null
                    && result.getPaths().size() > 0) {
                WalkPath drivePath = result.getPaths()
                        .get(0);
                OwnWalkRouteOverlay drivingRouteOverlay = new OwnWalkRouteOverlay(
                        mContext, aMap, drivePath, result.getStartPos(),
                        result.getTargetPos());
                drivingRouteOverlay.removeFromMap();
                drivingRouteOverlay.addToMap();

                pathOverlay.add(drivingRouteOverlay);

                MarkerOptions mk = new MarkerOptions();
                mk.snippet("终");
                mk.position(AMapServicesUtil.convertToLatLng(result.getTargetPos()));

                Marker m = aMap.addMarker(mk);
                m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.route_end));
                markList.add(m);

                refeshMarkers();

                mLastPoint = AMapServicesUtil.convertToLatLng(result.getTargetPos());
                mTour.addPoint(result.getTargetPos());
                mTour.addPath(drivePath);

                notifySelectRoute();
            } else {
                amapRoute(mLastPoint, mEndPoint, false, null, null);
                Toast.makeText(mContext, String.format("线路规划错误"), Toast.LENGTH_SHORT).show();
            }
        } else {
            amapRoute(mLastPoint, mEndPoint, false, null, null);
            Toast.makeText(mContext, String.format("线路规划错误:%d", rCode), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    /**
     * Each camera stop re-runs the in-China check, which can switch the tile layer, notifies the
     * run listener and, in run mode, redraws the segments.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        inChina(position.target);
        if (runListener != null) {
            runListener.cameraChanged();
        }

        if (mode == Mode.RUN_MODE) {
            drawLines();
        }
    }

    /**
     * Applies a Google directions result. obj carries the dragged marker index, or is null for a
     * plain append, which gives index -1.
     */
    @Override
    public void OnDirection(GoogleRouteResult result, String status, List<LatLng> waypoints, String mode, Object obj) {
        dismissProgress();

        int index = -1;
        if (obj != null && obj.getClass() == Integer.class) {
            index = (Integer) obj;
        }

        if (status.equals("OK")) {
            if (result != null && result.getDrivePath() != null &&
                    result.getDrivePath().size() > 0) {
                // With one marker, 0 is also the last index, so the index-0 branch takes it.
                if (index == -1 || index == 0 || index == markList.size() - 1) {
                    DrivePath drivePath = (DrivePath) result.getDrivePath()
                            .get(0);
                    OwnDrivingRouteOverlay drivingRouteOverlay = new OwnDrivingRouteOverlay(
                            mContext, aMap, drivePath, result.getStart(),
                            result.getEnd());
                    drivingRouteOverlay.addToMap();

                    if (index == -1) {
                        pathOverlay.add(drivingRouteOverlay);

                        // On the first segment the start marker and point 0 are moved to the
                        // route's start, so the marker sits where the route begins.
                        if (markList.size() == 1) {
                            markList.get(0).setPosition(AMapServicesUtil.convertToLatLng(result.getStart()));
                            mTour.updatePoint(0, result.getStart());
                        }

                        MarkerOptions mk = new MarkerOptions();
                        mk.position(AMapServicesUtil.convertToLatLng(result.getEnd()));
                        mk.draggable(true);

                        Marker m = aMap.addMarker(mk);
                        m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.route_end));
                        m.setObject(markList.size());

                        markList.add(m);
                        refeshMarkers();

                        mLastPoint = AMapServicesUtil.convertToLatLng(result.getEnd());
                        mTour.addPoint(result.getEnd());
                        mTour.addPath(drivePath);
                    } else if (index == 0) {
                        pathOverlay.get(index).removeFromMap();

                        mTour.updatePath(index, drivePath);
                        mTour.updatePoint(index, result.getStart());

                        pathOverlay.set(index, drivingRouteOverlay);
                    } else if (index == markList.size() - 1) {
                        pathOverlay.get(index - 1).removeFromMap();

                        mTour.updatePath(index - 1, drivePath);
                        mTour.updatePoint(index, result.getEnd());

                        pathOverlay.set(index - 1, drivingRouteOverlay);
                    }
                } else {
                    // A middle drag routes through the dropped point, and the result is read as
                    // two paths: path 0 for the segment before the marker, path 1 for the one
                    // after. Both replace overlays and tour paths at index - 1 and index.
                    pathOverlay.get(index - 1).removeFromMap();
                    pathOverlay.get(index).removeFromMap();

                    DrivePath d0 = (DrivePath) result.getDrivePath().get(0);                // left
                    LatLonPoint d0Start = AMapServicesUtil.getStart(d0);
                    LatLonPoint d0End = AMapServicesUtil.getEnd(d0);
                    OwnDrivingRouteOverlay d0Overlay =
                            new OwnDrivingRouteOverlay(mContext, aMap, d0, d0Start, d0End);
                    d0Overlay.addToMap();

                    DrivePath d1 = (DrivePath) result.getDrivePath().get(1);                // right
                    LatLonPoint d1Start = AMapServicesUtil.getStart(d1);
                    LatLonPoint d1End = AMapServicesUtil.getEnd(d1);
                    OwnDrivingRouteOverlay d1Overlay =
                            new OwnDrivingRouteOverlay(mContext, aMap, d1, d1Start, d1End);
                    d1Overlay.addToMap();

                    mTour.updatePath(index - 1, d0);
                    mTour.updatePath(index, d1);
                    mTour.updatePoint(index, AMapServicesUtil.convertToLatLonPoint(markList.get(index).getPosition()));

                    pathOverlay.set(index - 1, d0Overlay);
                    pathOverlay.set(index, d1Overlay);
                }

                mLastPoint = markList.get(markList.size() - 1).getPosition();

                if (index > 0 && index < markList.size() - 1) {
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(markList.get(index).getPosition()));
                } else {
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(AMapServicesUtil.convertToLatLng(result.getEnd())));
                }
                notifySelectRoute();
            } else if (mode != null && mode.equals("walking")) {
                googleRoute(mLastPoint, mEndPoint, waypoints, "driving", obj);
            } else {
                OtzLog.i("here", "direct error");
                Toast.makeText(mContext, String.format("线路规划错误"), Toast.LENGTH_SHORT).show();
                // After a failed drag the marker is moved back to the tour's stored point, so the
                // marker and tour agree again.
                if (index != -1) {
                    markList.get(index).setPosition(AMapServicesUtil.convertToLatLng(mTour.getPoint(index)));
                }
            }
        } else if (mode != null && mode.equals("walking")) {
            googleRoute(mLastPoint, mEndPoint, waypoints, "driving", obj);
        } else {
            OtzLog.i("here", "direct error2");
            Toast.makeText(mContext, String.format("线路规划错误"), Toast.LENGTH_SHORT).show();
            if (index != -1) {
                markList.get(index).setPosition(AMapServicesUtil.convertToLatLng(mTour.getPoint(index)));
            }
        }
    }

    public boolean isUseGooglemap() {
        return useGooglemap;
    }

    public void setUseGooglemap(boolean useGooglemap) {
        this.useGooglemap = useGooglemap;
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rCode) {

    }

    private void showSuggestCity(List<SuggestionCity> cities) {
        String infomation = "推荐城市\n";
        for (int i = 0; i < cities.size(); i++) {
            infomation += "城市名称:" + cities.get(i).getCityName() + "城市区号:"
                    + cities.get(i).getCityCode() + "城市编码:"
                    + cities.get(i).getAdCode() + "\n";
        }
    }

    /**
     * Shows AMap POI results by fitting the camera to them. When there are none but suggested
     * cities come back, the search is repeated in the first suggested city's code; any other
     * outcome reports failure with rCode.
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        if (rCode == 0) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                List<PoiItem> poiItems = result.getPois(); // 取得第一页的poiitem数据，页数从数字0开始
                List<SuggestionCity> suggestionCities = result
                        .getSearchSuggestionCitys(); // 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息
                if (poiItems != null && poiItems.size() > 0) {
                    // Outside select mode the map is wiped first; tileOverlay is reset because the
                    // wipe also removed the tile layer.
                    if (mode != Mode.SELECT_MODE) {
                        aMap.clear();// 清理之前的图标
                        tileOverlay = null;
                    }
                    PoiOverlay poiOverlay = new PoiOverlay(aMap, poiItems);
                    poiOverlay.removeFromMap();
                    poiOverlay.zoomToSpan();
                    if (searchListener != null) {
                        searchListener.searchSuccess();
                    }

                } else if (suggestionCities != null
                        && suggestionCities.size() > 0) {
                    OtzLog.i("suggestion cities", String.valueOf(suggestionCities.size()));
                    amapSearch(result.getQuery().getQueryString(), suggestionCities.get(0).getCityCode());
                } else {
                    if (searchListener != null) {
                        searchListener.searchFailure(rCode);
                    }
                }
            } else {
                if (searchListener != null) {
                    searchListener.searchFailure(rCode);
                }
            }
        } else {
            if (searchListener != null) {
                searchListener.searchFailure(rCode);
            }
        }
    }

    /**
     * Result of the Google reverse geocode started by makeName(NameNotify); on success the address
     * name goes to mNotify.
     */
    @Override
    public void onAddressSearched(GoogleGeocodeSearch.Address result, int code) {
        if (code == 0) {
            if (mNotify != null) {
                mNotify.name(result.getName());
            }
        } else {
            OtzLog.i("get address failure", String.valueOf(code));
        }
    }

    /**
     * Same POI query as in Search but limited to the given city code.
     */
    private void amapSearch(String addr, String cityCode) {
        PoiSearch.Query query = new PoiSearch.Query(addr, "", cityCode);
        query.setPageSize(10);
        query.setPageNum(0);
        poiSearch = new PoiSearch(mContext, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    /**
     * Hits in China, judged by the first result's country code "CN", are handed to the AMap POI
     * search. Elsewhere the camera fits all results, or the single result's bounds, or centres on
     * it at the current zoom.
     */
    @Override
    public void onLocationSearched(GoogleGeocodeSearch.Location result, int code) {
        if (code == 0) {
            if (result.locations != null && result.locations.size() > 0) {
                if (result.locations.get(0).shortCountry != null &&
                        result.locations.get(0).shortCountry.equals("CN")) {
                    amapSearch(result.query.addr, "");
                } else {
                    if (result.locations.size() > 1) {
                        LatLngBounds.Builder b = LatLngBounds.builder();
                        for (int i = 0; i < result.locations.size(); ++i) {
                            b.include(result.locations.get(i).location);
                        }
                        // Several results are fitted with 5 pixels of padding, a single result's
                        // bounds with 50.
                        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 5));
                    } else {
                        if (result.locations.get(0).bounds.size() > 0) {
                            LatLngBounds.Builder b = LatLngBounds.builder();
                            for (int i = 0; i < result.locations.get(0).bounds.size(); ++i) {
                                b.include(result.locations.get(0).bounds.get(i));
                            }
                            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 50));
                        } else {
                            aMap.moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                            result.locations.get(0).location,
                                            aMap.getCameraPosition().zoom));
                        }
                    }
                    if (searchListener != null) {
                        searchListener.searchSuccess();
                    }
                }
            } else {
                Utils.toastMsg(R.string.search_no_result, mContext);
                if (searchListener != null) {
                    searchListener.searchFailure(code);
                }
            }
        } else {
            Utils.toastMsg(R.string.search_error, mContext);
            if (searchListener != null) {
                searchListener.searchFailure(code);
            }
        }
    }

    public MapClickListener getMapClick() {
        return mapClick;
    }

    public void setMapClick(MapClickListener mapClick) {
        this.mapClick = mapClick;
    }

    public boolean isSetMarkerEnabled() {
        return setMarkerEnabled;
    }

    public void setSetMarkerEnabled(boolean setMarkerEnabled) {
        this.setMarkerEnabled = setMarkerEnabled;
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Only markers tagged with an Integer index are re-routed; walk-route markers carry no tag and
     * are ignored.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        if (marker.getObject() != null && marker.getObject().getClass() == Integer.class) {
            Integer index = (Integer) marker.getObject();
            markerDragged(index, marker.getPosition());
        }
        OtzLog.i("drag", marker.getPosition().toString());
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    /**
     * Chooses the leg to re-route around the dropped marker and requests it with the marker index
     * as obj. For example, with 4 markers, dragging index 2 routes from marker 1 to marker 3
     * through the drop point; dragging index 3 routes from marker 2 to the drop point; dragging
     * index 0 routes from the drop point to marker 1.
     */
    private void markerDragged(int from, LatLng to) {
        LatLng f = null, t = null;
        List<LatLng> w = null;

        // The index order is: the middle case first, then last (from > 0), then first. If only one
        // marker exists, the start just moves to where it was dropped.
        if (from > 0 && from < markList.size() - 1) {
            w = new ArrayList<>();
            w.add(to);
            f = markList.get(from - 1).getPosition();
            t = markList.get(from + 1).getPosition();
        } else if (from > 0) {
            f = markList.get(from - 1).getPosition();
            t = to;
        } else if (from < markList.size() - 1) {
            f = to;
            t = markList.get(from + 1).getPosition();
        } else {
            mTour.updatePoint(0, AMapServicesUtil.convertToLatLonPoint(to));
            mLastPoint = to;
            return;
        }
        if (useGoogleDirection) {
            googleRoute(f, t, w, "driving", from);
        } else {
            amapRoute(f, t, false, w, from);
        }
    }

}
