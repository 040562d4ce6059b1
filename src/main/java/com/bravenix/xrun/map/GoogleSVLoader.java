/*
 * Steers a JavaScript street-view page in a WebView along a route. Each accepted point becomes a
 * call to the page's go function with latitude, longitude and a whole-degree heading. When the
 * view size changes, the new size is first reported through position. Points are throttled by
 * isLoad, and only running modes 0 and 1 drive the page.
 */
package com.bravenix.xrun.map;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.utils.OtzLog;

import java.util.Locale;

public class GoogleSVLoader extends SVLoader{
	private WebView mSv;
	
	/**
	 * Added to every computed heading before it is sent, and starts at 0.
	 */
	private double mHeading=0;
	
	/**
	 * Last size sent to the page, so position is called again only when the view size changes.
	 */
	private int width,height;
	private long lastUpdate=0;
	private int runningMode;
	
	public GoogleSVLoader(RelativeLayout layout,WebView sv,int mode){
		super();
		mLayout = layout;
		mSv = sv;
		runningMode = mode;
		mSv.getSettings().setJavaScriptEnabled(true);
	}
	
	@Override
	public void go(RunRouteInternal.PointResult point) {
		go(point,false);
	}

	// Throttles loads to one every 5 seconds unless forced
	private boolean isLoad(boolean manual){
		boolean isAllowLoad = false;
		if (manual){
			isAllowLoad = true;
			lastUpdate = System.currentTimeMillis();
		}
		else
			if(System.currentTimeMillis()-lastUpdate>5000){
				isAllowLoad = true;
				lastUpdate = System.currentTimeMillis();
			}
		return isAllowLoad;
	}
	
	
	public void go(RunRouteInternal.PointResult point,boolean manual) {
		if (point==null || point.getTargetPoint()==null ) return;
		if(!isLoad(manual)) return;
		
		switch(runningMode){
			case 0:
			case 1:
				
				LatLng targetPoint = point.getTargetPoint();
				LatLng nextPoint = point.getNextPoint();
				double heading=0;
				// With no next point the heading stays 0. When the next point is under 20 m away
				// and a third point exists, the heading aims at the third point, and otherwise at
				// the next one.
				if(nextPoint!=null){
					if( AMapUtils.calculateLineDistance(targetPoint,nextPoint)<20 && point.getThirdPoint()!=null)
						heading=AMapServicesUtil.getHeading(targetPoint, point.getThirdPoint());
					else
						heading=AMapServicesUtil.getHeading(targetPoint, nextPoint);
				}
				
				int svwidth = mSv.getWidth();
				int svheight =	mSv.getHeight();
				
				// A view narrower than 1024 is scaled up to width 1024 with its aspect ratio kept,
				// so 540x960 becomes 1024x1820. A zero width is left alone and blocks the position
				// call below.
				if (svwidth!=0 && svwidth<1024){
					svheight= (int) (1024.0*svheight/svwidth);
					svwidth = 1024;
				}
					 
				if ((svwidth!=width || svheight!=height) && svheight!=0 && svwidth!=0){
					width = svwidth;
					height = svheight;
					String js = String.format("javascript: position('%dpx','%dpx')", width,height);
					OtzLog.i("call js2",js);
					mSv.loadUrl(js);
				}
				
				heading+=mHeading;
						
				// Locale.US keeps the decimal point a dot in the JavaScript numbers, and the
				// heading is truncated to an int.
				String js = String.format(Locale.US, "javascript: go(%f,%f,%d)", targetPoint.latitude,targetPoint.longitude,(int) (heading));
				OtzLog.i("call js",js);
				mSv.loadUrl(js);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void reload(View loadingView) {
	}
	
}
