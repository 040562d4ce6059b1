/*
 * A CommonLoader fixed to the "/route/list" endpoint, with constructors for building the connector
 * with or without an Android context.
 */
package com.bravenix.xrun.model;

import android.content.Context;

import org.json.JSONObject;

public class RouteListLoader extends CommonLoader {

	public RouteListLoader(IDataResult result, JSONObject params) {
		super(result, "/route/list",params);
	}

	public RouteListLoader(Context context, IDataResult result, JSONObject params) {
		super(context, result,  "/route/list",params);
	}

}
