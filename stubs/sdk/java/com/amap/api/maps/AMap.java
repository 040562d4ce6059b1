// Stand-in for the AMap SDK: the map controller (no real AMap code). It keeps what it is given
// and calls the listeners; the projection is plain Web Mercator over the MapView's size.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);
    }

    private static final float MIN_ZOOM = 3, MAX_ZOOM = 19;
    // The camera target of the map moved last; a new map starts there.
    private static volatile LatLng lastTarget = new LatLng(39.90923, 116.397428);

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    /**
     * Unlike AMap, a new map opens where the last moved map's camera was, not at a fixed default.
     */
    CameraPosition camera = new CameraPosition(lastTarget, 10);

    private OnMapClickListener clickListener;
    private OnCameraChangeListener cameraListener;
    private OnMapLoadedListener loadedListener;
    private OnMarkerDragListener dragListener;
    private OnMarkerClickListener markerClickListener;

    // touch state
    private float downX, downY, lastX, lastY;
    private Marker touched;
    private boolean moved;

    AMap(MapView view) {
        this.view = view;
    }

    void post(Runnable r) {
        handler.post(r);
    }

    void loaded() {
        if (loadedListener != null) {
            loadedListener.onMapLoaded();
        }
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, markers);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, polylines);
        polylines.add(p);
        return p;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay t = new TileOverlay(options, tileOverlays);
        tileOverlays.add(t);
        return t;
    }

    /**
     * Removes every marker, polyline and tile overlay.
     */
    public void clear() {
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The camera changes at once; the camera listener hears of it on the main looper.
     */
    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            double x0 = wx(b.southwest.longitude), x1 = wx(b.northeast.longitude);
            double y0 = wy(b.northeast.latitude), y1 = wy(b.southwest.latitude);
            target = new LatLng(lat((y0 + y1) / 2), lng((x0 + x1) / 2));
            int w = view.getWidth() - 2 * update.padding, h = view.getHeight() - 2 * update.padding;
            // Before layout the view has no size to fit into, so the zoom is kept.
            if (w > 0 && h > 0) {
                double scale = Math.min(w / Math.max(x1 - x0, 1e-12), h / Math.max(y1 - y0, 1e-12));
                zoom = (float) (Math.log(scale / 256) / Math.log(2));
            }
        }
        setCamera(new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom))));
        final CameraPosition pos = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener != null) {
                    cameraListener.onCameraChange(pos);
                    cameraListener.onCameraChangeFinish(pos);
                }
            }
        });
    }

    private void setCamera(CameraPosition c) {
        camera = c;
        lastTarget = c.target;
    }

    /**
     * Hands a bitmap of the map view to the listener on the main looper.
     */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The bitmap holds only what this plain View draws, with no map tiles, markers or
                // lines, unlike AMap's rendered screenshot.
                Bitmap b = Bitmap.createBitmap(Math.max(1, view.getWidth()),
                        Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(b));
                listener.onMapScreenShot(b);
            }
        });
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        loadedListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        dragListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * A tap clicks the marker under it, or else the map. Moving a draggable marker drags it,
     * moving elsewhere pans the camera.
     */
    boolean touch(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        float slop = 8 * view.getResources().getDisplayMetrics().density;
        // Only one pointer is followed: pinch zoom, double-tap zoom and fling, which AMap
        // supports, do nothing here.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                touched = markerAt(x, y, 3 * slop);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(x - downX, y - downY) < slop) {
                    break;
                }
                // A draggable marker starts dragging as soon as the finger passes the slop; AMap
                // starts a marker drag only after a long press.
                boolean drag = touched != null && touched.isDraggable();
                if (!moved && drag && dragListener != null) {
                    dragListener.onMarkerDragStart(touched);
                }
                moved = true;
                if (drag) {
                    touched.setPosition(fromScreen(x, y));
                    if (dragListener != null) {
                        dragListener.onMarkerDrag(touched);
                    }
                } else {
                    setCamera(new CameraPosition(fromScreen(view.getWidth() / 2f - (x - lastX),
                            view.getHeight() / 2f - (y - lastY)), camera.zoom));
                    if (cameraListener != null) {
                        cameraListener.onCameraChange(camera);
                    }
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    if (touched != null && touched.isDraggable()) {
                        if (dragListener != null) {
                            dragListener.onMarkerDragEnd(touched);
                        }
                    } else if (cameraListener != null) {
                        cameraListener.onCameraChangeFinish(camera);
                    }
                } else if (touched != null) {
                    if (markerClickListener != null) {
                        markerClickListener.onMarkerClick(touched);
                    }
                } else if (clickListener != null) {
                    clickListener.onMapClick(fromScreen(x, y));
                }
                touched = null;
                break;
            default:
                break;
        }
        return true;
    }

    // The topmost marker whose point (icons stand above it) is within reach of the touch.
    private Marker markerAt(float x, float y, float reach) {
        // Hits are judged by a fixed reach around the marker's point; the icon's size and the
        // anchor from setAnchor are not used, while AMap hit-tests the drawn icon.
        double scale = 256 * Math.pow(2, camera.zoom);
        for (int i = markers.size() - 1; i >= 0; i--) {
            LatLng p = markers.get(i).getPosition();
            double px = view.getWidth() / 2.0 + (wx(p.longitude) - wx(camera.target.longitude)) * scale;
            double py = view.getHeight() / 2.0 + (wy(p.latitude) - wy(camera.target.latitude)) * scale;
            if (Math.abs(px - x) < reach && y > py - 2 * reach && y < py + reach / 2) {
                return markers.get(i);
            }
        }
        return null;
    }

    private LatLng fromScreen(float x, float y) {
        double scale = 256 * Math.pow(2, camera.zoom);
        return new LatLng(lat(wy(camera.target.latitude) + (y - view.getHeight() / 2.0) / scale),
                lng(wx(camera.target.longitude) + (x - view.getWidth() / 2.0) / scale));
    }

    // Web Mercator world coordinates in 0..1, y growing southwards.
    private static double wx(double lng) {
        return (lng + 180) / 360;
    }

    private static double wy(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double lng(double x) {
        return x * 360 - 180;
    }

    private static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
