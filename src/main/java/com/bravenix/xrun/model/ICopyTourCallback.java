/*
 * Callback for copying a tour: the server's JSON response on success, or a reason string on
 * failure.
 */
package com.bravenix.xrun.model;

import org.json.JSONObject;

public interface ICopyTourCallback {
	
	public void onCopySuccess(JSONObject response);
	
	public void onCopyFailed(String reason);
}
