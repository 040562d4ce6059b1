// Stand-in for the Weibo SDK class UsersAPI: users/show computed from the uid (no real Weibo code).
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI extends AbsOpenAPI {
    public UsersAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    /**
     * Answers the user's JSON: name "weibo" + uid, a 50px avatar URL and a gender taken from the
     * uid's parity.
     */
    public void show(long uid, RequestListener listener) {
        answer("/2/users/show.json", String.format("{\"id\":%d,\"idstr\":\"%d\",\"screen_name\":"
                + "\"weibo%d\",\"profile_image_url\":\"http://tp1.sinaimg.cn/%d/50/0/1\","
                + "\"gender\":\"%s\"}", uid, uid, uid, uid, uid % 2 == 0 ? "m" : "f"), listener);
    }
}
