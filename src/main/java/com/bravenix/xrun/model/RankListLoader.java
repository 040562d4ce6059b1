/*
 * A CommonLoader fixed to the "/user/getdistancerank" endpoint, built without an Android context.
 */
package com.bravenix.xrun.model;

import org.json.JSONObject;

public class RankListLoader extends CommonLoader {

	public RankListLoader(IDataResult result, JSONObject params ) {
		super( result,"",params);
		this.setmUrl("/user/getdistancerank");
	}

}
