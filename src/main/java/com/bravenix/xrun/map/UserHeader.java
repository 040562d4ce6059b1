/*
 * Loads a user's avatar from a URL on a background thread, scales it and passes it through
 * getCroppedBitmap to make a small marker icon, then sets it on the given marker or hands it to a
 * result callback. go is the entry point. An empty URL uses the bundled logo at once; otherwise
 * the task downloads the image, and onPostExecute builds the icon on the main thread.
 */
package com.bravenix.xrun.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.bravenix.applib.http.FileCache;
import com.bravenix.applib.http.WebUtil;
import com.bravenix.applib.utils.BitmapUtils;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserHeader extends AsyncTask<String, Void, Bitmap> {
	public interface IHeaderResult {
		public void success(BitmapDescriptor bm);
		public void failure();
	}
	
	private String url;
	private Marker mMarker;
	private Context mContext;
	private IHeaderResult mFailure;
	
	private static LruCache<String, Bitmap> mLruCache;
	/**
	 * Shared by all instances, so at most three downloads run at once when executeOnExecutor is
	 * used.
	 */
	private static ExecutorService g_threadPool = Executors.newFixedThreadPool(3);
	
	/**
	 * Created lazily on the first call, with a capacity of one tenth of getBitmapCacheSize,
	 * measured in the units getBitmapSize returns.
	 */
	public static LruCache<String, Bitmap> getLruCache(Context context) {
		if(mLruCache == null) {
			int maxMemory = BitmapUtils.getBitmapCacheSize(context);
			OtzLog.i("max_memory", String.valueOf(maxMemory));
			mLruCache = new LruCache<String, Bitmap>(maxMemory / 10) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					int bitmapSize = BitmapUtils.getBitmapSize(bitmap);
					return bitmapSize;
				}
			};
		}
		
		return mLruCache;
	}

	/**
	 * Writes the bitmap to the file cache under a PNG name derived from the URL and returns the
	 * stored file name.
	 */
	public static String getHeaderName(Context context, String url, Bitmap bm) {
		String filename = FileCache.getFileNameByUrl(url, 32, 32);
		filename = String.format("%s.png", filename);
		
		String fname = FileCache.outFileByBitmap2(context, bm, filename);
		return fname;
	}
	
	public static void getHeader(Context context, String url, Marker marker, IHeaderResult result) {
		UserHeader u = new UserHeader(context, url, marker);
		u.setFailure(result);
		u.go();
	}
	
	public UserHeader(Context context, String url, Marker marker) {
		this.url = url;
		mContext = context;
		mMarker = marker;
	}
	
	public void setFailure(IHeaderResult failure) {
		mFailure = failure;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bm = WebUtil.downloadBitmapFile(mContext,
				url, false, 0, 0, false);
		return bm;
	}
	
    @Override
    protected void onPostExecute(Bitmap bm) {
    	// The intermediate bitmaps are recycled only after the descriptor has been built from
    	// them. The marker takes priority, so success is not called when a marker is given;
    	// failure is reported only when the download yields no bitmap.
    	if (bm != null) {
    		int size = mContext.getResources().getDimensionPixelSize(R.dimen.headerview_small_size);
			Bitmap headerBmp = BitmapUtils.createScaledCenterDropBitmap(bm, size, size);
			Bitmap header = BitmapUtils.getCroppedBitmap(headerBmp);
    		BitmapDescriptor bmDesc = BitmapDescriptorFactory.fromBitmap(header);
			header.recycle();
    		headerBmp.recycle();
    		if (mMarker != null) {
    			mMarker.setIcon(bmDesc);
    		} else if (mFailure != null) {
    			mFailure.success(bmDesc);
    		}
		}
		else {
			if (mFailure != null) {
				mFailure.failure();
			}
		}
    }
    
    public void go() {
    	// A null or empty URL skips the download and builds the icon from the bundled logo
    	// synchronously, delivering it the same way onPostExecute does.
    	if (url == null || url.length() == 0) {
    		int size = mContext.getResources().getDimensionPixelSize(R.dimen.headerview_small_size);
			Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.xrun_logo);
			Bitmap headerBmp = BitmapUtils.createScaledCenterDropBitmap(bm, size, size);
			BitmapDescriptor bmDesc = BitmapDescriptorFactory.fromBitmap(BitmapUtils.getCroppedBitmap(headerBmp));
    		if (mMarker != null) {
    			mMarker.setIcon(bmDesc);
    		} else if (mFailure != null) {
    			mFailure.success(bmDesc);
    		}
    	} else {
    		// executeOnExecutor exists only from API 11, hence the version check. The string
    		// argument goes unused, since doInBackground reads the url field.
    		if (Build.VERSION.SDK_INT >= 11) {
    			executeOnExecutor(g_threadPool, "");
    		} else {
    			execute("");
    		}
    	}
    }
}
