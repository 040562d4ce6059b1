// Stand-in for the Weibo SDK class FriendshipsAPI (legacy): asks the Weibo API host, which the stub server answers, for the friends ids (no real Weibo code).
package com.sina.weibo.sdk.openapi.legacy;

import android.util.Log;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.AbsOpenAPI;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FriendshipsAPI extends AbsOpenAPI {
    private static final String PATH = "/2/friendships/friends/ids.json";

    public FriendshipsAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    /** Answers the host's {"ids":[..],"next_cursor":..,"previous_cursor":..,"total_number":..}. */
    public void friendsIds(final long uid, final int count, final int cursor, final RequestListener listener) {
        new Thread("Weibo friends") {
            @Override
            public void run() {
                try (InputStream in = new URL("https://api.weibo.com" + PATH + "?uid=" + uid + "&count=" + count
                        + "&cursor=" + cursor).openStream()) {
                    answer(PATH, new String(in.readAllBytes(), "UTF-8"), listener);
                } catch (IOException e) {
                    // A failed fetch is only logged and the listener gets no call, where the SDK
                    // would call onWeiboException.
                    Log.w("Weibo", "friends ids failed: " + e);
                }
            }
        }.start();
    }
}
