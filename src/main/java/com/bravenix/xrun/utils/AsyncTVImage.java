/*
 * Downloads an image off the UI thread and attaches it to a TextView through UIUtils.setDrawable,
 * along with the int pos. For headers the bitmap is wrapped as an oval RoundedDrawable; otherwise
 * it is a plain BitmapDrawable. Its bounds come from the given width and height, or from the
 * bitmap's own size when either is 0. As in the image task, tvPos is compared with the view's
 * Integer tag so that late results for a reused view are skipped.
 */
package com.bravenix.xrun.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.TextView;

import com.makeramen.RoundedDrawable;
import com.bravenix.applib.http.WebUtil;
import com.bravenix.applib.utils.OtzLog;

public class AsyncTVImage extends AsyncTask<String, Void, Bitmap> {
	private Context act;
	private String str;
	private TextView iv;
	private boolean force;
	private int pos;
	private boolean isHeader = false;
	/**
	 * Expected tag value for the view; -1 disables the reuse check.
	 */
	private int tvPos = -1;
	private int width,height;
	public static final int TOP = 0;
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 3;

	public AsyncTVImage(Context ctx, String url, TextView iv, int pos, boolean force) {
		this.act = ctx;
		this.str = url;
		this.iv = iv;
		this.force = force;
		this.pos = pos;
		isHeader = false;
		tvPos = -1;
	}

	public AsyncTVImage(Context ctx, String url, TextView iv, 
			int pos, boolean force, boolean isHeader, int tvPos, int width, int height) {
		this.act = ctx;
		this.str = url;
		this.iv = iv;
		this.force = force;
		this.pos = pos;
		this.isHeader = isHeader;
		this.tvPos = tvPos;
		this.width = width;
		this.height = height;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// The download always asks for size 0,0; the width and height fields only affect the
		// drawable bounds later.
		return WebUtil.downloadBitmapFile(act, str, force, 0, 0, false, true);
	}

	@Override
	protected void onPostExecute(final Bitmap bm) {
		Object obj = iv.getTag();
		if (obj != null && obj.getClass() == Integer.class) {
			Integer nPos = (Integer) obj;
			// Tag 7 with tvPos 2 drops the result; tvPos -1 always continues.
			if (nPos.intValue() != tvPos && tvPos != -1) {
				return;
			}
		}
		OtzLog.i(str, bm == null ? "null" : bm.toString());
		// A failed download leaves the TextView unchanged.
		if (bm != null) {
			Drawable d;
			if (isHeader) {
				d = new RoundedDrawable(bm);
				((RoundedDrawable) d).setOval(true);
			} else {
				d = new BitmapDrawable(act.getResources(), bm);
			}
			// Either dimension being 0 replaces both. For example, 80x0 becomes the drawable's
			// intrinsic size, not 80 wide.
			if (this.width==0 || this.height==0) {
				width = d.getIntrinsicWidth();
				height = d.getIntrinsicHeight();
			}
			// The bounds set the size the drawable is drawn at inside the TextView.
			d.setBounds(0, 0, this.width, this.height);
			UIUtils.setDrawable(iv, pos, d);
		}
	}
}
