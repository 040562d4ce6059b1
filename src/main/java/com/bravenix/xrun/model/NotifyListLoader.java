/*
 * A CommonLoader fixed to the "/notify/getmessage" endpoint, always using the connector built
 * without a context.
 */
package com.bravenix.xrun.model;

import org.json.JSONObject;

public class NotifyListLoader extends CommonLoader {

	public NotifyListLoader(IDataResult result, JSONObject params ) {
		super( result,"",params);
		this.setmUrl("/notify/getmessage");
	}

}
