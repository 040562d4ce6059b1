/*
 * Fetches images over HTTP with a file cache in front, decoding them and optionally down-sampling
 * them to a requested size. Every downloadBitmapFile overload ends in the eight-argument version.
 * That version looks the URL and size up in FileCache, then either returns the cached bitmap or
 * sends a GET, made conditional with the cached Last-Modified value. A decoded 200 response can be
 * handed to BitmapSave on a shared pool, which writes it to FileCache as PNG off the caller's
 * thread. The request path blocks on network I/O.
 */
package com.bravenix.applib.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bravenix.applib.utils.BitmapUtils;
import com.bravenix.applib.utils.OtzLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WebUtil
{
	
	/**
	 * Static pool of six threads shared by every caller's cache writes; extra saves wait in its
	 * queue.
	 */
	private static ExecutorService saveExecutor = Executors.newFixedThreadPool(6);	
	
	/**
	 * The lookup is given the width and height, so the answer is for that URL and size pair.
	 */
	public static boolean isPictureInCache(Context act, String url, int requireWidth, int requireHeight)
	{
		FileCache.Value cache = FileCache.getInstance(act).getFromCache(act, url, requireWidth, requireHeight);
		if (cache != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Passes no server config, so the default User-Agent is used, and the result is cached.
	 */
	public static Bitmap downloadBitmapFile(Context act, String url, boolean force, int requireWidth, int requireHeight, boolean getCachedOnly)
	{
		return downloadBitmapFile(act, url, force, requireWidth, requireHeight, getCachedOnly, null, true);
	}
	
	/**
	 * Like the overload above, but lets the caller skip saving the download to the cache.
	 */
	public static Bitmap downloadBitmapFile(Context act, String url, boolean force, int requireWidth, int requireHeight, boolean getCachedOnly, boolean needCache)
	{
		return downloadBitmapFile(act, url, force, requireWidth, requireHeight, getCachedOnly, null, needCache);
	}	

	
	/**
	 * 
	 * @param requireWidth 期望得到的图片宽度，如果未指定，传0即可
	 * @param requireHeight 期望得到的图片高度，如果未指定，传0即可
	 */
	public static Bitmap downloadBitmapFile(Context act, String url, boolean force, int requireWidth, int requireHeight, boolean getCachedOnly, AbstractServerConfig config) {
		return downloadBitmapFile(act, url, force, requireWidth, requireHeight, getCachedOnly, config, true);
	}
	
	/**
	 * 
	 * @param requireWidth 期望得到的图片宽度，如果未指定，传0即可
	 * @param requireHeight 期望得到的图片高度，如果未指定，传0即可
	 */
	public static Bitmap downloadBitmapFile(Context act, String url, boolean force, int requireWidth, int requireHeight, boolean getCachedOnly, AbstractServerConfig config, boolean needCache)
	{
		// getCachedOnly never touches the network and gives null on a miss; otherwise a request is
		// made on a miss or when force is set, and a hit without force returns the cached bitmap.
		// Any exception yields null.
		Bitmap res = null;
		try {
			// An empty value means no If-Modified-Since header is added.
			String lastModifiedValue = "";
			FileCache.Value cache = FileCache.getInstance(act).getFromCache(act,
					url, requireWidth, requireHeight);
			if (cache != null) {
				lastModifiedValue = cache.getLastModified();
			}

			if (getCachedOnly) {
				if (cache != null) {
					res = cache.getBitmap();
				}
			} else {
				// With force set on a cache hit, If-Modified-Since is still sent, so the server
				// may answer 304.
				if (force || cache == null) {
				
					HttpParams parameters = new BasicHttpParams();
				    // Five seconds to connect and thirty between reads; a timeout throws and the
				    // method returns null.
				    HttpConnectionParams.setConnectionTimeout(parameters, 5000);
				    HttpConnectionParams.setSoTimeout(parameters, 30000);
				    
					DefaultHttpClient client = new DefaultHttpClient(parameters);
					HttpGet get = new HttpGet(url);
					if (lastModifiedValue.length() > 0) {
						get.addHeader("If-Modified-Since", lastModifiedValue);
					}
					
					String useragent = defaultUA;
					// The config's imageUserAgent replaces the default only when it is non-null
					// and non-empty.
					if (config != null && config.getStringKey("imageUserAgent") != null && config.getStringKey("imageUserAgent").length() != 0) {
						useragent = config.getStringKey("imageUserAgent");
					}
					get.setHeader("User-Agent",useragent);
					
					HttpResponse response = client.execute(get);
					StatusLine status = response.getStatusLine();
					// A 304 means the cached copy is still current, so it is returned without
					// downloading.
					if (status.getStatusCode() == 304) {
						res = cache.getBitmap();
					} else if (status.getStatusCode() == 200) {
						// The first Last-Modified header becomes the value saved with the entry;
						// with none, the earlier value or the empty string is kept.
						Header[] modifiedHeaders = response.getHeaders("Last-Modified");
						if (modifiedHeaders.length > 0) {
							lastModifiedValue = modifiedHeaders[0].getValue();
						}
						byte[] bitmapData = EntityUtils.toByteArray(response.getEntity());
						
						// Both sizes must be non-zero: a bounds-only pass reads the dimensions,
						// then a sample size from FileCache.calculateInSampleSize cuts decode
						// memory for large images. Otherwise the full image is decoded.
						if (requireWidth != 0 && requireHeight != 0) {
							BitmapFactory.Options pre_options = new BitmapFactory.Options();
							pre_options.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, pre_options);						
						
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = false;
							options.inSampleSize = FileCache.calculateInSampleSize(pre_options, requireWidth, requireHeight);
							res = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
						}
						else
						{
							res = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
						}
						
						// decodeByteArray gives null for undecodable data, and then nothing is
						// processed or cached.
						if (res != null) {
							System.currentTimeMillis();

							// The decoded bitmap goes through BitmapUtils.createCenterDropBitmap
							// with the requested size, and its result is what is returned and
							// cached.
							if (requireWidth != 0 && requireHeight != 0)
							{
								if (requireWidth > 100 && requireHeight > 100) {
									res = BitmapUtils.createCenterDropBitmap(res, requireWidth, requireHeight);
								}
								else
								{
									res = BitmapUtils.createCenterDropBitmap(res,
											requireWidth, requireHeight);
								}

							}
							
							// The save runs asynchronously, so an isPictureInCache call right
							// after this returns may still report false.
							if (needCache) {
								saveExecutor.submit(new BitmapSave(res, act, url, lastModifiedValue, requireWidth, requireHeight));
							}
						}
					} else {
						// Other status codes are logged with the URL, and null is returned.
						OtzLog.e("downloadBitmapFile", url);
					}
				} else {
					res = cache.getBitmap();
				}
			}
		} catch (Exception ex) {
			// Each stack frame is logged separately. A failure returns null, the same as a miss.
			StackTraceElement[] elements = ex.getStackTrace();
			for (int i = 0; i < elements.length; i++)
			{
				Log.e("downloadBitmapFile", elements[i].toString());
			}
			Log.e("downloadBitmapFile", ex.toString());
			res = null;
		}
		return res;
	}
	
	/**
	 * Sent as User-Agent when the config supplies no imageUserAgent.
	 */
	private static String defaultUA = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36"
			+ " (KHTML, like Gecko) Chrome/37.0.2062.3 Safari/537.36";
	
	/**
	 * Encodes the bitmap as PNG, where the quality argument has no effect, and stores the bytes
	 * with their Last-Modified value and size.
	 */
	public static class BitmapSave implements Runnable {
		private Bitmap img;
		private Context act;
		private String url, lastModified;
		private int width, height;
		public BitmapSave(Bitmap img, Context act, String url, String lastModified, int width, int height) {
			this.img = img;
			this.act = act;
			this.url = url;
			this.lastModified = lastModified;
			this.width = width;
			this.height = height;
		}
		
		public void run()
		{
			// add to file cache
			try {
				ByteArrayOutputStream ous = new ByteArrayOutputStream();
				img.compress(Bitmap.CompressFormat.PNG, 100, ous);
				byte[] bytes = ous.toByteArray();
				FileCache.getInstance(act).addToCache(act, url, lastModified, width, height, bytes);
				ous.close();
			} catch (IOException e) {
			}
			// Called after every save attempt, including one whose encoding threw.
			FileCache.getInstance(act).removeFromCache();
		}
	}
}
