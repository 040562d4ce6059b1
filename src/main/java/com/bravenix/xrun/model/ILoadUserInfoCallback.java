/*
 * Callback for loading user info: a JSON array on success, an integer code on failure.
 */
package com.bravenix.xrun.model;

import org.json.JSONArray;

public interface ILoadUserInfoCallback {
	public void onLoadUserInfoSuccess(JSONArray res);
	public void onLoadUserInfoFailed(int code);
}
