/*
 * A CommonLoader fixed to the "/route/home" endpoint, with constructors for building the connector
 * with or without an Android context.
 */
package com.bravenix.xrun.model;

import android.content.Context;

import org.json.JSONObject;

public class HomeLoader extends CommonLoader {

	public HomeLoader(IDataResult result, JSONObject params) {
		super(result, "/route/home",params);
	}

	public HomeLoader(Context context, IDataResult result, JSONObject params) {
		super(context, result,  "/route/home",params);
	}

}
