/*
 * Signs in with Sina Weibo through SSO. If a saved or freshly issued token is valid, UsersAPI
 * fetches the profile, which is copied to the user before loginCallback hears of success. Without
 * a valid token, doLogin starts SsoHandler authorization. AuthListener then saves the issued
 * token, uid, expiry and login time and fetches the profile. The hosting activity must forward its
 * results to authorizeCallBack. logout revokes the token on Weibo and then runs the shared server
 * logout.
 */
package com.bravenix.xrun.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.LogoutAPI;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboLogin extends ILogin {
    public static final String PLATFORM = "Weibo";
    public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    /**
     * Permissions requested at authorization, joined into one comma-separated string.
     */
    public static final String SCOPE =
            "email,"
                    + "direct_messages_read,direct_messages_write,"

                    + "friendships_groups_read,friendships_groups_write,"
                    + "statuses_to_me_read,follow_app_official_microblog,"
                    + "invitation_write";

    private WeiboAuth mWeiboAuth;
    private SsoHandler mSsoHandler;
    private UsersAPI mUsersAPI;
    private User mWeiboUserinfo;

    /**
     * Starts empty, so isLogin is false until a token is restored or issued.
     */
    private Oauth2AccessToken mAccessToken = new Oauth2AccessToken();

    public WeiboLogin(Context context) {
        super(context);

        // Restores the session only for a user who last logged in through Weibo; the saved expiry
        // must parse as a long.
        if (user.getPlatForm().equals(PLATFORM) && user.getAccessToken() != ""
                && user.getOpenid() != "" &&
                user.getExpires() != "") {
            mAccessToken.setUid(user.getOpenid());
            mAccessToken.setToken(user.getAccessToken());
            // The expiry is the value saved from getExpiresTime in AuthListener, so it comes back
            // unchanged.
            mAccessToken.setExpiresTime(Long.parseLong(user.getExpires()));
        }

        OtzLog.d(user.getParams().toString());
        OtzLog.d(String.valueOf(mAccessToken.isSessionValid()));

        // The app key comes from manifest metadata.
        String appKey = UIUtils.getMetaData(context, "weibo_app_key");

        OtzLog.d("weibo login key " + appKey);
        mWeiboAuth = new WeiboAuth(mContext, appKey,
                REDIRECT_URL,
                SCOPE);

    }

    @Override
    public void doLogin() {
        // A valid token skips authorization and only refreshes the profile.
        if (mAccessToken.isSessionValid()) {
            updateUserInfo();
        } else {
            // The context must be an Activity, and mSsoHandler is created only here, so
            // authorizeCallBack works only after this branch has run.
            mSsoHandler = new SsoHandler((Activity) mContext, mWeiboAuth);
            mSsoHandler.authorize(new AuthListener());
            OtzLog.d("authorize");
        }
    }

    public void updateUserInfo() {
        OtzLog.i("updateuserinfo");
        mUsersAPI = new UsersAPI(mAccessToken);
        if (mAccessToken != null && mAccessToken.isSessionValid()) {
            // uid is kept as text and must parse as a long for UsersAPI.show.
            long uid = Long.parseLong(mAccessToken.getUid());
            mUsersAPI.show(uid, mListener);
        }
    }

    private RequestListener mListener = new RequestListener() {

        @Override
        public void onComplete(String response) {
            // An empty response reports neither success nor failure.
            if (!TextUtils.isEmpty(response)) {
                // 调用 User#parse 将JSON串解析成User对象
                OtzLog.i("weibores", response);
                User mWeiboUser = User.parse(response);
                user.setNickname(mWeiboUser.screen_name);
                // Swaps the avatar size segment, e.g. .../50/x.jpg becomes .../180/x.jpg.
                String profile = mWeiboUser.profile_image_url.replace("/50/", "/180/");
                user.setProfile(profile);
                String gender = mWeiboUser.gender;
                OtzLog.d(gender);
                // Only "m" maps to 男; any other gender code maps to 女.
                if (gender.equals("m")) {
                    user.getRunnerInfo().setGender("男");
                } else {
                    user.getRunnerInfo().setGender("女");
                }
                loginCallback.onThirdpartLoginSuccess();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            OtzLog.e("weibo", ErrorInfo.parse(e.getMessage()).toString());
            Utils.toastMsg(R.string.weibo_error,
                    mContext.getApplicationContext());

            loginCallback.onThirdpartLoginFail();
        }

    };

    @Override
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        // Passes the activity result on so the SSO flow can call AuthListener; this needs doLogin
        // to have created mSsoHandler.
        mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    @Override
    public void invite() {

    }

    @Override
    public void logout() {
        //退出登陆，注销
        new LogoutAPI(mAccessToken).logout(new LogOutRequestListener());
        // Runs right after the revoke request is sent, without waiting for its answer; its
        // callbacks end in quitApp.
        super.logout();
    }

    @Override
    public Boolean isLogin() {
        OtzLog.d(String.valueOf(mAccessToken.isSessionValid()));
        return mAccessToken.isSessionValid();
    }


    private class LogOutRequestListener implements RequestListener {
        @Override
        public void onComplete(String response) {
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String value = obj.getString("result");
                    // Clears the stored token only when Weibo answers with result true, in any
                    // letter case.
                    if ("true".equalsIgnoreCase(value)) {
                        user.setAccessToken("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(mContext, "退出失败", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Receives the SSO authorization result; a cancel, an invalid token or an exception each reach
     * loginCallback.
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onCancel() {
            loginCallback.onLoginCancel();
        }

        @Override
        public void onComplete(Bundle values) {
            OtzLog.d("成功");
            // Replaces the restored token with the one parsed from the authorization bundle.
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {

                String accessToken = mAccessToken.getToken();
                String openid = mAccessToken.getUid();
                long expires_in = mAccessToken.getExpiresTime();
                String loginTime = String.valueOf(System.currentTimeMillis() / 1000);

                user.setAccessToken(accessToken);
                // Stores getExpiresTime as text, which the constructor parses back.
                user.setExpires(String.valueOf(expires_in));
                user.setOpenid(openid);
                user.setLoginTime(loginTime);
                user.setPlatForm(PLATFORM);

                Toast.makeText(mContext,
                        "登录成功",
                        Toast.LENGTH_SHORT).show();

                // The profile fetch reports the final success through mListener.
                updateUserInfo();

            } else {
                OtzLog.d("失败");
                String code = values.getString("code");
                String message = "认证失败";
                if (!TextUtils.isEmpty(code)) {
                    message += "\nObtained the code: " + code;
                }
                OtzLog.d("message");
                Utils.toastMsg(R.string.weibo_error,
                        mContext.getApplicationContext());
                loginCallback.onThirdpartLoginFail();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            OtzLog.d("失败");
            Utils.toastMsg(R.string.weibo_error,
                    mContext.getApplicationContext());
            loginCallback.onThirdpartLoginFail();
        }
    }
}
