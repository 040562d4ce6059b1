/*
 * Commits a position, with or without an explicit LatLng argument.
 */
package com.bravenix.xrun.map;

import com.amap.api.maps.model.LatLng;

public interface IPositionRecorder{
	   public void commitPosition(LatLng cur);
	   public void commitPosition();
}
