/*
 * Logs in with WeChat by reading the user's WeChat profile with an openid and access token already
 * stored on the user. doLogin only fetches the profile. On success it copies the nickname, avatar
 * and gender to the user and tells loginCallback. A parse error clears the user, and a network
 * fault reports failure. isLogin judges the session from the stored login time plus the expiry.
 */
package com.bravenix.xrun.login;

import android.content.Context;
import android.content.Intent;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatLogin extends ILogin {
    public static final String PLATFORM = "Weixin";

    private IWXAPI mWeixin;

    private String code;

    public WechatLogin(Context context) {
        super(context);

        // The app id comes from manifest metadata and is registered with WeChat before any other
        // SDK call.
        String appId = UIUtils.getMetaData(context, "wechat_app_id");

        OtzLog.d("wechatLogin appId " + appId);
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        mWeixin = WXAPIFactory.createWXAPI(mContext, appId);

        // 将该app注册到微信
        mWeixin.registerApp(appId);
    }

    @Override
    public void doLogin() {
        updateUserInfo();
    }

    public void updateUserInfo() {
        String userinfoUrl = "https://api.weixin.qq.com/sns/userinfo";
        JSONObject params = new JSONObject();
        try {
            // Reads both values already saved on the user; this class never sets them itself.
            params.put("openid", user.getOpenid());
            params.put("access_token", user.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        connector.doGet(userinfoUrl, params, new ResponseCallback() {
                    @Override
                    public void resultHandler(String content) {
                    }

                    @Override
                    public void resultJsonHandler(JSONObject json) {
                        try {
                            String nickname = json.getString("nickname");
                            String profile = json.getString("headimgurl");
                            // sex 1 maps to 男; any other value, including 0, maps to 女.
                            if (json.getInt("sex") == 1) {
                                user.getRunnerInfo().setGender("男");
                            } else {
                                user.getRunnerInfo().setGender("女");
                            }
                            user.setProfile(profile);
                            user.setNickname(nickname);
                            OtzLog.d(json.toString());
                            loginCallback.onThirdpartLoginSuccess();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing field wipes the stored user so no half-filled login
                            // remains.
                            user.clear();
                            loginCallback.onThirdpartLoginFail();

                        }
                    }

                    @Override
                    public void faultHandler(int code) {
                        Utils.toastMsgForInternet(code, mContext.getApplicationContext());
                        loginCallback.onThirdpartLoginFail();

                    }
                }
                , "json");
    }

    @Override
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void invite() {

    }

    @Override
    public Boolean isLogin() {
        // Both values are whole seconds stored as text and must parse, or NumberFormatException is
        // thrown. Example: login 1000 plus expiry 7200 gives 8200, which is not below a current
        // time of 8000, so the user is still logged in.
        Long loginTime = Long.parseLong(user.getLoginTime());
        Long expire = Long.parseLong(user.getExpires());
        Long curTime = System.currentTimeMillis() / 1000;

        if ((loginTime + expire) < curTime) return false;
        else return true;
    }
}
