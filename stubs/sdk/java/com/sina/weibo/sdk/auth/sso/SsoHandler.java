// Stand-in for the Weibo SDK class SsoHandler: signs in as this device's Weibo user at once (no real Weibo code).
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
    /** Token lifetime in seconds (30 days). */
    private static final long EXPIRES_IN = 30L * 24 * 3600;

    private final Activity mActivity;
    private final WeiboAuth mAuth;

    public SsoHandler(Activity activity, WeiboAuth auth) {
        mActivity = activity;
        mAuth = auth;
    }

    /**
     * Answers on the main thread with "uid", "access_token" and "expires_in". The uid is numeric
     * and stable per device and app.
     */
    public void authorize(final WeiboAuthListener listener) {
        String seed = Settings.Secure.getString(mActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (seed == null) {
            seed = mActivity.getPackageName();
        }
        // No Weibo app or sign-in page is opened: the answer is made up here, where the SDK asks
        // the user to sign in.
        String uid = String.valueOf(1000000000L + (seed.hashCode() & 0x7fffffff));
        final Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", "at_" + mAuth.getAppKey() + "_" + uid);
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        // authorize starts no activity, so no result is waiting here.
    }
}
