/*
 * Reports whether a tour update succeeded, passing the JSON either way.
 */
package com.bravenix.xrun.map;

import org.json.JSONObject;

public interface IUpdateTourCallback {
	public void onUpdateSuccess(JSONObject request);
	public void onUpdateFail(JSONObject request);
}
