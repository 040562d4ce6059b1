/*
 * Downloads one street-view tile for a panorama and passes the bitmap, or the failure, to an
 * ImageResult together with x, y, zoom and the caller's object so the receiver can place it. Type
 * 0 builds the tile URL from XSVImage.GOOGLE_MAP_URL; any other type uses a different tile
 * service.
 */
package com.bravenix.xrun.map;

import android.content.Context;
import android.graphics.Bitmap;

class GoogleSVTile {

	private Context mContext;
	private int mType;
	private ImageResult result;
	
	public GoogleSVTile(Context context, ImageResult r, int type) {
		result = r;
		mContext = context;
		mType = type;
	}
	
	public void get(final String panoId, final int x, final int y, final int zoom, final Object obj) {
		if (mType == 0) {
			String url = String.format("%s?output=tile&zoom=%d&x=%d&y=%d&panoid=%s", XSVImage.GOOGLE_MAP_URL, zoom, x, y, panoId);
			
			new TileDownloader(mContext).download(url, new TileResult() {

				@Override
				public void result(Bitmap bm) {
					GoogleSVTile.this.result.imageResult(x, y, zoom, obj, bm);
				}

				@Override
				public void failure() {
					GoogleSVTile.this.result.imageFailure(x, y, zoom, obj);
				}
			});
		} else {
			// Here the host number is taken from x and level is fixed at 0, so zoom is not in this
			// URL but is still reported back.
			String url = String.format("http://sv%d.map.qq.com/tile?svid=%s&x=%d&y=%d&from=web&level=0&v=2", x, panoId, x, y);
			
			new TileDownloader(mContext).download(url, new TileResult() {

				@Override
				public void result(Bitmap bm) {
					GoogleSVTile.this.result.imageResult(x, y, zoom, obj, bm);
				}

				@Override
				public void failure() {
					GoogleSVTile.this.result.imageFailure(x, y, zoom, obj);
				}
			});
		}
	}
}
