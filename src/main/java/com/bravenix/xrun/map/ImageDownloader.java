/*
 * Fetches a street-view still image for a position in the background. Built with a Context it only
 * reports through IExist whether an image came back; built with an ImageView it shows the image,
 * or a default drawable on failure. Whether mContext is null tells the two modes apart in
 * doInBackground and onPostExecute.
 */
package com.bravenix.xrun.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.http.WebUtil;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ImageDownloader extends  AsyncTask<LatLng, Void, Bitmap>{

	private int mWidth;
	private int mHeight;
	private IExist mExist;
	private ImageView mStreetView;
	private Context mContext;
	private double mHeading;
	private String mUrl = null;
	private ScaleAnimation animation;
	private StreetViewLoadedListener sVLListener;
	private Long tag;
	private View mLoaderView;
	private int runningMode;
	
	public interface IExist {
		public void exist(boolean ok);
	}
	
	/**
	 * 检查街景是否存在
	 */
	public static void isExist(Context context, LatLng v, IExist exist) {
		new ImageDownloader(context, exist).exist(v);
	}
	
	
	/**
	 * Existence checks use a fixed 240x160 image and heading 0.
	 */
	public ImageDownloader(Context context, IExist exist) {
		mContext = context;
		mExist = exist;
		mWidth = 240;
		mHeight = 160;
	}

	
	/**
	 * Caps the size at 960x640 keeping the aspect ratio: 1920x1080 is wider than 3:2, so it
	 * becomes 960x540; 800x1000 is taller, so it becomes 512x640.
	 */
	public ImageDownloader(ImageView streetView, int width, int height, double heading,
			ScaleAnimation animation, long tag, StreetViewLoadedListener sVLListener) {
		mStreetView = streetView;
		this.tag=tag;

		int MAX_WIDTH = 960;
		int MAX_HEIGHT = 640;
		
		double rate = width * 1.0 / height;
		double normalRate = MAX_WIDTH * 1.0 / MAX_HEIGHT;
		if (width <= MAX_WIDTH && height <= MAX_HEIGHT) {
			mWidth = width;
			mHeight = height;
		} else if (rate > normalRate) {
			mWidth = Math.min(width, MAX_WIDTH);
			mHeight = (int) (mWidth / rate);
		} else if (rate < normalRate) {
			mHeight = Math.min(height, MAX_HEIGHT);
			mWidth = (int) (mHeight * rate);
		} else {
			mWidth = MAX_WIDTH;
			mHeight = MAX_HEIGHT;
		}
		
		mHeading = heading;
		this.animation = animation;
		this.sVLListener = sVLListener;
	}
	
	public ImageDownloader(ImageView streetView, String url) {
		mStreetView = streetView;
		mUrl = url;
	}

	@Override
	protected Bitmap doInBackground(LatLng... params) {
		// Ignores its LatLng argument and downloads mUrl, which go, exist or the URL constructor
		// sets first; only runningMode 1 turns on the last flag.
		if(mContext!=null)
			return WebUtil.downloadBitmapFile(this.mContext, mUrl, false, 0, 0, false, false); 
		else
			return WebUtil.downloadBitmapFile(this.mStreetView.getContext(), mUrl, false, 0, 0, false, runningMode==1);
	}

	@Override
	protected void onPostExecute(Bitmap bm) {
		OtzLog.i("imageloader onPostExecute");
		if (mContext != null) {
			mExist.exist(bm != null);
		} else {
			//移除loading
			if(mLoaderView != null)
				mLoaderView.setVisibility(View.GONE);
			
			// The view's Long tag names its latest request; a result from an older task is dropped
			// so it cannot overwrite a newer image, though the loader is already hidden.
			if (mStreetView.getTag() != null) {
				Long t = (Long) mStreetView.getTag();
				if (t.longValue() != tag.longValue()) {  
					return;
				}
			}
			
			if (bm != null && animation!=null) {
				mStreetView.startAnimation(animation);
			}
			
			if (bm != null) {
				mStreetView.setImageBitmap(bm);
				if (sVLListener != null) {
					sVLListener.streetViewFinish(bm);
				}
			} else {
				mStreetView.setImageResource(R.drawable.sv_default);
			}
		}
	}

	/**
	 * AsyncTask allows one execute call per instance, so each request needs a new ImageDownloader.
	 */
	public String go(LatLng v,int runningMode) {
		this.runningMode=runningMode;
		mUrl = generateUrl(v);
		execute(v);
		
		
		
		return mUrl;
	}
	public void exist(LatLng p) {
		mUrl = generateUrl(p);
		execute(p);
	}
	public String go(LatLng v, View loaderView,int runningMode) {
		this.runningMode=runningMode;
		mLoaderView = loaderView;
		mUrl = generateUrl(v);
		execute(v);
		return mUrl;
	}
	/**
	 * Values are URL-encoded and Locale.US keeps a dot in the location; HashMap order sets the
	 * parameter order, and a trailing & is left on.
	 */
	private String generateUrl(LatLng v) {
		String url = "http://apis.map.qq.com/ws/streetview/v1/image";
		Map<String, String> pms = new HashMap<String, String>();
		pms.put("size", String.format("%dx%d", mWidth, mHeight));
		pms.put("key", "YOUR_QQ_WS_KEY");
		pms.put("location", String.format(Locale.US, "%f,%f", v.latitude, v.longitude));
		pms.put("heading", String.valueOf(mHeading));
		
		
		String query = "?";
		for (Map.Entry<String, String> e : pms.entrySet()) {
			try {
				query += e.getKey() + "=" + URLEncoder.encode(e.getValue(), "UTF-8") + "&";
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		
		url += query;
		
		return url;
	}
}
