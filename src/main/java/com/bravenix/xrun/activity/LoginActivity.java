/*
 * Signs a user in through WeChat, Weibo or QQ, then logs in to the app server with the resulting
 * identity. Weibo and QQ run through an ILogin object, which gets activity results forwarded from
 * onActivityResult. WeChat goes through WXEntryActivity, and its "wechat_code" or "wechat_error"
 * extra is read by processExtraData from onCreate or onNewIntent. The ILoginCallback methods drive
 * the server login, the progress dialog and the final navigation, which depends on whether the
 * runner profile is complete.
 */
package com.bravenix.xrun.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.login.ILogin;
import com.bravenix.xrun.login.ILoginCallback;
import com.bravenix.xrun.login.QQLogin;
import com.bravenix.xrun.login.WechatLogin;
import com.bravenix.xrun.login.WeiboLogin;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;
import com.bravenix.xrun.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseSLActivity implements View.OnClickListener,
        ILoginCallback {

    private ILogin mLogin;
    private XrunConnector conn;
    private UserInfo user;
    private IWXAPI api;
    /**
     * Caller's "action" extra, passed on to whatever screen onLoginSuccess opens; "run_route"
     * selects the route-finished screen when the profile is complete.
     */
    private String action;
    private EditText username_txt;
    private EditText password_txt;
    private ProgressDialog progress;
    /**
     * Counts how often a server login without a valid user has re-run the third-party login;
     * values 0 to 2 allow a retry, so there are at most three retries.
     */
    private int retryCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        action = getIntent().getStringExtra("action");
        findViewById(R.id.login).setOnClickListener(this);
        username_txt = (EditText) findViewById(R.id.username_txt);
        password_txt = (EditText) findViewById(R.id.password_txt);
        findViewById(R.id.wechat_login).setOnClickListener(this);
        findViewById(R.id.weibo_login).setOnClickListener(this);
        findViewById(R.id.qq_login).setOnClickListener(this);
        // conn must exist before processExtraData runs, since a stored valid user goes straight to
        // the server login.
        user = UserInfo.getUser(this);
        conn = new XrunConnector(this, ServerConfig.getInstance());
        processExtraData();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.login:
                OtzLog.i("username", username_txt.getText().toString());
                UIUtils.startMainActivity(getApplicationContext());
                break;
            case R.id.wechat_login:
            	// The WeChat app ID from manifest metadata is registered before the installed
            	// check. If the app is missing, the flow stops with a toast and no dialog.
            	String appId = UIUtils.getMetaData(LoginActivity.this,
                        "wechat_app_id");
            	api = WXAPIFactory.createWXAPI(this, appId);
                api.registerApp(appId);
                if(!api.isWXAppInstalled()) {
                	Utils.toastMsg(R.string.wechat_not_installed, getApplicationContext());
                	return;
                }
                showProgress();
                Intent wechat = new Intent(this, WXEntryActivity.class);
                wechat.putExtra("isauth", "true");
                startActivity(wechat);
                break;
            case R.id.weibo_login:
                showProgress();
                mLogin = new WeiboLogin(this);
                mLogin.doLogin();
                break;
            case R.id.qq_login:
                showProgress();
                mLogin = new QQLogin(this);
                mLogin.doLogin();
                break;
        }
    }
    
    /**
     * setIntent replaces the stored intent, so processExtraData, which reads getIntent, sees the
     * newly arrived extras instead of the launch ones.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        processExtraData();
    }
    
    /**
     * Checks in order. A WeChat code starts the token exchange. A WeChat error closes the dialog
     * and shows a toast only for "wechat_cancel" or "wechat_error". Failing both, a stored valid
     * user goes straight to the server login.
     */
    private void processExtraData() {
        Intent intent = this.getIntent();
        if(intent.getStringExtra("wechat_code") != null) {
            processWechatCode(intent.getStringExtra("wechat_code"));
        } else if (intent.getStringExtra("wechat_error") != null) {
            dismissProgress();
            String resp = intent.getStringExtra("wechat_error");
            if (resp.equals("wechat_cancel")) {
                Utils.toastMsg(R.string.login_cancel, this);
            } else if (resp.equals("wechat_error")) {
                Utils.toastMsg(R.string.login_error, this);
            }
        } else if (user.isValidUserInfo()) {
            onThirdpartLoginSuccess();            
        }        
    }
    
    /**
     * Exchanges the code for tokens by a GET to WeChat's OAuth endpoint, sending the app ID and
     * secret from metadata, the code and the authorization_code grant type. A reply missing
     * openid, access_token, refresh_token or expires_in lands in the JSONException branch.
     */
    private void processWechatCode(String code) {
        String accessTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token";
        JSONObject params = new JSONObject();
        try {
            params.put("appid", UIUtils.getMetaData(LoginActivity.this,
                    "wechat_app_id"));
            params.put("secret", UIUtils.getMetaData(LoginActivity.this,
                    "wechat_app_secret"));
            params.put("code", code);
            params.put("grant_type", "authorization_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        conn.doGet(
            accessTokenUrl,
            params,
            new ResponseCallback() {
            
                @Override
                public void resultHandler(String content) {
    
                }
    
                @Override
                public void resultJsonHandler(JSONObject json) {
                    try {
                        String openId = json.getString("openid");
                        String accesstoken = json.getString("access_token");
                        String refreshToken = json.getString("refresh_token");
                        // Login time is kept in whole seconds; for example, 12,345 ms becomes
                        // "12".
                        String loginTime = String.valueOf(System
                                .currentTimeMillis() / 1000);
                        user.setOpenid(openId);
                        user.setAccessToken(accesstoken);
                        user.setRefreshToken(refreshToken);
                        user.setExpires(json.getString("expires_in"));
                        user.setLoginTime(loginTime);
                        user.setPlatForm("Weixin");
                        mLogin = new WechatLogin(LoginActivity.this);
                        mLogin.doLogin();
                    } catch (JSONException e) {
                        dismissProgress();
                        Utils.toastMsg(R.string.wechat_error, getApplicationContext());
                    }
                }
    
                @Override
                public void faultHandler(int code) {
                    dismissProgress();
                    Utils.toastMsgForInternet(code, getApplicationContext());
                }
            
            }, "json");
    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mLogin is set by a Weibo or QQ login started from this screen.
        if (mLogin != null) {
            mLogin.authorizeCallBack(requestCode, resultCode, data);
        }
    }
    
    /**
     * Each call opens a new dialog and overwrites the reference, so dismissProgress closes only
     * the latest one.
     */
    private void showProgress() {
        progress = ProgressDialog.show(this, null,
                getResources().getString(R.string.login_dialog_loading));
    }
    
    private void dismissProgress() {
        if(progress != null) {
            progress.dismiss();
        }
    }

    /**
     * parseUserInfo fills the shared user from the server reply. If the user is still invalid, the
     * third-party login re-runs while retries remain and mLogin is set. Otherwise
     * onThirdpartLoginFail shows a toast. A stored user reached through processExtraData has no
     * mLogin, so it fails without retrying.
     */
    @Override
    public void onThirdpartLoginSuccess() {
        conn.login(
                new ResponseCallback() {
            @Override
            public void resultJsonHandler(JSONObject json) {
                UIUtils.parseUserInfo(mContext, json);
                if (user.isValidUserInfo()) {
                    onLoginSuccess();
                } else {
                    if (retryCount < 3 && mLogin != null) {
                        retryCount ++;
                        mLogin.doLogin();
                    } else {
                        onThirdpartLoginFail();
                    }
                }
            }

            @Override
			public void resultHandler(String arg0) {
			}

			@Override
			public void faultHandler(int code) {
				dismissProgress();
				Utils.toastMsg(R.string.run_info_fail, LoginActivity.this);
			}

        });
    }

    @Override
    public void onLoginFail() {
        Utils.toastMsg(R.string.login_error, getApplicationContext());
        dismissProgress();
    }

    @Override
    public void onLoginSuccess() {
        // A complete profile goes to the route-finished screen for "run_route", or to the main
        // activity otherwise. An incomplete profile goes to MineEditActivity with "islogin" set.
        // In every case the dialog closes and this screen finishes.
        if(user.getRunnerInfo().isFullInfo()) {
            Intent intent = new Intent();
            if(action!=null&&action.equals("run_route")) {
                intent.setClass(this,RunRouteFinishedActivity.class);
                if(action!=null) {
                    intent.putExtra("action", action);
                }
                startActivity(intent);
            } else {
                UIUtils.startMainActivity(this.getApplicationContext(), action);
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("islogin", "true");
            intent.setClass(this,MineEditActivity.class);
            if(action!=null) {
                intent.putExtra("action", action);
            }
            startActivity(intent);
        }
        dismissProgress();
        this.finish();
    }

    @Override
    public void onLoginCancel() {
        dismissProgress();
        Utils.toastMsg(R.string.login_cancel, getApplicationContext());
    }

	@Override
	public void onThirdpartLoginFail() {
		dismissProgress();
		Utils.toastMsg(R.string.login_error, getApplicationContext());
	}

}
