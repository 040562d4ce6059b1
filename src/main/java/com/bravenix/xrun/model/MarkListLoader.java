/*
 * A CommonLoader whose endpoint is picked from a list kind. "fans", "nicklist", "comments" and
 * "follow" each map to their own path, and any other value falls back to the marks list.
 */
package com.bravenix.xrun.model;

import org.json.JSONObject;

public class MarkListLoader extends CommonLoader {

	/**
	 * type must not be null, because equals is called on it.
	 */
	public MarkListLoader(IDataResult result, JSONObject params,String type) {
		super( result,"",params);
		if(type.equals("fans")){
			this.setmUrl("/user/getfans");	
		}else if(type.equals("nicklist")){
			this.setmUrl("/user/addbynick");
		}
		else if (type.equals("comments")) {
			this.setmUrl("/tour/get_comments");
		}else if (type.equals("follow")) {
			this.setmUrl("/tour/get_follows");
		}
		else{
			this.setmUrl("/user/getmarks");	
		}
		
	}
	/**
	 * Also presets currentPage, so the first nextItems call requests currentPage + 1. For example,
	 * 4 makes it fetch page 5.
	 */
	public MarkListLoader(IDataResult result, JSONObject params,String type,int currentPage) {
		super( result,"",params);
		setCurrentPage(currentPage);
		if(type.equals("fans")){
			this.setmUrl("/user/getfans");	
		}else if(type.equals("nicklist")){
			this.setmUrl("/user/addbynick");
		}
		else if (type.equals("comments")) {
			this.setmUrl("/tour/get_comments");
		}else if (type.equals("follow")) {
			this.setmUrl("/tour/get_follows");
		}
		else{
			this.setmUrl("/user/getmarks");	
		}
		
	}

}
