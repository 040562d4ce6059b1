/*
 * A CommonLoader bound to the "/user/getfriends" request path; both constructors pass the caller's
 * params through unchanged.
 */
package com.bravenix.xrun.model;

import android.content.Context;

import org.json.JSONObject;

public class UserLoader extends CommonLoader {

	public UserLoader(Context context, IDataResult result, JSONObject mParams) {
		super(context, result, "/user/getfriends", mParams);
	}

	public UserLoader(IDataResult result, JSONObject mParams) {
		super(result, "/user/getfriends", mParams);
	}

}
