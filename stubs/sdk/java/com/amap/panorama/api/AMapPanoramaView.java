// Stand-in for the AMap SDK: the street panorama view, a plain View that keeps where it looks;
// there are no panorama images (no real AMap code).
package com.amap.panorama.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AMapPanoramaView extends View {
    private LatLng position;
    private int zoom;

    public AMapPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initData(LatLng position, int zoom) {
        this.position = position;
        this.zoom = zoom;
    }

    public void animateToLatlng(LatLng position, int zoom) {
        this.position = position;
        this.zoom = zoom;
    }

    public void onResume() {
        // Nothing to resume: there is no renderer.
    }

    public void onPause() {
        // Nothing to pause: there is no renderer.
    }

    public void onStop() {
        // Nothing to stop: there is no renderer.
    }

    public void onDestroy() {
        // Nothing to release: there is no renderer.
    }
}
