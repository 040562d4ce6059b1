// Stand-in for the AMap SDK: the map view, a plain View without a renderer (no real AMap code).
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/**
 * Nothing is drawn: markers, polylines and tile overlays are only kept in lists, whereas AMap's
 * MapView renders tiles and overlays.
 */
public class MapView extends View {
    private final AMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * Restores the camera saved by onSaveInstanceState, then reports the map as loaded.
     */
    public void onCreate(Bundle state) {
        if (state != null && state.containsKey("amap_zoom")) {
            map.camera = new CameraPosition(new LatLng(state.getDouble("amap_lat"),
                    state.getDouble("amap_lng")), state.getFloat("amap_zoom"));
        }
        map.post(new Runnable() {
            @Override
            public void run() {
                map.loaded();
            }
        });
    }

    public void onResume() {
        // Nothing to resume: there is no renderer.
    }

    public void onPause() {
        // Nothing to pause: there is no renderer.
    }

    public void onSaveInstanceState(Bundle out) {
        out.putDouble("amap_lat", map.camera.target.latitude);
        out.putDouble("amap_lng", map.camera.target.longitude);
        out.putFloat("amap_zoom", map.camera.zoom);
    }

    public void onDestroy() {
        map.destroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return map.touch(e);
    }
}
