/*
 * Maps a stored platform name to its login implementation and routes logout through that
 * implementation.
 */
package com.bravenix.xrun.login;

import android.content.Context;

import com.bravenix.xrun.model.UserInfo;

public class LoginUtils {
    /**
     * Compares platform with each class's PLATFORM constant; any other name returns null.
     */
    public static ILogin createLogin(Context context, String platform) {
        ILogin mLogin = null;
        if (platform.equals(QQLogin.PLATFORM)) {
            mLogin = new QQLogin(context);
        } else if (platform.equals(WeiboLogin.PLATFORM)) {
            mLogin = new WeiboLogin(context);
        } else if (platform.equals(WechatLogin.PLATFORM)) {
            mLogin = new WechatLogin(context);
        } else if (platform.equals(XrunLogin.PLATFORM)) {
            mLogin = new XrunLogin(context);
        }
        return mLogin;
    }

    /**
     * The platform saved on the user decides which implementation logs out, so it must be one of
     * the four known names.
     */
    public static void logout(Context context) {
        UserInfo user = UserInfo.getUser(context);
        String platform = user.getPlatForm();
        createLogin(context, platform).logout();
    }
}
