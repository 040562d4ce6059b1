// Stand-in for the QQ SDK class Tencent: signs in as this device's QQ user and reports shares at once (no real QQ code).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    /** Token lifetime in seconds (90 days). */
    private static final String EXPIRES_IN = String.valueOf(90L * 24 * 3600);

    private final QQToken mToken;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void setAccessToken(String token, String expiresIn) {
        mToken.setAccessToken(token, expiresIn);
    }

    public void setOpenId(String openId) {
        mToken.setOpenId(openId);
    }

    public boolean isSessionValid() {
        return mToken.isSessionValid();
    }

    public boolean isReady() {
        return isSessionValid() && mToken.getOpenId() != null;
    }

    public QQToken getQQToken() {
        return mToken;
    }

    /**
     * Starts the session with an openid stable per device and app and answers with openid,
     * access_token and expires_in.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        String seed = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (seed == null) {
            seed = activity.getPackageName();
        }
        String openId = String.format("QQ%08X", seed.hashCode());
        mToken.setOpenId(openId);
        // scope is ignored and no authorization screen appears; the real SDK asks the user in QQ
        // before answering.
        mToken.setAccessToken("at_" + openId, EXPIRES_IN);
        JSONObject json = new JSONObject();
        try {
            json.put("ret", 0);
            json.put("openid", openId);
            json.put("access_token", mToken.getAccessToken());
            json.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        complete(listener, json);
        return 0;
    }

    /** login answers without starting an activity, so there is no result to take here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void logout(Context context) {
        mToken.setOpenId(null);
        mToken.setAccessToken(null, "0");
    }

    public int invite(Activity activity, Bundle params, IUiListener listener) {
        // invite and shareToQQ ignore params and report success at once, so onCancel and onError
        // never arise; the real SDK opens QQ, where the user may cancel.
        complete(listener, new JSONObject());
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        complete(listener, new JSONObject());
    }

    private static void complete(final IUiListener listener, final JSONObject response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
