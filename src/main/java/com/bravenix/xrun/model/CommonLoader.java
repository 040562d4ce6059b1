/*
 * Fetches one page of JSON list items at a time from a configured URL and hands them to an
 * IDataResult. getItems and nextItems both call getRemoteData, which writes the page number into
 * the shared params object as "page" and issues a GET. The callback parses the "result" array,
 * updates currentPage and noMore, and then reports the items, adding the "userrelation" object
 * when the reply has one. The isCallbackFinished flag allows one outstanding request: a call made
 * while it is false is rejected with fault -3.
 */
package com.bravenix.xrun.model;

import android.content.Context;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.http.XrunConnector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonLoader implements IDataLoader {
	protected IDataResult mResult;
	private String mUrl;
	private JSONObject mParams;
	
	private XrunConnector conn;
	private int currentPage;
	/**
	 * Context from the most recent getItems call, which nextItems reuses.
	 */
	private Object ctx = null;
	private boolean noMore =false;
	private boolean isCallbackFinished;
	
	/**
	 * A null params is replaced by an empty object so "page" can always be put into it. The
	 * context is handed to the connector.
	 */
	public CommonLoader(Context context,IDataResult result, String url,JSONObject params){
		mResult = result;
		mUrl = url;
		if (params != null){
			mParams = params;
		}
		else{
			mParams = new JSONObject();
		}
		isCallbackFinished = true;
		conn = new XrunConnector(context,ServerConfig.getInstance());
	}
	
	/**
	 * Same setup as the other constructor, but the connector is built without an Android context.
	 */
	public CommonLoader(IDataResult result, String url,JSONObject params){
		mResult = result;
		mUrl = url;
		if (params != null){
			mParams = params;
		}
		else{
			mParams = new JSONObject();
		}
		isCallbackFinished = true;
		conn = new XrunConnector(null,ServerConfig.getInstance());
	}
	@Override
	public boolean isNoMore() {
		return noMore;
	}
	public void setNoMore(boolean no){
		noMore = no;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public JSONObject getmParams() {
		return mParams;
	}
	@Override
	public void setmParams(JSONObject para){
		mParams = para;
	}
	private void getRemoteData(final Object context,int pageno){
		
		OtzLog.d("getRemoteData:"+pageno);
		final Object c = context;
		final int fPage = pageno;
		// Cleared before the request and set back to true on each handler path, including
		// resultHandler and the parse failure.
		isCallbackFinished = false;
		ResponseCallback callback = new ResponseCallback (){

			@Override
			public void faultHandler(int error) {
				OtzLog.d("in_fault");
				mResult.fault(error,c);
				isCallbackFinished = true;
			}

			@Override
			public void resultHandler(String err) {
				isCallbackFinished = true;
			}

			@Override
			public void resultJsonHandler(JSONObject j) {
				OtzLog.i(j.toString());
				List<JSONObject> items = new ArrayList<JSONObject>();
							
				if(j.has("result")){
					try {
						JSONArray array = j.getJSONArray("result");
						// An empty array sets noMore. For example, a request for page 3 that
						// returns [] sets noMore and sets currentPage to 3.
						setNoMore(array.length() == 0);
						for (int i =0;i< array.length();i++){
							JSONObject obj;
							obj = array.getJSONObject(i);
							items.add(obj);
						}
						
						// currentPage changes only after the whole array parses. After a failed
						// page, nextItems therefore asks for the same page number again.
						currentPage = fPage;
						
					} catch (Exception e) {
						e.printStackTrace();
						mResult.fault(-2,c );
						isCallbackFinished = true;
						return ;
					}
				}
				// Also reached when "result" is absent, in which case an empty list is reported.
				// If "userrelation" cannot be read as an object, the items are delivered without
				// it.
				if(j.has("userrelation")){
					try{
						JSONObject relationObj = j.getJSONObject("userrelation");
						mResult.result(relationObj,items, fPage,c);
					}catch(Exception e){
						e.printStackTrace();
						mResult.result(items, fPage,c);						
					}
				}else{
					mResult.result(items, fPage,c);
				}
				
				isCallbackFinished = true;
				
			}
			
		};
		
		try {

			// mParams can be the very object the caller passed in, so the caller's object also
			// gains the "page" key.
			mParams.put("page",pageno);
			conn.doGet(mUrl, mParams, callback, "json");
		} catch (JSONException e) {
			OtzLog.e("common loader doget fail "+e.toString());
			mResult.fault(-2,c);
			isCallbackFinished = true;
		}				
	}
	@Override
	public void getItems(int pageno, Object context) {
		OtzLog.d("getItems:"+pageno);		
		// The stored context is replaced even when the request below is rejected with -3.
		setCtx(context);
		if (isCallbackFinished){
			getRemoteData(context,pageno);
		}else{
			mResult.fault(-3, context);
		}
	}
	@Override
	public void nextItems(){
		if (isCallbackFinished){
			// For example, once page 2 has loaded, this requests page 3 with the stored context.
			getRemoteData(getCtx(),currentPage +1);
		}else{
			mResult.fault(-3, getCtx());
		}
	}
	@Override
	public void getItems(int pageno) {
		// Passing null also clears the stored context.
		getItems(pageno, null);		
	}
	public Object getCtx() {
		return ctx;
	}
	public void setCtx(Object ctx) {
		this.ctx = ctx;
	}
	
	
}
