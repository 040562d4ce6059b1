// Stand-in for the Weibo SDK class WeiboException: its message is the error reply (no real Weibo code).
package com.sina.weibo.sdk.exception;

public class WeiboException extends Exception {
    public WeiboException(String message) {
        super(message);
    }
}
