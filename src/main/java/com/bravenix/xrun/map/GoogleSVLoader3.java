/*
 * Applies the same five-second throttle as the other SVLoader subclasses to route points and
 * passes each accepted point to running. It keeps the layout, the running mode and a StreetView
 * widget given at construction. reload restarts the throttle window and hides the loading view.
 */
package com.bravenix.xrun.map;

import android.view.View;
import android.widget.RelativeLayout;

import com.amap.api.maps.model.LatLng;
import com.bravenix.xrun.street.StreetView;

public class GoogleSVLoader3 extends SVLoader {
	private long lastUpdate = 0;
	private int runningMode;
	private boolean pending = false;

	private LatLng lastPoint;
	private double lastHeading;
	private StreetView streetView;

	public GoogleSVLoader3(RelativeLayout layout, StreetView button, int mode) {
		super();
		mLayout = layout;
		runningMode = mode;
		streetView = button;
	}

	@Override
	public void go(RunRouteInternal.PointResult point) {
		go(point, false);
	}

	// Throttles loads to one every 5 seconds unless forced
	private boolean isLoad(boolean manual) {
		boolean isAllowLoad = false;
		if (manual) {
			isAllowLoad = true;
			lastUpdate = System.currentTimeMillis();
		} else if (System.currentTimeMillis() - lastUpdate > 5000) {
			isAllowLoad = true;
			lastUpdate = System.currentTimeMillis();
		}
		return isAllowLoad;
	}

	public void go(RunRouteInternal.PointResult point, boolean manual) {
		if (point == null || point.getTargetPoint() == null)
			return;
		// Points arriving within five seconds of the last accepted one return here without
		// reaching running.
		if (!isLoad(false))
			return;

		switch (runningMode) {
		case 0:
		case 1:
			point.getTargetPoint();
			break;
		case 2:
			if (pictureUrls.containsKey(point.getTargetPoint())) {
			}
			break;
		}

		running(point);
	}

	@Override
	public void reload(View loadingView) {
		// Resets lastUpdate, so the next automatic point must wait a full five seconds.
		isLoad(true);
		double heading = lastHeading + mHeading;
		loadingView.setVisibility(View.GONE);
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}
}
