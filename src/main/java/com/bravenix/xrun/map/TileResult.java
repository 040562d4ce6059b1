/*
 * Callback for a tile download: bitmap on success, failure() when none arrived.
 */
package com.bravenix.xrun.map;

import android.graphics.Bitmap;

interface TileResult {
	public void result(Bitmap bm);
	public void failure();
}
