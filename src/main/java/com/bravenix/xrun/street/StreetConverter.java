/*
 * Rotates 360-degree street panoramas horizontally so a chosen heading lands at column 0, for
 * bitmaps and 512x256 depth grids, and masks depth outside a quarter-width window around a
 * heading. Each method turns a heading into a column p by scaling it against a span of twice
 * carTile and wrapping with mod; a heading of 180 gives p = 0, which means no shift.
 */
package com.bravenix.xrun.street;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class StreetConverter {
	
	public StreetConverter() {
	}
	
	/**
	 * Wraps a into [0, b) by repeated subtraction or addition, e.g. mod(-30, 360) gives 330; a
	 * equal to b gives 0.
	 */
	public static double mod(double a, double b) {
		if(a == b) {
			a = 0;
		}
		else {
			while(a >= b) {
				a -= b;
			}
			
			while(a < 0.0) {
				a += b;
			}
		}
		return a;
	}
	
	
	/**
	 * Columns p..width-1 move to the left edge and 0..p-1 follow them, e.g. carTile 1, heading 90
	 * and width 512 give x = 0.5 and p = 128. The input bitmap is recycled whenever a new one is
	 * built, so callers must use only the returned bitmap.
	 */
	public static Bitmap convertBitmap(Bitmap bm, double centerHeading, int tWidth, int tHeight, double carTile) {
		Bitmap newBm = null;
		if(centerHeading != 180.0) {
			int width = bm.getWidth();
			int height = bm.getHeight();
			
			double delta = carTile * 2;
			double x = carTile - centerHeading / 360.0  * delta;
			x = mod(x, delta);
			
			int p = (int)(x / delta * width);
			
			Bitmap bm1 = Bitmap.createBitmap(bm, p, 0, width - p, height);
			Bitmap bm2 = p > 0 ? Bitmap.createBitmap(bm, 0, 0, p, height) : null;
			
			newBm = Bitmap.createBitmap(tWidth, tHeight, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(newBm);
			canvas.drawBitmap(bm1, 0, 0, null);
			if(bm2 != null) {
				canvas.drawBitmap(bm2, width - p, 0, null);
			}
			bm.recycle();
			bm1.recycle();
			if(bm2 != null) {
				bm2.recycle();
			}
		}
		else {
			if(bm.getWidth() != tWidth || bm.getHeight() != tHeight )  {
				newBm = Bitmap.createBitmap(tWidth, tHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(newBm);
				
				canvas.drawBitmap(bm, 0, 0, null);
				bm.recycle();
			}
			else {
				newBm = bm;
			}
		}
		return newBm;
	}
	
	public static void convertDepth(float[] depth, double centerHeading, double carTile, double carHeading) {
		if(depth == null || depth.length == 0) {
			return;
		}
		
		int width = 512;
		int height = 256;
		
		if(depth.length != width * height) {
			return;
		}
		double delta = carTile * 2;
		double x = carTile - mod(centerHeading - carHeading, 360) / 360.0 * delta;
		x = mod(x, carTile * 2);
		
		int p = (int)(x / delta * width);
		
		// The window spans p-64..p+64; for p = 20, min wraps to 468 and max is 84, the difference
		// is not 128, and the wrapped branch masks columns 85..467.
		int max = (int) mod(p + width / 8, width);
		int min = (int)mod(p - width / 8, width);
		
		// Mask everything outside the visible window around the center column
		for(int i=0;i<height;++i) {
			for(int j=0;j<width;++j) {
				if(max - min == width / 4) {
					if(j < min || j> max) {
						depth[i * width + j] = 1000;
					}
				}
				else {
					if(j > max && j < min) {
						depth[i * width + j] = 1000;
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns the input array itself for heading 180 and an empty array for null, empty or wrongly
	 * sized input; otherwise column j moves to j - p with wrapping, e.g. p = 128 sends column 0 to
	 * 384.
	 */
	public static float[] convertDepth(float[] depth, double centerHeading, double carTile) {
		if(depth == null || depth.length == 0) {
			return new float[0];
		}
		else if(centerHeading == 180.0){
			return depth;
		}
		
		int width = 512;
		int height = 256;
		
		if(depth.length != width * height) {
			return new float[0];
		}
		
		double delta = carTile * 2;
		
		double x = carTile - centerHeading / 360.0  * delta;
		x = mod(x, delta);
		
		int p = (int)(x / delta * width);
		
		float[] newDepth = new float[depth.length];
		
		for(int i=0;i<height;++i) {
			for(int j=0;j<width;++j) {
				int j1 = 0;
				if(j < p) {
					j1 = width + j - p;
				}
				else {
					j1 = j - p;
				}
				
				newDepth[i * width + j1] = depth[i * width + j];
			}
		}
		return newDepth;
		
	}
}
