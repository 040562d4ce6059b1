/*
 * Cuts a bitmap into four trapezoids that frame an inner rectangle, plus the rectangle itself, and
 * can paint pieces back onto a new canvas. onCreate uses the app logo with an inner rectangle
 * inset a quarter on each side. It keeps the corners in rectP and the pieces in bitmaps, in the
 * order merge reads them. splitBitmap builds each outer piece with getBitmap, which wipes
 * everything but one trapezoid and then crops. merge paints the left and top pieces back through
 * their triangle paths.
 */
package com.bravenix.xrun.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.map.XSVImage;

import java.util.ArrayList;
import java.util.List;

public class TestStreetViewActivity extends BaseSLActivity implements
		View.OnClickListener {

	/**
	 * Pieces from splitBitmap in the order top, bottom, left, right, center.
	 */
	private List<Bitmap> bitmaps;
	/**
	 * Corners in the order lt, rt, lb, rb, which is the index order merge reads.
	 */
	private List<Point> rectP = new ArrayList<Point>();
	private int width, height;
	private ImageView im, im2;
	private XSVImage image;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_street_view);

		ActionBarController.BarConfig config = ActionBarController.BarConfig
				.generate(this.getString(R.string.setting_about), null);

		
		ActionBarController bar = new ActionBarController(
				this.getApplicationContext(), getSupportActionBar(), config);
		bar.setBackListener(mBackLsn);

		im = (ImageView) findViewById(R.id.test_imageStreet);

		new LatLng(45.484231, 9.180276);
		new LatLng(37.98899, 23.716613);
		im.setImageResource(R.drawable.xrun_logo);
		Bitmap bm = BitmapFactory.decodeResource(getResources(),
				R.drawable.xrun_logo);
		OtzLog.i(
				"size",
				String.format("%d:%d", bm.getWidth(), bm.getHeight()));
		// Insets the rectangle by a quarter on each side: a 200×100 logo gives corners (50,25),
		// (150,25), (50,75) and (150,75).
		int x = bm.getWidth() / 4;
		int x2 = bm.getWidth() - x;
		int y = (bm.getHeight()) / 4;
		int y2 = (bm.getHeight()) - y;

		Point lt = new Point(x, y);
		Point rt = new Point(x2, y);
		Point lb = new Point(x, y2);
		Point rb = new Point(x2, y2);
		rectP.add(lt);
		rectP.add(rt);
		rectP.add(lb);
		rectP.add(rb);

		width = bm.getWidth();
		height = bm.getHeight();
		bitmaps = splitBitmap(bm, lt, rt, lb, rb);
		// The source is recycled once split, so only the pieces in bitmaps may be drawn
		// afterwards.
		bm.recycle();
	}

	/**
	 * Copies bm onto a transparent ARGB canvas and then clears the area under p with CLEAR mode.
	 * The result is the crop at (x, y) of size width × height, with cleared pixels left
	 * transparent.
	 */
	public static Bitmap getBitmap(Bitmap bm, Path p, int x, int y, int width,
			int height) {
		Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawBitmap(bm, 0, 0, null);
		canvas.drawPath(p, paint);
		Bitmap out = Bitmap.createBitmap(output, x, y, width, height);
		output.recycle();
		return out;
	}

	public static List<Bitmap> splitBitmap(Bitmap bm, Point lt, Point rt,
			Point lb, Point rb) {

		// 得到切割后的矩形的边长
		if ((rt.x - lt.x) == (rb.x - lb.x)
				&& (lt.y - lb.y) == (rt.y - rb.y)) {
			List<Bitmap> bitmaps = new ArrayList<Bitmap>();
			int width = rt.x - lt.x;
			int height = lb.y - lt.y;
			int totalwidth = bm.getWidth();
			int totalheight = bm.getHeight();
			int leftwidth = lt.x;// 左边宽度
			int topheight = lt.y;// 顶部高度
			int rightwidth = totalwidth - rb.x;// 右部宽度
			int bottomheight = totalheight - rb.y;// 底部高度

			// Each path covers the whole image except one trapezoid between an image edge and the
			// inner rectangle. Clearing the path therefore leaves only that trapezoid.
			Path path = new Path();
			path.moveTo(0, 0);
			path.lineTo(lt.x, lt.y);
			path.lineTo(lb.x, lb.y);
			path.lineTo(0, totalheight);
			path.lineTo(totalwidth, totalheight);
			path.lineTo(totalwidth, 0);
			path.close();
			// With the 200×100 example, left is 50×100 at x 0, top is 200×25, right is 50×100 from
			// x 150, and bottom is 200×25 from y 75.
			Bitmap left = getBitmap(bm, path, 0, 0, leftwidth, totalheight);

			path = new Path();
			path.moveTo(0, 0);
			path.lineTo(lt.x, lt.y);
			path.lineTo(rt.x, rt.y);
			path.lineTo(totalwidth, 0);
			path.lineTo(totalwidth, totalheight);
			path.lineTo(0, totalheight);
			path.close();
			Bitmap top = getBitmap(bm, path, 0, 0, totalwidth, topheight);

			path = new Path();
			path.moveTo(totalwidth, 0);
			path.lineTo(rt.x, rt.y);
			path.lineTo(rb.x, rb.y);
			path.lineTo(totalwidth, totalheight);
			path.lineTo(0, totalheight);
			path.lineTo(0, 0);
			path.close();
			Bitmap right = getBitmap(bm, path, rb.x, 0, rightwidth, totalheight);

			path = new Path();
			path.moveTo(totalwidth, totalheight);
			path.lineTo(rb.x, rb.y);
			path.lineTo(lb.x, lb.y);
			path.lineTo(0, totalheight);
			path.lineTo(0, 0);
			path.lineTo(totalwidth, 0);
			path.close();
			Bitmap bottom = getBitmap(bm, path, 0, rb.y, totalwidth,
					bottomheight);

			// The center needs no mask; it is a plain 100×50 crop in the example.
			Bitmap center = Bitmap.createBitmap(bm, lt.x, lt.y, width, height);

			bitmaps.add(top);
			bitmaps.add(bottom);
			bitmaps.add(left);
			bitmaps.add(right);
			bitmaps.add(center);

			return bitmaps;
		} else {
			return null;
		}
	}

	public static Bitmap merge(List<Bitmap> bitmaps, List<Point> rect,
			int width, int height) {
		// These indices match the order splitBitmap adds pieces, and the rect indices match the
		// corner order of rectP.
		Bitmap left = bitmaps.get(2), right = bitmaps.get(3), top = bitmaps
				.get(0), bottom = bitmaps.get(1), center = bitmaps.get(4);
		Point lt = rect.get(0), rt = rect.get(1), lb = rect.get(2), rb = rect
				.get(3);
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint();
		// The same rectangle is used as source and destination, so the piece is drawn unscaled at
		// the top-left of the output.
		Rect r = new Rect(0, 0, left.getWidth(), left.getHeight());
		paint.setAntiAlias(true);
		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(lt.x , lt.y );
		path.lineTo(lb.x , lb.y );
		path.lineTo(0 , left.getHeight());
		path.close();
		// The paint has no transfer mode yet, so the path is drawn as a normal fill.
		canvas.drawPath(path, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(left, r, r, null);

		Rect r1 = new Rect(0, 0, top.getWidth(), top.getHeight());
		path = new Path();
		path.moveTo(0, 0);
		path.lineTo(lt.x , lt.y );
		path.lineTo(rt.x , rt.y );
		path.lineTo(top.getWidth() , 0);
		path.close();
		// The mode is reset so the top triangle path is drawn as a normal fill too.
		paint.setXfermode(null);
		canvas.drawPath(path, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(top, r1, r1, null);

		return bm;
	}

	@Override
	public void onClick(View view) {

	}
}
