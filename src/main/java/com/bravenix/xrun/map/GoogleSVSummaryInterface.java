/*
 * Receives panorama lookup results and decides whether a found panorama's lookup continues.
 */
package com.bravenix.xrun.map;

import com.amap.api.maps.model.LatLng;

interface GoogleSVSummaryInterface {
	boolean isContinue(String id);
	
	void summaryResult(String id, double centerHeading, Object obj, String depth, LatLng target);
}
