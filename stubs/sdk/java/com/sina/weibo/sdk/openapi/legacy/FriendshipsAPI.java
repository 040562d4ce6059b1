// Stand-in for the Weibo SDK class FriendshipsAPI (legacy): friends ids from a list kept here (no real Weibo code).
package com.sina.weibo.sdk.openapi.legacy;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.AbsOpenAPI;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class FriendshipsAPI extends AbsOpenAPI {
    /** Weibo ids the signed-in user follows; empty by default, a test may fill it. */
    public static final List<Long> FRIEND_IDS = new ArrayList<Long>();

    public FriendshipsAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    /** Answers {"ids":[..],"next_cursor":..,"previous_cursor":..,"total_number":..}. */
    public void friendsIds(long uid, int count, int cursor, RequestListener listener) {
        int total = FRIEND_IDS.size();
        int start = Math.min(cursor, total);
        int end = Math.min(total, start + count);
        JSONArray ids = new JSONArray(FRIEND_IDS.subList(start, end));
        answer("/2/friendships/friends/ids.json", "{\"ids\":" + ids + ",\"next_cursor\":"
                + (end < total ? end : 0) + ",\"previous_cursor\":" + cursor
                + ",\"total_number\":" + total + "}", listener);
    }
}
