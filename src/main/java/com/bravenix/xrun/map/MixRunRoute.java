/*
 * Runs a tour on a map and a street view at once. Each point call moves the runner's marker, drawn
 * from the user's profile picture or the app logo. It also feeds the target point to the street
 * buffer, the splash and a street loader, reports progress to the listener and finishes when the
 * route ends. loop swaps the camera between the whole tour and a close-up, positionResult keeps
 * one marker per nearby user, and marker clicks go to userClick. runningMode 2 replays a stored
 * offline route and runningMode 1 saves one when the run stops.
 */
package com.bravenix.xrun.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.panorama.api.AMapPanoramaView;
import com.bravenix.applib.utils.BitmapUtils;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.offline.OfflineRoute;
import com.bravenix.xrun.offline.OfflineRoutes;
import com.bravenix.xrun.street.StreetBufferMain;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MixRunRoute extends RunRouteInternal implements PositionRecoder.IPositionResult, AMap.OnMarkerClickListener {

    private AMapPanoramaView mPanoView;
    private AMap mAMap;
    private RunRouteListener runListener;
    private Marker mCurrentMarker;
    private MarkerOptions mCurrentMarkOptions;
    /**
     * Phase lengths in seconds for the close-up (bigTime) and whole-tour (smallTime) camera views
     * used by loop; zoom is the close-up zoom level.
     */
    private int bigTime = 10;
    private int smallTime = 5;
    private long lastSwitchTime;
    private boolean isBig = false;
    private float zoom = 18.0f;

    private RunSplash splash;
    private int step = 10;
    private SVLoader mLoader;
    private XStreetViewLoader xLoader;
    private int streetCursor = step + 1;
    /**
     * mOldLine1 is the running segment, replaced on every line call; mOldLine2 is the already-run
     * segment, drawn once and then kept.
     */
    private Polyline mOldLine1, mOldLine2;

    public static enum Mode {
        MAP, STREET, MIX
    }

    /**
     * line draws only in MIX and MAP, and point feeds the street loaders only in MIX and STREET;
     * splash.go also receives the mode.
     */
    private Mode mode = Mode.MIX;
    private Context context;

    /**
     * Username to that user's marker; used to move existing markers and to find the markers of
     * users who left.
     */
    private HashMap<String, Marker> markers = new HashMap<String, Marker>();
    /**
     * Username to the failure type of its picture download; users listed here get no further
     * download attempts until setAMap replaces this table with toLoad.
     */
    private HashMap<String, String> fail_markers = new HashMap<String, String>();
    /**
     * Marker to its user, so a marker click can report the username.
     */
    private HashMap<Marker, User> markerMap = new HashMap<Marker, User>();

    OfflineRoute mOfflineRoute;

    /**
     * With toLoad the marker tables are replaced and mCurrentMarker is cleared, so markers are
     * rebuilt on the new map; without it the tables are kept. The click listener is registered on
     * the given map either way.
     */
    public void setAMap(AMap map, boolean toLoad) {
        this.mAMap = map;
        if (toLoad) {
            mCurrentMarker = null;
            markers = new HashMap<String, Marker>();
            fail_markers = new HashMap<String, String>();
            markerMap = new HashMap<Marker, User>();
        }
        mAMap.setOnMarkerClickListener(this);
    }

    /**
     * Hands the current userClick to the loader, so a later setUserClick does not reach it. In
     * replay mode 2 the loader gets the stored picture URLs, which needs the offline route that
     * the constructor loads.
     */
    public void setStreetLoader(SVLoader loader) {
        mLoader = loader;
        mLoader.setUserClick(userClick);
        if (runningMode == 2) {
            mLoader.setPictureUrls(mOfflineRoute.getPictureUrl());
        }
    }

    public void setMode(Mode m) {
        mode = m;
    }

    /**
     * runningMode is set before init() runs. Mode 2 loads the tour's offline route and replaces
     * runningHistory with its stored points. Mode 1 only loads the route so stopped can fill it,
     * and other values leave mOfflineRoute null.
     */
    public MixRunRoute(Context context, RunRouteListener runListener,
                       Tour tour, ImageView popImage, View backView, int runningMode) {
        super();

        this.context = context;
        this.runListener = runListener;
        mTour = tour;
        mCurrentMarkOptions = new MarkerOptions();
        this.runningMode = runningMode;
        init();

        splash = new RunSplash(context, popImage, backView);
        setsPositionRecoder(new PositionRecoder(context, this));


        if (runningMode == 2) {
            mOfflineRoute = OfflineRoute.makeOfflineRoute(context, mTour.getTourID());
            runningHistory = mOfflineRoute.getPoints();
        } else if (runningMode == 1) {
            mOfflineRoute = OfflineRoute.makeOfflineRoute(context, mTour.getTourID());
        }
    }

    @Override
    public void line(LatLng start, LatLng end) {
    }

    /**
     * Draws only when a map is set and the mode is MIX or MAP. The current segment is removed and
     * redrawn in the running colour on every call. previousLines is drawn in the run colour only
     * the first time it is non-null, and later values are ignored. Both lines use z-index 3.
     */
    @Override
    public void line(List<LatLng> lines, List<LatLng> previousLines) {
        if (mAMap != null && (mode == Mode.MIX || mode == Mode.MAP)) {
            if (mOldLine1 != null) {
                mOldLine1.remove();
                mOldLine1 = null;
            }


            PolylineOptions line = new PolylineOptions().addAll(lines)
                    .color(UIUtils.getRouteRunningColor(context)).zIndex(3);
            mOldLine1 = mAMap.addPolyline(line);

            if (previousLines != null) {
                if (mOldLine2 == null) {
                    line = new PolylineOptions().addAll(previousLines)
                            .color(UIUtils.getRouteRunnedColor(context)).zIndex(3);
                    mOldLine2 = mAMap.addPolyline(line);
                }
            }
        }
    }

    /**
     * A null result ends the run at once. Otherwise the marker, splash and street loader are
     * updated only while a map is set, and the listener gets the target point, distance, time and
     * cost. A result with no next point finishes the run, but only when a listener is set. Always
     * returns true.
     */
    @Override
    public boolean point(PointResult r, float distance, long milliTime) {
        if (r == null) {
            finish();
            runListener.runFinish();
        } else {

            StreetBufferMain.initial(MixRunRoute.this, r.getTargetPoint(), distance);
            if (mAMap != null) {
                if (mCurrentMarker == null) {
                    mCurrentMarkOptions.position(currentPoint);
                    mCurrentMarkOptions.setFlat(false);

                    // Marker size in pixels comes from the small header dimension; a downloaded
                    // picture goes into this square image view.
                    int pressSize = (int) (context.getResources().getDimensionPixelSize(R.dimen.headerview_small_size));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pressSize, pressSize);
                    ImageView imageView = new ImageView(context);
                    imageView.setLayoutParams(layoutParams);
                    UserInfo u = UserInfo.getUser(context);
                    if (TextUtils.isEmpty(u.getProfile())) {
                        // no profile picture: use the app logo as marker icon
                        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.xrun_logo);
                        // The logo is passed through BitmapUtils scaling to pressSize by pressSize
                        // and then cropping before it becomes the icon.
                        Bitmap headerBmp = BitmapUtils.createScaledCenterDropBitmap(bm, pressSize, pressSize);
                        BitmapDescriptor bmDesc = BitmapDescriptorFactory.fromBitmap(BitmapUtils.getCroppedBitmap(headerBmp));
                        mCurrentMarkOptions.icon(bmDesc);
                        mCurrentMarker = mAMap.addMarker(mCurrentMarkOptions);
                    } else {
                        // mCurrentMarker stays null until the download completes, so every point
                        // until then takes this branch again; only the first download adds a marker.
                        AsyncImageDownloader.asyncBitmap(imageView, u.getProfile(), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                BitmapDescriptor bmDesc = BitmapDescriptorFactory.fromBitmap(BitmapUtils.getCroppedBitmap(loadedImage));
                                if (bmDesc != null && mCurrentMarker == null) {
                                    mCurrentMarkOptions.icon(bmDesc);
                                    mCurrentMarker = mAMap.addMarker(mCurrentMarkOptions);
                                }
                            }
                        });
                    }
                } else {
                    mCurrentMarker.setPosition(currentPoint);
                }
                splash.go(r.getTargetPoint(), mode);
                // Street view prefers xLoader over mLoader; only one of them is fed per point.
                if (mode == Mode.MIX || mode == Mode.STREET) {
                    if (xLoader != null) {
                        xLoader.go(r);
                    } else if (mLoader != null) {
                        mLoader.go(r);
                    }
                }
            }

            if (runListener != null) {
                runListener.to(
                        AMapServicesUtil.convertToLatLonPoint(r
                                .getTargetPoint()), distance, milliTime, cost);

                if (r.getNextPoint() == null) {
                    finish();
                    runListener.runFinish();
                }
            }
        }
        return true;// maybe false
    }

    @Override
    public int getInterval() {
        return 500;
    }

    /**
     * Example: lastSwitchTime starts at 0, so the first call flips isBig to true and zooms to
     * currentPoint at zoom 18. More than 10 s later it flips back and fits all tour points with
     * padding 100, then more than 5 s later it zooms in again. The camera moves only at these
     * switches.
     */
    @Override
    public void loop() {
        if (mAMap != null) {
            int secondsTimeSpan = isBig ? bigTime : smallTime;
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastSwitchTime > secondsTimeSpan * 1000) {
                isBig = !isBig;
                lastSwitchTime = currentTime;
                // alternate between the whole route and a close-up of the current point
                if (!isBig) {
                    AMapServicesUtil.zoomToSpan(mAMap,
                            mTour.getAllLatLngPoints(), 100);
                } else {
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPoint, zoom));
                }
            }
        }
    }

    public XStreetViewLoader getxLoader() {
        return xLoader;
    }

    public void setxLoader(XStreetViewLoader xLoader) {
        this.xLoader = xLoader;
    }

    /**
     * Positions the street view and the street buffer at currentDistance without waiting for a
     * point call.
     */
    public void initialStreet() {
        PointResult r = findPoint(mTour, currentDistance);
        if (xLoader != null) {
            xLoader.go(r);
        } else if (mLoader != null) {
            mLoader.go(r);
        }
        StreetBufferMain.initial(MixRunRoute.this, r.getTargetPoint(), currentDistance);
    }

    /**
     * Shows the splash at the point for currentDistance when the run starts.
     */
    @Override
    public void started() {
        PointResult r = findPoint(mTour, currentDistance);
        splash.go(r.getTargetPoint(), mode);
    }

    /**
     * In recording mode 1, stores the run history and the loader's picture URLs in the offline
     * route and registers the tour with OfflineRoutes; this needs mLoader to be set.
     */
    @Override
    public void stopped() {
        splash.stop();
        if (runningMode == 1) {
            mOfflineRoute.put(runningHistory, mLoader.getPictureUrls());
            OfflineRoutes.getInstance(context).addRoute(mTour);
        }
    }

    /**
     * Syncs nearby-user markers with one PositionRecoder update, only while a map is set. Known
     * users get their marker moved, new users with a header picture get a marker once the download
     * completes, and users whose download failed are skipped. Markers of users absent from this
     * list are then removed from the map and from both tables.
     */
    @Override
    public void positionResult(List<PositionRecoder.NearUser> users) {
        boolean test = false;
        if (mAMap != null && !test) {

            Set<String> currentUsers = new HashSet<String>();
            int total = 10;
            int cursor = 0;
            // Every listed username is recorded, so only the markers of users missing from this
            // update are removed below.
            for (final PositionRecoder.NearUser u : users) {
                currentUsers.add(u.user.getUsername());
                if (markers.size() + cursor >= total) {

                }
                if (!fail_markers.containsKey(u.user.getUsername())) {

                    Marker m = markers.get(u.user.getUsername());
                    if (m == null) {
                        if (u.headerPicture != null && u.headerPicture.length() > 0) {

                            final PositionRecoder.NearUser uu = u;
                            int pressSize = (int) (context.getResources().getDimensionPixelSize(R.dimen.headerview_small_size));
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pressSize, pressSize);
                            ImageView imageView = new ImageView(context);
                            imageView.setLayoutParams(layoutParams);
                            // The marker is added only when the download completes. Until then
                            // markers has no entry, so a later update for the same user starts
                            // another download, which adds no second marker.
                            AsyncImageDownloader.asyncBitmap(imageView, u.headerPicture, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    fail_markers.put(uu.user.getUsername(), failReason.getType().toString());
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    MarkerOptions mo = new MarkerOptions();
                                    mo.position(AMapServicesUtil.convertToLatLng(uu.user
                                            .getSrcPoint()));
                                    BitmapDescriptor bmDesc = BitmapDescriptorFactory.fromBitmap(BitmapUtils.getCroppedBitmap(loadedImage));
                                    OtzLog.d(String.valueOf(bmDesc));
                                    if (bmDesc != null) {
                                        mo.icon(bmDesc);

                                        if (mAMap != null && !markers.containsKey(uu.user.getUsername())) {
                                            Marker m = mAMap.addMarker(mo);
                                            markerMap.put(m, u.user);
                                            markers.put(u.user.getUsername(), m);

                                        }
                                    }
                                }
                            });
                            cursor++;
                        }
                    } else {
                        m.setPosition(AMapServicesUtil.convertToLatLng(u.user
                                .getSrcPoint()));
                    }
                }
            }

            // Removed keys are collected and deleted after the loop, so the map is not changed
            // while its entries are being iterated.
            List<String> removedUsers = new ArrayList<String>();
            for (Iterator<Map.Entry<String, Marker>> itv = markers.entrySet()
                    .iterator(); itv.hasNext(); ) {
                Map.Entry<String, Marker> entry = itv.next();
                if (!currentUsers.contains(entry.getKey())) {
                    if (markerMap.containsKey(entry.getValue())) {
                        markerMap.remove(entry.getValue());
                    }
                    entry.getValue().remove();
                    removedUsers.add(entry.getKey());
                }
            }
            for (String s : removedUsers) {
                markers.remove(s);
            }

            // In STREET mode the nearby users go to the street loader; otherwise the loader's
            // nearby list is cleared and the runner's marker is raised above the others.
            if (mode == Mode.STREET) {
                if (mLoader != null) {
                    mLoader.nearBy(users);
                }
            } else {
                if (mLoader != null) {
                    mLoader.clearNearBy();
                }
                if (mCurrentMarker != null) {
                    mCurrentMarker.setToTop();
                }
            }
        }
    }


    /**
     * Returns true for every marker, so AMap treats each click as handled. Only markers in
     * markerMap report a username; the runner's own marker does not.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        User u = markerMap.get(marker);
        if (u != null && userClick != null) {
            userClick.userClick(u.getUsername());
        }
        return true;
    }

    /**
     * Receives the username of a clicked nearby user.
     */
    public static interface IUserClick {
        public void userClick(String userName);
    }

    private IUserClick userClick;

    public IUserClick getUserClick() {
        return userClick;
    }

    public void setUserClick(IUserClick userClick) {
        this.userClick = userClick;
    }
}
