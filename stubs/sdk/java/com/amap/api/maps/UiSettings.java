// Stand-in for the AMap SDK: map UI switches (no real AMap code; there are no controls to show).
package com.amap.api.maps;

public class UiSettings {
    private boolean zoomControlsEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        // Only stored; AMap shows or hides its zoom buttons.
        zoomControlsEnabled = enabled;
    }
}
