/*
 * Receives a tile bitmap or its failure, with coordinates and token.
 */
package com.bravenix.xrun.map;

import android.graphics.Bitmap;

interface ImageResult {
	void imageResult(int x, int y, int zoom, Object obj, Bitmap bm);
	void imageFailure(int x, int y, int zoom, Object obj);
}
