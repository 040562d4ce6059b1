/*
 * Callbacks for a route run: each position with distance, time and speed, camera changes, and the
 * finish.
 */
package com.bravenix.xrun.map;

import com.amap.api.services.core.LatLonPoint;

public interface RunRouteListener {
	void to(LatLonPoint point, float distance, long time, double speed);

	void cameraChanged();

	void runFinish();
}
