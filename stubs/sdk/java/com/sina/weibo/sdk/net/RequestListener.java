// Stand-in for the Weibo SDK interface RequestListener: reply of an open API call (no real Weibo code).
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {
    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
