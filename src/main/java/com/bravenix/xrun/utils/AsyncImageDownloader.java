/*
 * Loads remote images into ImageViews in two ways. The static helpers pass the URL to the
 * Universal Image Loader singleton, with options per use: placeholder drawables, memory and disk
 * caching, scaling and rounded corners. An instance is instead run as an AsyncTask: doInBackground
 * fetches the bitmap through WebUtil using the width and height fields, and onPostExecute sets it
 * on the view on the UI thread. An instance needs setWidth/setHeight before execute, and
 * onPostExecute compares pos with the view's Integer tag to drop results for a view that now shows
 * another row.
 */
package com.bravenix.xrun.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bravenix.applib.http.WebUtil;
import com.bravenix.xrun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class AsyncImageDownloader extends AsyncTask<String, Void, Bitmap> {
	private Context act;
	private String url;
	private ImageView iv;
	/**
	 * Passed unchanged to WebUtil.downloadBitmapFile.
	 */
	private boolean force;
	/**
	 * Row position that the view's tag must still equal when the download finishes; -1 turns the
	 * check off.
	 */
	private int pos;
	private int width = 0;
	private int height = 0;
	
	/**
	 * The size comes from the view's current layout, and Android reports 0 for both before the
	 * view has been measured.
	 */
	public static void async(Context ctx, String url, ImageView iv, boolean force, int pos) {
		async(ctx, url, iv, force, pos, iv.getWidth(), iv.getHeight());
	}
	public static void async(Context ctx, String url, ImageView iv, boolean force, int pos, int width, int height) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Shows item_pic_load while loading, for an empty URI and on failure, and keeps the result
		// in the memory and disk caches.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.item_pic_load)
			.showImageForEmptyUri(R.drawable.item_pic_load)
			.showImageOnFail(R.drawable.item_pic_load)
			.cacheOnDisc()
			.cacheInMemory()
			.build();
			
			imageLoader.displayImage(url, iv, options);
	}

	/**
	 * EXACTLY_STRETCHED scales the decoded image to the target view's size, enlarging it when it
	 * is smaller.
	 */
	public static void asyncMap(String url, ImageView iv) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.item_pic_load)
				.showImageForEmptyUri(R.drawable.item_pic_load)
				.showImageOnFail(R.drawable.item_pic_load)
				.cacheOnDisc()
				.cacheInMemory()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();

		imageLoader.displayImage(url, iv, options);
	}

	/**
	 * Same as the two-argument form, plus corners rounded with radius vroundcorner, in pixels.
	 */
	public static void asyncMap(String url, ImageView iv, int vroundcorner) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.item_pic_load)
				.showImageForEmptyUri(R.drawable.item_pic_load)
				.showImageOnFail(R.drawable.item_pic_load)
				.cacheOnDisc()
				.cacheInMemory()
				.displayer(new RoundedBitmapDisplayer(vroundcorner))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();

		imageLoader.displayImage(url, iv, options);
	}

	/**
	 * Avatar variant that uses default_user_header as every placeholder, with corners rounded by
	 * 50 pixels.
	 */
	public static void asyncHeader(String url, ImageView iv) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_user_header)
				.showImageForEmptyUri(R.drawable.default_user_header)
				.showImageOnFail(R.drawable.default_user_header)
				.cacheOnDisc()
				.cacheInMemory()
				.displayer(new RoundedBitmapDisplayer(50))
				.build();

		imageLoader.displayImage(url, iv, options);
	}

	/**
	 * RGB_565 takes 2 bytes per pixel instead of the 4 of ARGB_8888 and has no alpha. No stub
	 * image is set, so nothing placeholder-like shows while loading. The listener gets the
	 * loader's callbacks.
	 */
	public static void asyncBitmap(ImageView iv, String url,
			SimpleImageLoadingListener adapter) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageForEmptyUri(R.drawable.xrun_logo)
				.showImageOnFail(R.drawable.xrun_logo)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheOnDisc()
				.cacheInMemory()
				.displayer(new RoundedBitmapDisplayer(50))
				.build();

		imageLoader.displayImage(url, iv, options, adapter);
	}

	public AsyncImageDownloader(Context ctx, String url, ImageView iv, boolean force) {
		this.act = ctx;
		this.url = url;
		this.iv = iv;
		this.force = force;
		// -1 makes onPostExecute apply the result whatever the view's tag is.
		pos = -1;
	}
	
	public AsyncImageDownloader(Context ctx, String url, ImageView iv, boolean force, int pos) {
		this.act = ctx;
		this.url = url;
		this.iv = iv;
		this.force = force;
		this.pos = pos;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		// width and height are read here on the worker thread and are 0 unless the setters ran
		// before execute.
		return WebUtil.downloadBitmapFile(act, url, force, width, height, false, true);
	}
	@Override
	protected void onPostExecute(final Bitmap bm) {
		// Skip if the view has since been reused for another position
		Object obj = iv.getTag();
		if (obj!=null && obj.getClass()==Integer.class) {
			Integer nPos = (Integer)obj;
			// Tag 5 with pos 3 returns early; tag 5 with pos -1 continues to the view.
			if (nPos.intValue()!=pos && pos!=-1) {
				return;
			}
		}
		// CENTER_CROP fills the whole view and trims the overflow. A null bitmap clears the image.
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setImageBitmap(bm);
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}

}
