/*
 * Base for each sign-in platform: subclasses supply login, invite, activity-result forwarding and
 * session checks, while logout and app exit are shared here. logout sends a GET to the server with
 * this object as its callback. Every outcome, whether a plain result, a JSON result or a fault,
 * ends in quitApp, which wipes the session and restarts the app at the splash screen.
 */
package com.bravenix.xrun.login;

import android.content.Context;
import android.content.Intent;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.http.WebTask;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.activity.SplashActivity;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.im.EMInstance;
import com.bravenix.xrun.model.UserInfo;

import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONObject;

public abstract class ILogin extends ResponseCallback {
    protected Context mContext;
    protected UserInfo user;
    protected XrunConnector connector;

    protected ILoginCallback loginCallback;

    public ILogin() {

    }

    public ILogin(Context context) {
        mContext = context;
        user = UserInfo.getUser(mContext);

        connector = new XrunConnector(mContext, ServerConfig.getInstance());

        // loginCallback stays null unless the context implements ILoginCallback.
        if (context instanceof ILoginCallback) {
            loginCallback = (ILoginCallback) context;
        }
    }

    public void logout() {
        connector.doGet("/user/logout", new JSONObject(), this, "");
    }

    public void quitApp() {
        // Replacing the shared cookie store drops the server session before local user data is
        // cleared.
        WebTask.cookiestore = new BasicCookieStore();
        EMInstance.getInstance().logout();
        UserInfo.getUser(mContext).clear();
        Intent ii = new Intent(mContext, SplashActivity.class);
        ii.putExtra("logout", true);
        // NEW_TASK together with CLEAR_TASK starts the splash screen on an empty task, so no
        // earlier screen can be reached with Back.
        ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(ii);
    }

    @Override
    public void resultHandler(String content) {
        quitApp();
    }

    @Override
    public void resultJsonHandler(JSONObject json) {
        quitApp();
    }

    @Override
    public void faultHandler(int code) {
        quitApp();
    }

    public abstract void doLogin();

    public abstract void invite();

    public abstract void authorizeCallBack(int requestCode, int resultCode, Intent data);

    public abstract Boolean isLogin();
}
