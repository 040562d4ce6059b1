/*
 * Serves map tiles to the map SDK as local file URLs: getTileUrl builds a tile URL, downloadFile
 * fetches it into the file cache unless it is already there, and a bundled blank image stands in
 * when no tile is available. Static helpers also turn a coordinate into Mercator tile indices and
 * list the tiles around it, wrapping indices into range.
 */
package com.bravenix.xrun.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.UrlTileProvider;
import com.bravenix.applib.http.FileCache;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class GoogleTileProvider extends UrlTileProvider {

	private Context mContext;
	private static String defaultUA = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.3 Safari/537.36";
	
	public static class Tile {
		public int x;
		public int y;
		public int zoom;
			
		@Override
		public String toString() {
			return String.format("%d:%d:%d", x, y, zoom);
		}
	}

	public GoogleTileProvider(Context context, int minZoom, int maxZoom) {
		super(minZoom, maxZoom);
		mContext = context;
	}

	/**
	 * Downloads on the calling thread; a failed download or bad file URL falls back to the blank
	 * tile, and if that URL fails too the result is null.
	 */
	@Override
	public URL getTileUrl(int x, int y, int z) {
		String url = generateUrl(x, y, z);
		
		String localUrl = downloadFile(mContext, url, false);
		if (localUrl != null) {
			try {
				return new File(localUrl).toURI().toURL();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} 

		URL blankUrl = null;
		try {
			blankUrl = new File(getTileBlankFile(mContext)).toURI().toURL();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			OtzLog.e("tile error3");
		}
		
		return blankUrl;
	}

	public static String getTileBlankFile(Context context) {
		String filename = "google_tile_blank.png";		
		String fname = FileCache.outFileByResource(context, R.drawable.tile_blank, filename);
		
		return fname;
	}

	/**
	 * Spreads requests over four hosts by zoom: z = 13 gives host 1.
	 */
	public static String generateUrl(int x, int y, int z) {
		return String
				.format("http://mt%d.google.cn/vt/lyrs=m@142&hl=zh-CN&gl=cn&x=%d&y=%d&z=%d&s=Galil",
						z % 4, x, y, z);
	}

	/**
	 * Returns the cached file name for url, or null. On a cache miss with cacheOnly false it
	 * fetches with a 5 s connect and 30 s read timeout; only a 200 reply whose bytes decode as a
	 * bitmap is stored. Any exception is logged and yields null.
	 */
	public static String downloadFile(Context context, String url,
			boolean cacheOnly) {
		try {
			// 检查缓存中是否存在真实文件
			String fname = FileCache.getInstance(context).getFromCache(context,
					url);

			if (fname == null) {
				if (cacheOnly) {
					fname = null;
				} else {
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							5000);
					HttpConnectionParams
							.setSoTimeout(httpParameters, 30 * 1000);
					DefaultHttpClient httpclient = new DefaultHttpClient(
					httpParameters);
					HttpGet request = new HttpGet(url);
					request.setHeader("User-Agent", defaultUA);
					HttpResponse response = httpclient.execute(request);
					StatusLine statusLine = response.getStatusLine();
					if (statusLine.getStatusCode() == 200) {
						byte[] buf = EntityUtils.toByteArray(response
								.getEntity());
						Bitmap tile = BitmapFactory.decodeByteArray(buf, 0, buf.length);
						if (tile != null) {
							// The decoded bitmap only proves the bytes are an image; the raw bytes
							// are what gets cached.
							tile.recycle();
							fname = FileCache.getInstance(context).addToCache(context, url, buf);							
						}
					} else {
						OtzLog.e("Google tile download failure", url);
						fname = null;
					}
				}
			}
			return fname;
		} catch (Exception e) {
			OtzLog.e("Google tile download failure2", url);
		}

		return null;
	}

	/**
	 * Maps longitude and latitude to tile indices at a zoom; only x and y are filled in. For lon
	 * 0, lat 0 at zoom 1, n is 2, so x = 1 and y = 0.5 * 2 = 1.
	 */
	public static Tile getTileByLongLat(double lon, double lat, int zoom) {
		long n = (long) Math.pow(2, zoom);

		int xtile = (int) (((lon + 180.0) / 360.0) * n);

		// Mercator projection of the latitude
		double y = -lat * Math.PI / 180.0;
		// Latitude is negated so rows count down from the north.
		y = 0.5 * Math.log((1.0 + Math.sin(y)) / (1.0 - Math.sin(y)));
		y = y * (1 / (2 * Math.PI)) + 0.5;
		int ytile = (int) (n * y);

		Tile t = new Tile();
		t.x = xtile;
		t.y = ytile;

		return t;
	}

	/**
	 * Wraps value into [0, mod) by repeated steps, so mod must be positive: mod(5, 4) is 1 and
	 * mod(-1, 4) is 3.
	 */
	public static int mod(int value, long mod) {
		while (value >= mod) {
			value = (int) (value - mod);
		}

		while (value < 0) {
			value = (int) (value + mod);
		}

		return value;
	}

	/**
	 * Returns the tiles around p's tile: any positive width or height gives a reach of 2, so 5 by
	 * 5 tiles, and a zero size gives only the centre. Indices wrap, so at zoom 1 with centre x 0
	 * the columns become 0,1,0,1,0 and the list can hold duplicates.
	 */
	public static List<Tile> getTiles(LatLng p, int width, int height, int zoom) {
		int tilesize = 256;
		long maxSize = (long) Math.pow(2, zoom);

		List<Tile> tiles = new ArrayList<Tile>();
		Tile t = getTileByLongLat(p.longitude, p.latitude, zoom);
		int aTag=0;
		if (width / tilesize + width % tilesize>0) {
			aTag=1;
		}
		int bTag=0;
		if (height / tilesize + height % tilesize > 0) {
			bTag=1;
		}
		int nwidth = 2 * aTag;
		int nheight = 2 * bTag;

		int xstart = t.x - nwidth;
		int xend = t.x + nwidth;

		int ystart = t.y - nheight;
		int yend = t.y + nheight;

		for (int x = xstart; x <= xend; x++) {
			for (int y = ystart; y <= yend; y++) {
				int nx = mod(x, maxSize);
				int ny = mod(y, maxSize);

				Tile newt = new Tile();
				newt.x = nx;
				newt.y = ny;
				newt.zoom = zoom;

				tiles.add(newt);
			}
		}

		return tiles;
	}
}
