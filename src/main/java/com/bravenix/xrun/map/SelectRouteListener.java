/*
 * Callback given a route's point list and its distance.
 */
package com.bravenix.xrun.map;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public interface SelectRouteListener {
	public void change(List<LatLonPoint> list, float distance);

}
