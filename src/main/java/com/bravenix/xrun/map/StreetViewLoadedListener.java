/*
 * Callback handed the bitmap once a street view finishes loading.
 */
package com.bravenix.xrun.map;

import android.graphics.Bitmap;

public interface StreetViewLoadedListener {
	public void streetViewFinish(Bitmap map);

}
