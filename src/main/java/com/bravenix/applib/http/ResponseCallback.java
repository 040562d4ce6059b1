/*
 * Contract that WebTask calls on the UI thread when a request ends: parsed JSON for fmt "json",
 * raw text otherwise, or faultHandler with NET_ERROR or SERVER_ERROR.
 */
package com.bravenix.applib.http;

import android.content.Context;

import org.json.JSONObject;

public abstract class ResponseCallback {

	public static final int NET_ERROR = -1;
	public static final int SERVER_ERROR = -2;
	public static final int RUNNING = -3;

	public Context mContext;

	public ResponseCallback(){
		
	}
	
	public ResponseCallback(Context context){
		mContext = context;
	}
	
	abstract public  void faultHandler(int fault);
	
	abstract public  void resultHandler(String result);
	
	abstract public void resultJsonHandler(JSONObject json);
}
