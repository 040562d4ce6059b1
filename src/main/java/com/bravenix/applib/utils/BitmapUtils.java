/*
 * Static helpers that crop, scale, mask and split Android bitmaps, and size a bitmap memory cache.
 * The cropping and scaling helpers consume their input: whenever they produce a different bitmap
 * they recycle the source, so callers must keep only the returned bitmap. getCroppedBitmap,
 * getBitmap and splitBitmap leave their source intact. splitBitmap builds one clipping path per
 * border strip and passes each to getBitmap, which clears that path on a transparent copy and
 * crops the strip out.
 */
package com.bravenix.applib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Rect of a source bitmap that this method crops away; when a crop happens the source is recycled
 * and must not be used afterwards. Example: a 400x100 source with width=200, height=100 gives
 * 400*100 > 200*100, so x offset = (400 - 100*200/100)/2 = 100 and the crop is 200x100.
 */
public class BitmapUtils {
	public static Bitmap createCenterDropBitmap(Bitmap bm, int width, int height)
	{
		// Aspect ratios are compared by cross-multiplying in integers, so no float division is
		// needed; when the ratios are equal neither branch runs and the source is returned
		// unrecycled.
		if(bm.getWidth()*height>width*bm.getHeight())
		{
			Bitmap cent_drop_bm = Bitmap.createBitmap(bm, (bm.getWidth()-bm.getHeight()*width/height)/2, 0, bm.getHeight()*width/height, bm.getHeight());
			bm.recycle(); bm = cent_drop_bm;
		}
		else if(bm.getWidth()*height<width*bm.getHeight())
		{
			Bitmap cent_drop_bm = Bitmap.createBitmap(bm, 0, (bm.getHeight()-bm.getWidth()*height/width)/2, bm.getWidth(), bm.getWidth()*height/width);
			bm.recycle(); bm = cent_drop_bm;
		}
		
		return bm;
	}
	/**
	 * endx and endy are exclusive, so the crop is (endx-startx) by (endy-starty).
	 */
	public static Bitmap createDropBitmap(Bitmap bm, int startx, int starty, int endx, int endy)
	{
		Bitmap drop_bm = Bitmap.createBitmap(bm, startx, starty, endx-startx, endy-starty);
		// createBitmap can hand back the source itself when the rectangle spans the whole bitmap;
		// recycling in that case would destroy the result.
		if(bm != drop_bm)
			bm.recycle(); 
		return drop_bm;
	}
	public static Bitmap createScaledBitmap(Bitmap bm, int width, int height)
	{
		// Filtering is off here. Bitmap.createScaledBitmap returns the source unchanged when the
		// size already matches, hence the identity check below.
		Bitmap r = Bitmap.createScaledBitmap(bm, width, height, false);
		if(r != bm)
			bm.recycle();
		return r;
	}
	public static Bitmap createScaledCenterDropBitmap(Bitmap bm, int width, int height)
	{
		// Cropping to the target aspect first keeps the filtered scale from stretching the image.
		Bitmap r = Bitmap.createScaledBitmap(createCenterDropBitmap(bm, width, height), width, height, true);
		
		return r;
	}
	/**
	 * Returns the maximum heap divided by 4, 6 on xhdpi or 8 on xxhdpi. Only those two exact
	 * density constants change it. Example: a 128 MB heap on xxhdpi yields 16 MB.
	 */
	public static int getBitmapCacheSize(Context context)
	{
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		DisplayMetrics metrics = new DisplayMetrics();  
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);  
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int divisor = 4;
		switch(metrics.densityDpi)
		{
			case DisplayMetrics.DENSITY_XHIGH: 
				divisor = 6; break;
			case DisplayMetrics.DENSITY_XXHIGH: 
				divisor = 8; break;
		}
		OtzLog.i("divisor", String.format("%d:%d", maxMemory, divisor));
        return maxMemory/divisor;
	}
	public static int getBitmapSize(Bitmap bm)
	{
		int len = 0;
        // Both branches give the pixel byte count; rowBytes*height is the fallback for API levels
        // below HONEYCOMB_MR2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
        	len = bm.getByteCount();
        else
    		len = bm.getRowBytes()*bm.getHeight();
		
		return len;
	}
	/**
	 * Produces a round image: an opaque circle centred on the bitmap, with diameter equal to its
	 * width, is drawn first. SRC_IN then keeps source pixels only where that circle has alpha.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
	    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

	    paint.setAntiAlias(true);
	    // Starts from fully transparent pixels so everything outside the circle stays see-through.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(0xff424242);
	    canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
	     bitmap.getWidth() / 2, paint);
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	    return output;
	}
	
	/**
	 * Copies bm onto an ARGB_8888 canvas so cleared pixels can become transparent. CLEAR erases
	 * the area inside path p, and the rectangle x,y,width,height is then cut out; only the
	 * intermediate copy is recycled.
	 */
	public static Bitmap getBitmap(Bitmap bm, Path p, int x, int y, int width, int height)
	{
		Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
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
	/**
	 * Split bitmap into four border bitmaps and a center bitmap, using the corner points
	 * left-top, right-top, left-bottom and right-bottom of the center.
	 * @return top bitmap, bottom bitmap, left bitmap, right bitmap, center bitmap,
	 *         or null if the corner points do not form a parallelogram
	 */
	public static List<Bitmap> splitBitmap(Bitmap bm, Point lt, Point rt, Point lb, Point rb)
	{
		List<Bitmap> bitmaps = null;
		// Requires equal horizontal lengths for the top and bottom edges and equal vertical
		// offsets for the left and right edges; otherwise null is returned.
		if(rt.x-lt.x!=rb.x-lb.x || lt.y-lb.y!=rt.y-rb.y)
			return null;
		bitmaps = new ArrayList<Bitmap>();
		// The center is cut as an axis-aligned rectangle at lt, width from the top edge and height
		// from the left edge.
		int width = rt.x-lt.x;
		int height = lb.y-lt.y;
		
		int totalwidth = bm.getWidth();
		int totalheight = bm.getHeight();
		
		int leftwidth = lt.x;
		int topheight = lt.y;
		// The right strip starts at rb.x and the bottom strip at rb.y, so both extend to the image
		// edge.
		int rightwidth = totalwidth-rb.x;
		int bottomheight = totalheight-rb.y;
		
		Path path = new Path();
		// The path encloses everything except the area between the left image edge and lt-lb, so
		// after clearing only the left wedge keeps pixels. Example: 100x100 with lt(20,30),
		// lb(20,70) gives a 20x100 strip.
		path.moveTo(0, 0); path.lineTo(lt.x, lt.y); path.lineTo(lb.x, lb.y); path.lineTo(0, totalheight); path.lineTo(totalwidth, totalheight);
		path.lineTo(totalwidth, 0); path.close();
		Bitmap left = getBitmap(bm, path, 0, 0, leftwidth, totalheight); 
		
		path = new Path();
		path.moveTo(0, 0); path.lineTo(lt.x, lt.y); path.lineTo(rt.x, rt.y); path.lineTo(totalwidth, 0); path.lineTo(totalwidth, totalheight);
		path.lineTo(0, totalheight); path.close();
		Bitmap top = getBitmap(bm, path, 0, 0, totalwidth, topheight); 

		path = new Path();
		path.moveTo(totalwidth, 0); path.lineTo(rt.x, rt.y); path.lineTo(rb.x, rb.y); path.lineTo(totalwidth, totalheight); path.lineTo(0, totalheight);
		path.lineTo(0, 0); path.close();
		Bitmap right = getBitmap(bm, path, rb.x, 0, rightwidth, totalheight); 
		
		path = new Path();
		path.moveTo(totalwidth, totalheight); path.lineTo(rb.x, rb.y); path.lineTo(lb.x, lb.y); path.lineTo(0, totalheight); path.lineTo(0, 0);
		path.lineTo(totalwidth, 0); path.close();
		Bitmap bottom = getBitmap(bm, path, 0, rb.y, totalwidth, bottomheight); 
		
		// With lt(20,30), rt(80,30), lb(20,70) the center is 60x40.
		Bitmap center = Bitmap.createBitmap(bm, lt.x, lt.y, width, height);
		
		bitmaps.add(top); bitmaps.add(bottom);
		bitmaps.add(left); bitmaps.add(right);
		bitmaps.add(center);
		
		return bitmaps;
	}
}
