/*
 * Callback, with no arguments, for a click on a map.
 */
package com.bravenix.xrun.map;

public interface MapClickListener {
    public void onMapClick();
}
