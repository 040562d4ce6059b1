/*
 * Signs in through the Tencent QQ SDK and fills the local user with the QQ profile. doLogin starts
 * the SDK login only when no valid session exists. It saves the returned token on the user, and
 * updateUserInfo then fetches the nickname, avatar and gender and reports the result to
 * loginCallback. The constructor restores a session saved by an earlier QQ login. The hosting
 * activity must pass its results to authorizeCallBack for the SDK login to finish.
 */
package com.bravenix.xrun.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.utils.Utils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLogin extends ILogin {
    public static final String PLATFORM = "QQ";
    public static final String mAppid = "YOUR_QQ_APP_ID";
    private Tencent mTencent;
    private UserInfo mInfo;

    public QQLogin(Context context) {
        super(context);
        mTencent = Tencent.createInstance(mAppid, context);

        // A session is restored only when the saved user came from QQ and holds a token, an openid
        // and an expiry, which lets doLogin skip the login screen.
        if (user.getPlatForm().equals(PLATFORM) && user.getAccessToken() != "" && user
                .getOpenid() != "" && user.getExpires() != "") {
            mTencent.setAccessToken(user.getAccessToken(), user.getExpires());
            mTencent.setOpenId(user.getOpenid());
        }
    }

    public void updateUserInfo() {
        OtzLog.i("updateUserInfo", String.valueOf(mTencent.isSessionValid()));
        // The profile request runs only with a valid session; otherwise nothing is reported to
        // loginCallback.
        if (mTencent != null && mTencent.isSessionValid()) {
            IUiListener listener = new IUiListener() {

                @Override
                public void onError(UiError e) {
                    Utils.toastMsg(R.string.qq_get_user_error,
                            mContext.getApplicationContext());
                    loginCallback.onThirdpartLoginFail();
                }

                @Override
                public void onComplete(final Object response) {
                    OtzLog.i("updateUserInfo", response.toString());
                    // figureurl_qq_2 is stored as the profile picture; any missing key jumps to
                    // the catch and reports failure instead of success.
                    JSONObject json = (JSONObject) response;
                    try {
                        String nickname = json.getString("nickname");
                        String profile = json.getString("figureurl_qq_2");
                        String gender = json.getString("gender");
                        user.getRunnerInfo().setGender(gender);
                        user.setNickname(nickname);
                        user.setProfile(profile);

                        loginCallback.onThirdpartLoginSuccess();
                    } catch (JSONException e) {
                        loginCallback.onThirdpartLoginFail();
                        e.printStackTrace();
                    }
                    OtzLog.d(response.toString());
                }

                @Override
                public void onCancel() {
                    loginCallback.onLoginCancel();
                }
            };
            // This UserInfo is the Tencent SDK class, not the app's model of the same name held in
            // user.
            mInfo = new UserInfo(mContext, mTencent.getQQToken());
            mInfo.getUserInfo(listener);
        }
    }

    @Override
    public Boolean isLogin() {
        OtzLog.d(String.valueOf(mTencent.isSessionValid()));
        return mTencent.isSessionValid();
    }

    @Override
    public void doLogin() {
        OtzLog.i(String.valueOf(mTencent.isSessionValid()));
        if (!mTencent.isSessionValid()) {
            IUiListener listener = new IUiListener() {
                protected void doComplete(JSONObject values) {
                    try {
                        String accessToken = values.getString("access_token");
                        String openid = values.getString("openid");
                        String expires_in = values.getString("expires_in");
                        // Login time is stored in whole seconds since the epoch, e.g. 12345678 ms
                        // becomes 12345.
                        String loginTime = String.valueOf(System.currentTimeMillis() / 1000);
                        user.setAccessToken(accessToken);
                        user.setExpires(expires_in);
                        user.setOpenid(openid);
                        user.setLoginTime(loginTime);
                        user.setPlatForm(PLATFORM);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Called after the catch, so the profile fetch is attempted even when a key
                    // was missing from the response.
                    updateUserInfo();
                }

                @Override
                public void onCancel() {
                    loginCallback.onLoginCancel();
                }

                @Override
                public void onComplete(Object response) {
                    // The response carries the access token, so it is not logged
                    OtzLog.d("LOGIN", "complete");
                    doComplete((JSONObject) response);
                }

                @Override
                public void onError(UiError arg0) {

                    Utils.toastMsg(R.string.qq_error,
                            mContext.getApplicationContext());
                    loginCallback.onThirdpartLoginFail();
                }
            };
            // The cast requires the context to be an Activity; the SDK delivers its result through
            // onActivityResult, which must reach authorizeCallBack.
            mTencent.login((Activity) mContext, "all", listener);
        } else {
            // An existing session skips the login screen and only refreshes the profile.
            updateUserInfo();
        }
    }

    @Override
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        // Forwarding the activity result lets the SDK invoke the listener passed to login.
        mTencent.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void logout() {
        // Ends the SDK session first, then runs the server logout, whose callbacks end in quitApp.
        mTencent.logout(mContext);
        super.logout();
    }

    @Override
    public void invite() {
        // Sends an invite only once the SDK reports it is ready; otherwise nothing happens.
        if (mTencent.isReady()) {
            Bundle params = new Bundle();
            params.putString("picurl", "http://imgcache.qq.com/qzone/space_item/pre/0/66768.gif");
            params.putString("desc", "AndroidSdk_2_0: voice description!");
            // appcustom names the sender as openid@platform, e.g. abc@QQ.
            params.putString("appcustom", user.getOpenid() + "@" + user.getPlatForm());
            params.putString("act", "进入应用");
            mTencent.invite((Activity) mContext, params, new BaseUIListener(mContext));
        }
    }

    public Bitmap getPortrait(String url) {
        return null;
    }
}
