/*
 * A local-only login that needs no external account. doLogin marks the user as an Xrun user and
 * reports success at once, and isLogin always returns true.
 */
package com.bravenix.xrun.login;

import android.content.Context;
import android.content.Intent;

import com.bravenix.xrun.model.UserInfo;

public class XrunLogin extends ILogin {
    public static final String PLATFORM = "Xrun";

    /**
     * These fields hide ILogin's fields of the same names, and the methods here use these.
     */
    private UserInfo user;
    private Context mContext;
    private ILoginCallback loginCallback;

    public XrunLogin(Context context) {
        // The context must implement ILoginCallback, or the cast throws ClassCastException.
        this(context, (ILoginCallback) context);
    }

    public XrunLogin(Context context, ILoginCallback callback) {
        this.mContext = context;
        this.loginCallback = callback;
        user = UserInfo.getUser(mContext.getApplicationContext());
    }

    @Override
    public void doLogin() {
        // 完全本地用户
        user.setOpenid("default");
        user.setPlatForm(PLATFORM);
        user.setAccessToken("xrun");
        loginCallback.onThirdpartLoginSuccess();
    }

    @Override
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void invite() {

    }

    @Override
    public Boolean isLogin() {
        return true;
    }
}
