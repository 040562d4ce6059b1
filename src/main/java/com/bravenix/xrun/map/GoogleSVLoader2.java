/*
 * Shows street-view images in an ImageView for route points. In modes 0 and 1 it computes a
 * heading toward the route ahead and asks XSVImage for the picture at that point. In mode 2 it
 * shows the stored picture URL for the point through ImageDownloader. Each accepted point is then
 * passed to running, and reload repeats the last request.
 */
package com.bravenix.xrun.map;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

public class GoogleSVLoader2 extends SVLoader{
	private ImageView mStreetView;
	private XSVImage svImage;
	
	private long lastUpdate=0;
	private int runningMode;
	private boolean pending = false;
	
	private LatLng lastPoint;
	/**
	 * lastPoint and lastHeading keep the latest request without the mHeading offset, so reload can
	 * apply the offset current at that moment.
	 */
	private double lastHeading;

	public GoogleSVLoader2(final StreetViewLoadedListener streetViewLoadedListener,RelativeLayout layout,ImageView iv,int mode){
		super();
		mLayout = layout;
		mStreetView = iv;
		runningMode = mode;
		svImage = new XSVImage(mStreetView, streetViewLoadedListener,0);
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
		
		// Accepts at most one point per five seconds, and rejected points skip running as well.
		if(!isLoad(false)) return;
		
		switch(runningMode){
			case 0:
			case 1:
				
				LatLng targetPoint = point.getTargetPoint();
				LatLng nextPoint = point.getNextPoint();
				
				double heading=0;
				// Same heading rule as GoogleSVLoader: 0 without a next point, the third point
				// when the next is under 20 m away and a third exists, and otherwise the next
				// point.
				if(nextPoint!=null){
					if( AMapUtils.calculateLineDistance(targetPoint,nextPoint)<20 && point.getThirdPoint()!=null)
						heading=AMapServicesUtil.getHeading(targetPoint, point.getThirdPoint());
					else
						heading=AMapServicesUtil.getHeading(targetPoint, nextPoint);
				}
				lastHeading = heading;
				lastPoint = targetPoint;
				heading+=mHeading;
				svImage.street(targetPoint,  heading);
				break;
			case 2:
				// Lookup relies on PointResult equality, so only the exact stored point matches.
				if (pictureUrls.containsKey(point)){
					new ImageDownloader(mStreetView,pictureUrls.get(point)).go(point.getTargetPoint(),runningMode);
				}
				break;
		}
		
		// Reached for every point that passed the throttle, whatever the mode.
		running(point);
	}
	
	@Override
	public void reload(View loadingView) {
		// Marks this moment as the last update, so the next automatic point waits five more
		// seconds.
		isLoad(true);
		double heading=lastHeading+mHeading;
		// Repeats the last stored request with the current offset, then hides the loading view.
		svImage.street(lastPoint,  heading);
		loadingView.setVisibility(View.GONE);
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}
}
