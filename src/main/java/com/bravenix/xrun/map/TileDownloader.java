/*
 * Downloads one bitmap in the background with WebUtil and reports it on the UI thread: a non-null
 * bitmap goes to result(), null to failure(). On API 11 and up tasks share a fixed pool of six
 * threads so several tiles load in parallel.
 */
package com.bravenix.xrun.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import com.bravenix.applib.http.WebUtil;
import com.bravenix.applib.utils.OtzLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TileDownloader extends AsyncTask<String, Void, Bitmap> {
	
	
	private static ExecutorService g_threadPool;
	
	/**
	 * Created on the first call and kept in a static field for all later tasks.
	 */
	public static ExecutorService getThreadPool() {
		 if (g_threadPool == null) {
			 g_threadPool = Executors.newFixedThreadPool(6);
		 }
		return g_threadPool;
	}
	private Context mContext;

	private String mUrl;
	private TileResult result;
	public TileDownloader(Context context) {
		mContext = context;

	}
	
	/**
	 * An AsyncTask runs only once, so each download needs a new instance; r must be non-null.
	 */
	public void download(String url, TileResult r) {
		mUrl = url;
		result = r;
		if (Build.VERSION.SDK_INT >= 11) {
			ExecutorService threadPool = getThreadPool();
			executeOnExecutor(threadPool, new String[]{""});
		} else {
			this.execute(new String[]{url});
		}
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		// The URL comes from mUrl; the task parameters are not read.
		OtzLog.d("Tile downloader", mUrl);
		Bitmap bm = WebUtil.downloadBitmapFile(mContext, mUrl, false, 0,0, false, false);
		return bm;
	}
	
    @Override
    protected void onPostExecute(Bitmap bm) {
    	if (bm != null) {
    		result.result(bm);
    	} else {
    		result.failure();
    	}
    	
    }
}
