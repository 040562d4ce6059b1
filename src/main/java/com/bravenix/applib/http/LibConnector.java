/*
 * Builds WebTask requests and starts them, choosing the URL, the parameters and the executor.
 * Normal requests get the device id and, if known, the username added to the caller's JSON, and
 * have the URL prefixed with the server domain stored in config. "Other" requests use the URL as
 * given and, on API 11 and later, run on a shared pool of six threads.
 */
package com.bravenix.applib.http;

import android.content.Context;
import android.os.Build;

import com.bravenix.applib.UserManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LibConnector {
    protected UserManager um;
    private AbstractServerConfig config;
    
    /**
     * Created on first use and shared by every LibConnector in the process.
     */
    private static ExecutorService g_othreadPool;
    
    public static ExecutorService getThreadPool() {
        if (g_othreadPool == null) {
            g_othreadPool =  Executors.newFixedThreadPool(6);
      }
      return g_othreadPool;
    }
    
    public LibConnector(Context context, AbstractServerConfig config){
        this.config = config;
        // A null Context leaves um null, so no device id or username is added to requests.
        if (context != null) {
            um = UserManager.getInstance(context);
        }
    }
    
    public UserManager getUm(){
        return um;
    }
    
    public void doGet(String url, JSONObject param, ResponseCallback callback, String fmt){
        doGet(url, param, callback, fmt, WebTask.HTTP_GET, false);
    }
    
    public void doGet(String url, JSONObject param, ResponseCallback callback, String fmt, boolean otherRequest){
        doGet(url, param, callback, fmt, WebTask.HTTP_GET, otherRequest);
    }
    
    public void doPost(String url, JSONObject param, ResponseCallback callback,
            String fmt) {
        // POST goes through the same path as GET, with only the method argument changed.
        doGet(url, param, callback, fmt, WebTask.HTTP_POST, false);
    }
    
    public void doGet(String url, JSONObject param, ResponseCallback callback, String fmt, String method, boolean otherRequest){    	
    	if (!otherRequest){
        	try {
        	    if(um != null) {
	                // Writes into the caller's param object, which must not be null; WebTask
	                // copies it afterwards.
	                param.put("did", um.getDeviceid());
	                if (um.getUsername() != null) {
	                    param.put("username", um.getUsername());
	                }
        	    }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Plain concatenation, so url should be the part that follows the stored domain; an
            // unset domain key gives an empty prefix. On API 11 and later, AsyncTask.execute runs
            // tasks one at a time on a single background thread.
            new WebTask(config.getStringKey(AbstractServerConfig.SERVER_DOMAIN)  + url, param, callback, fmt, method, null) 
                .execute(url);
    	} else {
            if (Build.VERSION.SDK_INT >= 11) {
                ExecutorService threadPool = getThreadPool();
                new WebTask(url, param, callback, fmt, method, null)
                        .executeOnExecutor(threadPool, url);
            } else {
                new WebTask(url, param, callback, fmt, method, null)
                        .execute(url);
            }
    	}
        
    }

    public void doGetXml(String url, JSONObject param,
            ResponseCallback callback) {
        // Uses the five-argument constructor, so the method stays GET, and no domain prefix or
        // device id is added.
        new WebTask(url, param, callback, "xml", null).execute(url);
    }
}
