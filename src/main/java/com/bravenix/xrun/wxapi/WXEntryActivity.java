/*
 * Acts as the WeChat SDK entry screen. onCreate registers the API with the app id from manifest
 * meta-data, then starts a login request or sends a share message, depending on the intent extras.
 * WeChat's reply comes back through onNewIntent, where handleIntent dispatches it to onReq or
 * onResp. onResp forwards a login code or an error to LoginActivity, or toasts a share result, and
 * closes the screen. getUserInfo chains two GET requests: it exchanges a code for openid and
 * access_token, then fetches the user info, sending any failure to errorAndQuit.
 */
package com.bravenix.xrun.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.activity.LoginActivity;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private IWXAPI api; // 执行微信操作的api
	/**
	 * Shared by both chained requests in getUserInfo.
	 */
	LibConnector conn = new LibConnector(null, null);
	/**
	 * Holds the raw "isshare" extra from the launching intent, which onResp reads to tell a
	 * cancelled share from a cancelled login. onNewIntent reads its own local copy and does not
	 * update this field.
	 */
	private String isShare;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String appId=UIUtils.getMetaData(this, "wechat_app_id");
        // The API must be created and registered before doAuth, doShare or handleIntent use it.
        api = WXAPIFactory.createWXAPI(this, appId);
        api.registerApp(appId);
        
        Intent intent = getIntent();
        // 微信登录操作
        String isAuth = intent.getStringExtra("isauth");
        // The login and share checks are independent, so an intent carrying both flags starts a
        // login and then a share.
        if (isAuth != null && isAuth.equals("true")) {
        	doAuth();
        }
        
        // 微信分享操作
        isShare = intent.getStringExtra("isshare");
        if (isShare != null && isShare.equals("true")) {
        	doShare(intent);
        }
    }
	
	private void doAuth() {
		SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "xrun";
        // The send result is only logged. A false result leaves the activity open.
        Boolean sent = api.sendReq(req);
        
        OtzLog.d(String.valueOf(sent));
	}
	
	private void doShare(Intent intent) {
		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		String typ = intent.getStringExtra("typ");
		String shareType = intent.getStringExtra("share_type");
		byte[] thumb = intent.getByteArrayExtra("thumb");
		
		OtzLog.i("share", "herer");
		// share_type is optional and falls back to a webpage share, but the other five extras are
		// required. If any of them is missing, a toast is shown and the screen closes.
		if (typ == null || url == null || title == null || content == null || thumb == null) {
			Toast.makeText(getApplicationContext(), "分享参数不全", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		// The image object is built in both branches but is used only when share_type is "img".
		WXImageObject img = new WXImageObject(thumb);
		
		WXMediaMessage msg;
		// With "img" the thumb bytes are shared as the image itself. Otherwise the URL is shared
		// as a page, with the thumb as its preview.
		if (shareType != null && shareType.equals("img")) {
			msg = new WXMediaMessage(img);
		} else {
			msg = new WXMediaMessage(webpage);
			msg.thumbData = thumb;
		}
		
		msg.title = title;
		msg.description = content;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("share");
		req.message = msg;
		// Only the exact value "Wechat" targets a chat session; any other typ goes to the
		// timeline.
		req.scene = typ.equals("Wechat") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		
		OtzLog.i("share", String.valueOf(api.sendReq(req)));
	}
	
	private String buildTransaction(final String type) {
		// Produces "share" followed by the current milliseconds, which onResp recognises through
		// its startsWith("share") check.
		return String.format("%s%d", type, System.currentTimeMillis());
	}
	
	@Override
	public void onReq(BaseReq req) {
		OtzLog.i("request", req.toString());
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        OtzLog.i("response", "intent");
        // 微信分享操作
        String isShare = intent.getStringExtra("isshare");
        if (isShare != null && isShare.equals("true")) {
        	doShare(intent);
        }
        
        // setIntent keeps getIntent current, and handleIntent passes WeChat's callback on to onReq
        // or onResp.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

	
	@Override
	public void onResp(BaseResp resp) {
		OtzLog.i("response", resp.toString());
		OtzLog.i("response errCode", "" + resp.errCode);
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			intent.putExtra("wechat_error", "wechat_error");
			startActivity(intent);
			finish();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			// A cancelled share just closes the screen, while a cancelled login returns to
			// LoginActivity with "wechat_cancel".
			if (this.isShare == null || !this.isShare.equals("true")) {
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				i.putExtra("wechat_error", "wechat_cancel");
				startActivity(i);
			}
			finish();
			break;
		case BaseResp.ErrCode.ERR_OK: // 操作成功
			// The exact class comparison means a subclass of SendAuth.Resp would fall to the
			// branches below.
			if (resp.getClass() == SendAuth.Resp.class) {
				SendAuth.Resp r = (SendAuth.Resp) resp;
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				i.putExtra("wechat_code", r.code);
				this.startActivity(i);
				finish();
				// Returning here skips the shared finish below, because this branch has already
				// finished the activity.
				return ;
			} else if (resp.transaction != null && resp.transaction.startsWith("share")) {
				Utils.toastMsg(R.string.wechat_share, getApplicationContext());
			} else {
				OtzLog.i("wechat", String.format("%s:%s", resp.transaction, resp.getClass().toString()));
				Utils.toastMsg(R.string.wechat_error, getApplicationContext());
			}
			finish();
			break;
		default:
			// Any other error code goes back to login with "wechat_error", just as a denied
			// authorisation does.
			Intent intents = new Intent(getApplicationContext(), LoginActivity.class);
			intents.putExtra("wechat_error", "wechat_error");
			startActivity(intents);
			finish();
			finish();
			break;
		}
	}

	/**
	 * Common failure path for both network steps and for a token reply that cannot be parsed.
	 */
	private void errorAndQuit() {
		OtzLog.i("wx errorAndQuit");
		Toast.makeText(getApplicationContext(), R.string.wechat_get_user_error, Toast.LENGTH_LONG).show();
		finish();
	}
	
	private void getUserInfo(String code) {
		/*
		 * 首先根据code得到openid和access_token
		 */
		String accessTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token";
		JSONObject params = new JSONObject();
		// A JSONException is only printed, and the request is still sent with whatever parameters
		// were set.
		try {
			String appId=UIUtils.getMetaData(this, "wechat_app_id");
			String appSec=UIUtils.getMetaData(this, "wechat_app_secret");
			params.put("appid", appId);
			params.put("secret", appSec);
			params.put("code", code);
			params.put("grant_type", "authorization_code");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The user-info request is nested in this callback, so it runs only once openid and
		// access_token are known.
		conn.doGet(accessTokenUrl, params, new ResponseCallback() {

			@Override
			public void resultHandler(String content) {
			}

			@Override
			public void resultJsonHandler(JSONObject json) {
				try {
					/*
					 * 得到access_token和openid后开始请求用户信息
					 */
					String userinfoUrl = "https://api.weixin.qq.com/sns/userinfo";
					// getString throws if a key is absent, for example in an error reply without
					// openid, and that ends in errorAndQuit.
					String openId = json.getString("openid");
					String accesstoken = json.getString("access_token"); 
					JSONObject p = new JSONObject();
					p.put("openid", openId);
					p.put("access_token", accesstoken);
					conn.doGet(userinfoUrl, p, new ResponseCallback() {

						@Override
						public void resultHandler(String content) {
						}

						@Override
						public void resultJsonHandler(JSONObject json) {
							// 终于取到数据了
							wechatLoginSuccess(json);
						}

						@Override
						public void faultHandler(int code) {
							errorAndQuit();
						}

					}, "json", true);

				} catch (JSONException e) {
					errorAndQuit();
				}
			}

			@Override
			public void faultHandler(int code) {
				errorAndQuit();
			}

		}, "json", true);

	}

	private void wechatLoginSuccess(JSONObject json) {
		// The user-info JSON is only logged here.
		OtzLog.i("wechat_userinfo", json.toString());
	}
}
