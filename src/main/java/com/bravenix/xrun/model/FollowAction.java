/*
 * Posts a follow request for a tour and reports the outcome through the IFollowActionResult given
 * at construction. Each commit uses a new connector and passes the caller's context object back in
 * each callback.
 */
package com.bravenix.xrun.model;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.http.XrunConnector;

import org.json.JSONObject;

public class FollowAction {

	private IFollowActionResult result;
	
	public interface IFollowActionResult{
		public void followFailure(int error,Object ctx);
		public void followSuccess(Object ctx, Object res);
	};
	
	public FollowAction(IFollowActionResult r){
		result = r;
	}
	
	
	public void commit(JSONObject para, final Object context){
		final Object conObject = context;
		XrunConnector conn = new XrunConnector(null, ServerConfig.getInstance());
		ResponseCallback callback = new ResponseCallback(){

			@Override
			public void faultHandler(int error) {
				result.followFailure(error, conObject);				
			}

			@Override
			public void resultHandler(String err) {			
			}

			@Override
			public void resultJsonHandler(JSONObject j) {
				try{
					// Any "status" other than "ok" reports -1. An "ok" reply without a "result"
					// object, or a reply with no "status", reports -2. On success the second
					// argument is the "result" JSON object.
					if (j.getString("status").equals("ok")) {
						JSONObject res = j.getJSONObject("result");
						result.followSuccess(conObject, res);
					}else{
						result.followFailure(-1, conObject);
					}					
				}catch(Exception e){
					e.printStackTrace();
					result.followFailure(-2, conObject);
				}
				
			}			
		};
		
		conn.doPost("/tour/follow", para, callback, "json");
	}
}
