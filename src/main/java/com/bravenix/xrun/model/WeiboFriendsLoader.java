/*
 * Finds which of the logged-in Weibo user's follows also use this app. getItems stores the
 * caller's context object and calls the Weibo friendsIds API. Its callback forwards the returned
 * id array to getXrunUsers, which posts the ids to "/user/check_users" and hands the matching user
 * objects to mResult as page 1. nextItems does nothing, so there is never a second page.
 */
package com.bravenix.xrun.model;

import android.content.Context;
import android.text.TextUtils;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.MainApplication;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.utils.Utils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.legacy.FriendshipsAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WeiboFriendsLoader extends CommonLoader{

	public WeiboFriendsLoader(Context context, IDataResult mResult,
			String requestPath,JSONObject mParams) {
		super(context, mResult, requestPath,mParams);
	}

	public WeiboFriendsLoader(IDataResult result,JSONObject mParams){
		// Passes an empty request path, because requests go to the Weibo API and
		// "/user/check_users" rather than to CommonLoader's path.
		super(result,"",mParams);
	}

	private void getWeiboFriends(){
   	 	// Relies on the UserInfo singleton already existing, since a null context cannot create
   	 	// it.
   	 	UserInfo user = UserInfo.getUser(null);
	    Oauth2AccessToken mAccessToken = new Oauth2AccessToken();
	    // The token is filled only for the Weibo platform when openid, token and expiry are all
	    // non-empty. Otherwise the API gets a blank token. The expiry string must parse as a long.
	    if(user.getPlatForm().equals("Weibo") &&
		!"".equals(user.getAccessToken()) && !"".equals(user.getOpenid()) && !"".equals(user.getExpires())){
			mAccessToken.setUid(user.getOpenid());
	        mAccessToken.setToken(user.getAccessToken());
	        mAccessToken.setExpiresTime(Long.parseLong(user.getExpires()));
	    }
	    FriendshipsAPI mFriendsApi = new FriendshipsAPI(mAccessToken);
	    OtzLog.d(user.getOpenid());
	    // The openid must be numeric, or Long.parseLong throws before any request is made. The
	    // request asks for up to 5000 ids starting at cursor 0.
	    mFriendsApi.friendsIds(Long.parseLong(user.getOpenid()), 5000,0, new RequestListener() {

			@Override
			public void onWeiboException(WeiboException e) {
				OtzLog.e("weibo", ErrorInfo.parse(e.getMessage()).toString());
				Utils.toastMsg(R.string.weibo_error, MainApplication.context);
			}

			@Override
			public void onComplete(String result) {
				// An empty response body reaches neither result() nor fault().
				if (!TextUtils.isEmpty(result)) {
					OtzLog.i("weibores",result);
					try {
						JSONTokener tokener =  new JSONTokener(result);
						JSONObject json = new JSONObject(tokener);
						// A body carrying "error_code" goes to handleWeiboError instead of the
						// user lookup. A body without "ids" throws JSONException, which leads to
						// the failure toast.
						if(json.has("error_code")){
							String  errcode = json.getString("error_code");
					 		handleWeiboError(errcode);
						}else{
							JSONArray array = json.getJSONArray("ids");
							getXrunUsers(array);
						}
					} catch (JSONException e){
					    e.printStackTrace();
						Utils.toastMsg(R.string.add_user_fail, MainApplication.context);
					}
	            }
			}
		});	    
	}
	
	private void getXrunUsers(JSONArray ids){
		JSONObject param = new JSONObject();		
		try {
			// The id array is sent exactly as Weibo returned it, with the platform fixed to
			// "Weibo".
			param.put("ids", ids);		
			param.put("platform", "Weibo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		XrunConnector conn = new XrunConnector(null, ServerConfig.getInstance());
		conn.doPost("/user/check_users", param, new ResponseCallback(){

			@Override
			public void resultHandler(String resultStr) {

			}

			@Override
			public void faultHandler(int status) {
				mResult.fault(status, getCtx());
			}

			@Override
			public void resultJsonHandler(JSONObject resultJson) {
				OtzLog.d(resultJson.toString());
				List<JSONObject> items = new ArrayList<JSONObject>();
				// If there is no "result" key, an empty list is still delivered as page 1. A
				// malformed entry reports fault -2 instead.
				if(resultJson.has("result")){
					try {
						JSONArray array = resultJson.getJSONArray("result");
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = array.getJSONObject(i);
							items.add(jsonObject);
						}
					}catch (Exception e){
						e.printStackTrace();
						mResult.fault(-2, getCtx());
						return;
					}
				}
				mResult.result(items, 1, getCtx());
			}
		},"json");
	}
	
	private void handleWeiboError(String errorcode){
	
	}
	
	@Override
	public void getItems(int pageno) {
		getItems(pageno, null);
	}

	@Override
	public void getItems(int pageno,Object obj) {
		// The stored object is handed back with every result or fault through getCtx.
		setCtx(obj);
		getWeiboFriends();
	}
	
	@Override
	public void nextItems() {
		
	}
}
