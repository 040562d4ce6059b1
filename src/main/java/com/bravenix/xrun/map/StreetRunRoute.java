/*
 * Route variant that only fixes a 1000 interval and accepts every point: point() always returns
 * true, and the start, stop, loop and line callbacks do nothing.
 */
package com.bravenix.xrun.map;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public class StreetRunRoute extends RunRouteInternal{
	private Context mContext;
	
	public StreetRunRoute(Context context) {
		mContext = context;
	}
	
	@Override
	public int getInterval() {
		return 1000;
	}

	@Override
	public boolean point(PointResult r, float speed, long rawspeed) {
		return true;
	}

	@Override
	public void loop() {
		
	}

	@Override
	public void started() {
		
	}

	@Override
	public void stopped() {
		
	}

	@Override
	public void line(List<LatLng> lines, List<LatLng> previousLines) {
		
	}

	@Override
	public void line(LatLng start, LatLng end) {
		
	}
}
