/*
 * Fetches a map tile into the file cache in the background through
 * GoogleTileProvider.downloadFile, returning and showing nothing. On Honeycomb and later every
 * instance runs on one shared pool of three threads.
 */
package com.bravenix.xrun.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class GoogleTileDownloader extends AsyncTask<String, Void, Bitmap> {

	private Context mContext;
	private String mUrl;
	private static ExecutorService g_threadPool;
	
	
	/**
	 * Created on first use and shared by all instances.
	 */
	public static ExecutorService getThreadPool() {
		if (g_threadPool == null) {
			g_threadPool = Executors.newFixedThreadPool(3);
		}
		
		return g_threadPool;
	}
	
	public GoogleTileDownloader(Context context) {
		mContext = context;
	}
	
	public void download(String url) {
		mUrl = url;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ExecutorService threadPool = getThreadPool();
			this.executeOnExecutor(threadPool, "");
		} else {
			execute(url);
		}
	}
	
	/**
	 * Reads mUrl rather than its parameters, which is why download stores the URL before starting.
	 */
	@Override
	protected Bitmap doInBackground(String... params) {
		GoogleTileProvider.downloadFile(mContext, mUrl, false);
		return null;
	}
	
	@Override
	protected void onPostExecute(Bitmap bm) {
	}
}
