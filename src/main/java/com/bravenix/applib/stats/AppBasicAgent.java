/*
 * Reports one snapshot of device and app information to the server's /client_stats endpoint. The
 * singleton builds the JSON payload once, in its constructor. send() posts an empty message to
 * this Handler, and handleMessage calls commitEvents, which posts the payload through
 * LibConnector. A failed post schedules another message one minute later while the attempt count
 * is at most three. The no-argument Handler constructor binds to the creating thread's Looper, so
 * the first getInstance call must come from a thread that has one.
 */
package com.bravenix.applib.stats;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.bravenix.applib.http.AbstractServerConfig;
import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.applib.utils.PackageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppBasicAgent extends Handler{

	private LibConnector conn;
	/**
	 * The first getInstance call fixes the agent; context, config, channel and deviceId passed in
	 * later calls are ignored.
	 */
	private static AppBasicAgent agent;
	private JSONObject params = new JSONObject();
	
	/**
	 * Counts every post and is never reset. Attempt 1 fails with retry at 1, so a retry is
	 * scheduled; attempts 2 and 3 do the same; attempt 4 sets 4, and its failure stops retrying.
	 */
	private int retry = 0;
	
	private  AppBasicAgent(Context context, AbstractServerConfig config, String channelId, String deviceId)
	{
			try {
				params.put("model", Build.MODEL);
				params.put("osversion", "Android"+Build.VERSION.RELEASE);
				params.put("w", context.getResources().getDisplayMetrics().widthPixels);
				params.put("h", context.getResources().getDisplayMetrics().heightPixels);
				params.put("channel", channelId);
				params.put("manufacturer", Build.MANUFACTURER); 
			} catch (JSONException e) {
			}
	
			// Names the package whose version name and code are reported; if that package is
			// missing, those keys are simply left out.
			String packageInfo = config.getStringKey("packageInfo");
			try {
				String version1 = context.getPackageManager().
			             getPackageInfo(packageInfo, 0).versionName;
				params.put("app_version_name", version1);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
			}
			
			try {
				int version2 = context.getPackageManager().
						getPackageInfo(packageInfo,0).versionCode;
				params.put("app_version_code", version2);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
			}
			
			// The extra keys are added only when the package name ends with "otzhe"; any exception
			// just drops them.
			if(packageInfo.endsWith("otzhe")){
			try {
				params.put("tbVersion", PackageUtils.getTaobaoVersion(context,config));
				params.put("tbVersionName", PackageUtils.getTaobaoVersionName(context,config));
			} catch (Exception e) {
			}
			
			try {
				params.put("apps", PackageUtils.getAppList(context));
			} catch (Exception e) {
			}
			}
			
			if(!TextUtils.isEmpty(deviceId)){
				try {
					params.put("deviceId",deviceId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		this.conn = new LibConnector(context,config);
	}

	
	public static AppBasicAgent getInstance(Context context, AbstractServerConfig config, String channelId)
	{
		if (agent == null) {
			agent = new AppBasicAgent(context, config,channelId, null);
		}
		return agent;
	}
	
	public static AppBasicAgent getInstance(Context context, AbstractServerConfig config, String channelId, String deviceId)
	{
		if (agent == null) {
			agent = new AppBasicAgent(context, config,channelId,deviceId);
		}
		return agent;
	}
	
	 @Override
	 public void handleMessage(Message msg) {
		 // Exceptions are swallowed, so a failed commit does not crash the Looper thread.
		 try
		 {
			 commitEvents();
		 }
		 catch (Exception e)
		 {
		 }
		 super.handleMessage(msg);
	}

	private void commitEvents(){
		
		OtzLog.d("params " + params.toString());
		 
		JSONObject params1 = new JSONObject();
		try {
			// The whole payload is serialized into one string under "values", so the server
			// receives nested JSON as text.
			params1.put("values", params.toString());
		} catch (JSONException e1) {
		}
         retry++;
		this.conn.doPost("/client_stats", params1, new ResponseCallback() {

			@Override
			public void resultHandler(String arg0) {
			}

			@Override
			public void resultJsonHandler(JSONObject arg0) {
			}

			@Override
			public void faultHandler(int httpCode) {
				if(retry <=3){
				 sendEmptyMessageDelayed(0, 60*1000);
				}
			}

		}, "json");
		
	}
	
	
	public void send()
	{
		sendEmptyMessage(0);
	}

	
}
