// Stand-in for the QQ SDK class UserInfo: the signed-in user's profile, computed from the openid (no real QQ code).
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    /**
     * Answers on the main thread with nickname, gender (男/女) and avatar URLs, or an error when
     * the session is not valid.
     */
    public void getUserInfo(final IUiListener listener) {
        final boolean valid = mToken.isSessionValid();
        final JSONObject json = new JSONObject();
        if (valid) {
            String openId = mToken.getOpenId();
            String figure = "http://q.qlogo.cn/qqapp/" + mToken.getAppId() + "/" + openId;
            try {
                // Only these keys are set; a real QQ reply also carries msg, city and the
                // figureurl keys, which are absent here.
                json.put("ret", 0);
                json.put("nickname", "QQ_" + openId.substring(Math.max(0, openId.length() - 4)));
                json.put("gender", (openId.hashCode() & 1) == 0 ? "\u7537" : "\u5973");
                json.put("figureurl_qq_1", figure + "/40");
                json.put("figureurl_qq_2", figure + "/100");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    listener.onComplete(json);
                } else {
                    listener.onError(new UiError(-1, "session not valid", null));
                }
            }
        });
    }
}
