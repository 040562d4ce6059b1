// Stand-in for the Weibo SDK class LogoutAPI: revokes the sign-in (no real Weibo code).
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

public class LogoutAPI extends AbsOpenAPI {
    public LogoutAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    /** Answers {"result":"true"} for a valid token and makes the token invalid. */
    public void logout(RequestListener listener) {
        answer("/2/oauth2/revokeoauth2", "{\"result\":\"true\"}", listener);
        if (mAccessToken != null) {
            mAccessToken.setExpiresTime(0);
        }
    }
}
