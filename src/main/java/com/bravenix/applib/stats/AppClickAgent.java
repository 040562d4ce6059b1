/*
 * Collects usage events (clicks, page durations, custom events and closes) in memory and ships
 * them to /event_stats. Each recording method appends an Event to mEvents and posts a message to
 * sendHandler. The handler drains the whole list into one JSON array and sends it with a GET,
 * putting the drained events back if the request fails. onPageStart and the onPageEnd methods
 * share pageTracks to time a page by name. The agent's Handler binds to the Looper of the thread
 * that constructs the agent.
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
import com.bravenix.applib.http.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppClickAgent {

	private LibConnector conn;
	/**
	 * The first getInstance call creates it and later arguments are ignored; the constructor is
	 * public, so separately built agents keep their own lists.
	 */
	private static AppClickAgent agent;
	private List<Event> mEvents = new LinkedList<Event>();
	/**
	 * Maps a page name to its start time. Entries are never removed, so a second onPageEnd
	 * measures from the same start.
	 */
	private HashMap<String, Long> pageTracks = new HashMap<String, Long>();
	
	private Context mContext;
	private String appName;
	private String deviceId;
	
	public static AppClickAgent getInstance(Context context, AbstractServerConfig config)
	{
		if (agent == null)
		{
			agent = new AppClickAgent(context, config, null);
		}
		return agent;
	}
	
	public static AppClickAgent getInstance(Context context, AbstractServerConfig config, String deviceId)
	{
		if (agent == null)
		{
			agent = new AppClickAgent(context, config,deviceId);
		}
		return agent;
	}
	
	public AppClickAgent(Context context, AbstractServerConfig config, String deviceId)
	{
		this.mContext  = context;
		this.conn = new LibConnector(context,config);
		// The package whose version name and code are attached to moreInfo events.
		this.appName = config.getStringKey("packageInfo");
		this.deviceId = deviceId;
	}
	

	
	/**
	 * One recorded event. time is the page duration in milliseconds for page events and 0
	 * otherwise; context and appName are read only when moreInfo is set.
	 */
	public static class Event {
		
		private String event;
		private String target;
		private long time;
		private Context context;
		private boolean moreInfo = false;
		private String appName;
		
		public boolean isMoreInfo()
		{
			return moreInfo;
		}
		
		public void setMoreInfo(boolean moreInfo)
		{
			this.moreInfo = moreInfo;
		}
		
		
		public Event(String event, String target, long time, Context context, String appName)
		{
			this.event = event;
			this.target = target;
			this.time = time;
			this.context = context;
			this.moreInfo = false;
			this.appName = appName;
		}
		
		public long getTime()
		{
			return time;
		}
		
		public void setTime(long time)
		{
			this.time = time;
		}
		
		
		public String getTarget()
		{
			return target;
		}
		
		public void setTarget(String target)
		{
			this.target = target;
		}
		
		public String getEvent()
		{
			return event;
		}
		
		public void setEvent(String event)
		{
			this.event = event;
		}
		
		
		/**
		 * event, target and delay are always written. With moreInfo, device fields, channel and
		 * app versions are added, each group in its own try, so one failing group leaves the
		 * others in place.
		 */
		public JSONObject toJsonObject()
		{
			JSONObject obj = new JSONObject();
			try {
				obj.put("event", this.event);
				obj.put("target", this.target);
				obj.put("delay", this.time);
			} catch (JSONException e1){
			}
			
			if (moreInfo)
			{
				try {
					obj.put("model", android.os.Build.MODEL);
					obj.put("osversion", "Android"+android.os.Build.VERSION.RELEASE);
					obj.put("w", context.getResources().getDisplayMetrics().widthPixels);
					obj.put("h", context.getResources().getDisplayMetrics().heightPixels);
					obj.put("manufacturer", android.os.Build.MANUFACTURER); 
				} catch (JSONException e) {
				}
				
				try {
					// The channel is read by reflection from an analytics class if it can be
					// loaded; any failure leaves the "channel" key out.
					ClassLoader loader = context.getClassLoader();
					Class<?> clazz = loader.loadClass("com.umeng.analytics.AnalyticsConfig");
					Method m = clazz.getMethod("getChannel", Context.class);
					Object[] d = {context};
					String channel = (String) m.invoke(null, d);
					obj.put("channel", channel);
				} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | JSONException e) {
				}
					
					
				try {
					String version1 = context.getPackageManager().
				             getPackageInfo(appName, 0).versionName;
					obj.put("app_version_name", version1);
				} catch (PackageManager.NameNotFoundException | JSONException e) {
				}
				
				try {
					int version2 = context.getPackageManager().
							getPackageInfo(appName,0).versionCode;
					obj.put("app_version_code", version2);
				} catch (PackageManager.NameNotFoundException | JSONException e) {
				}
			}
			return obj;
		}
	}
	
	
	/**
	 * Runs commitEvents on the Looper of the thread that built the agent and swallows any
	 * exception from it.
	 */
	Handler sendHandler = new Handler(){
		 @Override
		 public void handleMessage(Message msg) {
			 try
			 {
				 commitEvents();
			 }
			 catch (Exception e)
			 {
			 }
			 super.handleMessage(msg);
		}
	};
	
	/**
	 * Values written as "event": the page methods use EVENT_PAGE, onClickEvent uses EVENT_CLICK
	 * and onPause uses CLOSE_EVENT.
	 */
	public static String EVENT_CLICK = "click";
	public static String EVENT_PAGE = "page";
	public static String CLOSE_EVENT = "Close";
	
	
	private void commitEvents()
	{
		// Each message sends whatever is queued. If three events are added before the handler
		// runs, the first message sends all three and the other two find an empty list.
		if (mEvents.size() != 0)
		{
			// Keeps the drained events for the failure callback, because mEvents is cleared before
			// the request.
			final  List<Event> evts = new LinkedList<Event>();
			
			JSONArray arr = new JSONArray();
			for (Event e : mEvents)
			{
				arr.put(e.toJsonObject());
				evts.add(e);
			}
			JSONObject params = new JSONObject();
			try {
				params.put("events", arr.toString());
			} catch (JSONException e1){
			}
			
			if(!TextUtils.isEmpty(deviceId)){
				try {
					params.put("deviceId",deviceId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Events recorded during the request collect for the next batch. After a failure the
			// drained ones are appended after them. No retry is scheduled, so they go out only
			// when a later event triggers a commit.
			this.mEvents.clear();
			
			this.conn.doGet("/event_stats", params, new ResponseCallback(){

				@Override
				public void resultHandler(String arg0) {
				}

				@Override
				public void resultJsonHandler(JSONObject arg0) {
				}

				@Override
				public void faultHandler(int httpCode) {
					mEvents.addAll(evts);
				}

			}, "json");
			
			
		}
		
	}
	
	public void onPageStart(String pageName)
	{
		this.pageTracks.put(pageName, System.currentTimeMillis());
	}
	
	public void onPageEnd(String pageName)
	{
		if (pageTracks.containsKey(pageName))
		{
			long start = pageTracks.get(pageName);
			long stop = System.currentTimeMillis();
			// Delay is in milliseconds. An end within the same millisecond as the start records
			// nothing, and a page with no start is ignored.
			long delay = stop - start;
			if (delay > 0)
			{
				Event e = new Event(EVENT_PAGE, pageName, delay, mContext, this.appName);
				mEvents.add(e);
				sendHandler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Same as onPageEnd, but the event carries device and app details.
	 */
	public void onPageEndExtra(String pageName)
	{
		if (pageTracks.containsKey(pageName))
		{
			long start = pageTracks.get(pageName);
			long stop = System.currentTimeMillis();
			long delay = stop - start;
			if (delay > 0)
			{
				Event e = new Event(EVENT_PAGE, pageName, delay, mContext,this.appName);
				e.setMoreInfo(true);
				mEvents.add(e);
				sendHandler.sendEmptyMessage(0);
			}
		}
	}
	

	/**
	 * A click has no duration, so delay is sent as 0.
	 */
	public void onClickEvent(String target)
	{
		Event e = new Event(EVENT_CLICK, target, 0, mContext, this.appName);
		mEvents.add(e);
		sendHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Records an event with a caller-chosen name and a delay of 0.
	 */
	public void onEvent(String event, String target)
	{
		Event e = new Event(event, target, 0, mContext, this.appName);
		mEvents.add(e);
		sendHandler.sendEmptyMessage(0);
	}
	
	public void onPause(String className)
	{
		// A Close event with className as the target is recorded only when Utils.isTopActivity
		// returns false.
		if (!Utils.isTopActivity(mContext))
		{
			Event e = new Event(CLOSE_EVENT, className, 0, mContext, this.appName);
			mEvents.add(e);
			sendHandler.sendEmptyMessage(0);
		}
	}
	
}
