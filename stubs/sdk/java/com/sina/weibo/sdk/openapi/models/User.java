// Stand-in for the Weibo SDK model User: the fields the app reads from a users/show reply (no real Weibo code).
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String idstr;
    public String screen_name;
    public String profile_image_url;
    public String gender;

    /** Returns null when the text is not a JSON object. */
    public static User parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            User user = new User();
            // The real SDK User model also reads many more fields, such as name and location,
            // which this stub leaves out.
            user.idstr = obj.optString("idstr");
            user.screen_name = obj.optString("screen_name");
            user.profile_image_url = obj.optString("profile_image_url");
            user.gender = obj.optString("gender");
            return user;
        } catch (JSONException e) {
            return null;
        }
    }
}
