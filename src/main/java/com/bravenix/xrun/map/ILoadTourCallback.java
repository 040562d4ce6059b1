/*
 * Reports a tour load's JSON result, or the HTTP status on failure.
 */
package com.bravenix.xrun.map;

import org.json.JSONObject;

public interface ILoadTourCallback {
	public void onLoadSucess(JSONObject request);
	public void onLoadFailed(int httpStatus);
}
