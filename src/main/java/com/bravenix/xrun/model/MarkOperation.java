/*
 * Sends mark or unmark requests for a target user and reports the outcome through a MarkResult.
 * Both public methods go through markOp, which writes the target into a params object kept for the
 * object's lifetime and issues a GET to the matching endpoint. An "ok" status yields markSuccess,
 * any other status gives markFault(0), and parse or send errors give markFault(-2).
 */
package com.bravenix.xrun.model;

import android.content.Context;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.http.XrunConnector;

import org.json.JSONObject;

/**
 * 标记、解除标记操作
 *
 */
public class MarkOperation {

	private static final String MARK_URL="/user/mark";
	private static final String UNMARK_URL="/user/unmark"; 
	private String ownUsername;
	private MarkResult mResult;
	public static final boolean STATUS_MARKED = true;
	public static final boolean STATUS_UNMARKED = false;
	private JSONObject mParams;
	private XrunConnector conn;
	
		
	public MarkOperation(MarkResult result,String un){
		mParams =new JSONObject();
		ownUsername =un;
		mResult = result;
		conn = new XrunConnector(null, ServerConfig.getInstance());
	}
	
	public MarkOperation(Context context,MarkResult result,String un){
		mParams =new JSONObject();
		ownUsername = un;
		mResult = result;
		conn = new XrunConnector(context, ServerConfig.getInstance());
	}
	
	public void mark(String targetName){
		markOp(MARK_URL, targetName);
		
	}
	
	public void unmark(String targetName){
		markOp(UNMARK_URL, targetName);		
	}
	
	
	private void markOp(final String mUrl,String targetName){
	
		// resultHandler does nothing, so only JSON replies and faults reach mResult.
		ResponseCallback callback = new ResponseCallback(){

			@Override
			public void faultHandler(int error) {
				mResult.markFault(error);
				
			}

			@Override
			public void resultHandler(String err) {
				
				
			}
			@Override
			public void resultJsonHandler(JSONObject j) {
				try {
					if(j.getString("status").equals("ok")){						
						mResult.markSuccess();
					}
					else{
						mResult.markFault(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mResult.markFault(-2);
				}
				
			}
		};
		
		try {

			// Because mParams is reused, each call overwrites the "username" key instead of adding
			// another.
			mParams.put("username", targetName);
			conn.doGet(mUrl, mParams, callback, "json");
		} catch (Exception e) {
			e.printStackTrace();

			mResult.markFault(-2);
		}
		
	}
	
}
