// Stand-in for the Weibo SDK class WeiboAuth: holds the app key (no real Weibo code).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
    private final String mAppKey;

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
    }

    public String getAppKey() {
        return mAppKey;
    }
}
