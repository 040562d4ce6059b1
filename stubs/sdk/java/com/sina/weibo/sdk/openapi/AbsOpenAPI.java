// Stand-in for the Weibo SDK base of the open API classes: replies, computed by a subclass or fetched from the stub server, reach the listener here (no real Weibo code).
package com.sina.weibo.sdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public abstract class AbsOpenAPI {
    protected final Oauth2AccessToken mAccessToken;

    public AbsOpenAPI(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * Posts the reply to the listener on the main thread, or an invalid-token error (JSON, as
     * ErrorInfo parses it) when the token is not valid.
     */
    protected void answer(final String path, final String reply, final RequestListener listener) {
        // The token is checked only on the device, where the SDK sends it with the request and the
        // server decides.
        final boolean valid = mAccessToken != null && mAccessToken.isSessionValid();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    listener.onComplete(reply);
                } else {
                    listener.onWeiboException(new WeiboException("{\"error\":\"invalid_access_token\","
                            + "\"error_code\":21332,\"request\":\"" + path + "\"}"));
                }
            }
        });
    }
}
