/*
 * Runs WebTask requests to the app server and puts itself in as the callback, so it sees each
 * reply before the caller does. A relative URL gets the server domain prefix plus device id and
 * username parameters. When a reply has a non-ok status with msg nosession and the user counts as
 * logged in, it logs in again with the stored parameters. After an ok login reply it stores the
 * user info and re-runs a clone of the last task. Each instance keeps only the latest caller
 * callback and task, and a later doGet replaces both.
 */
package com.bravenix.xrun.http;

import android.content.Context;

import com.bravenix.applib.UserManager;
import com.bravenix.applib.http.AbstractServerConfig;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.http.WebTask;
import com.bravenix.xrun.MainApplication;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class XrunConnector extends ResponseCallback {

        private AbstractServerConfig config;
        private WebTask mTask;
        private ResponseCallback childCallBack;
        protected UserManager um;
        private Context mContext;
        /**
         * True while a relogin is pending, so the next JSON reply is treated as the login reply.
         */
        private boolean nosession = false;

        /**
         * A null context makes mContext fall back to MainApplication.context, but um stays null,
         * so no device id or username is added.
         */
        public XrunConnector(Context context, AbstractServerConfig config){
                this.config = config;
                if(context == null){
                        mContext = MainApplication.context;
                }
                else{
                        mContext = context;
                }
                if (context != null) {
                        um = UserManager.getInstance(context);
                }
        }

        public UserManager getUm() {
                return um;
        }

        public void doGet(String url, JSONObject param, ResponseCallback callback, String fmt) {
                doGet(url, param, callback, fmt, WebTask.HTTP_GET);
        }

        public void doPost(String url, JSONObject param, ResponseCallback callback, String fmt) {
                doGet(url, param, callback, fmt, WebTask.HTTP_POST);
        }

        /**
         * Absolute URLs are sent as given, without the extra parameters. JSON errors from adding
         * parameters are ignored.
         */
        public void doGet(String url, JSONObject param, ResponseCallback callback, String fmt, String method) {
                // Saved before the task starts so that replies reach this caller.
                childCallBack = callback;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        try {
                                if(um != null){
                                        param.put("did", um.getDeviceid());
                                        if(um.getUsername() != null)param.put("username", um.getUsername());
                                }
                        } catch (JSONException e) {
                        }
                        url = config.getStringKey("serverDomain") + url;
                }
                mTask = new WebTask(url, param, this, fmt, method, null);
                mTask.execute();
        }

        /**
         * Sends straight to the given callback, with no domain prefix, added parameters or session
         * handling.
         */
        public void doGetXml(String url, JSONObject param, ResponseCallback callback) {
                WebTask mTask = new WebTask(url, param, callback, "xml", null);
                mTask.execute(url);
        }

        @Override
        public void faultHandler(int code) {
                // A failed relogin ends it too.
                nosession = false;
                if (childCallBack != null) {
                        childCallBack.faultHandler(code);
                }
        }

        @Override
        public void resultHandler(String content) {
                if (childCallBack != null) {
                        childCallBack.resultHandler(content);
                }
        }

        @Override
        public void resultJsonHandler(JSONObject json) {
                if(!json.has("status")){
                        childCallBack.resultJsonHandler(json);
                }
                else{
                        try {
                                if (!json.getString("status").equals("ok")) {
                                        // A failed login reply ends the relogin and is reported
                                        // to the caller as fault 0.
                                        if (nosession) {
                                                nosession = false;
                                                childCallBack.faultHandler(0);
                                                return;
                                        }
                                        // A non-ok reply without msg throws here and ends in
                                        // faultHandler(0).
                                        if(json.getString("msg").equals("nosession")){
                                                if(UserInfo.getUser(mContext).isLogin()){
                                                        nosession = true;
                                                        login(this);
                                                }
                                                else{
                                                        childCallBack.faultHandler(0);
                                                }

                                        }
                                        else{
                                                childCallBack.faultHandler(0);
                                        }
                                } else {
                                        // Example: request, then a nosession reply, then login,
                                        // then an ok login reply that stores the user info, then
                                        // the cloned request. The clone's reply arrives with
                                        // nosession false and goes to the caller.
                                        if (nosession) {
                                                UIUtils.parseUserInfo(mContext,json);
                                                nosession = false;
                                                if(mTask != null){
                                                        // The clone's callback is this connector, so its
                                                        // reply goes through this method again.
                                                        mTask.cloneTask().execute();
                                                }
                                        } 
                                        else {
                                                childCallBack.resultJsonHandler(json);
                                        }
                                }
                        } catch (JSONException e) {
                                // A malformed reply is reported to the caller as fault 0 and also
                                // clears nosession.
                                faultHandler(0);
                        }
                }
        }

        /**
         * Posts the user's stored parameters to /user/login. The local task shadows mTask, so the
         * retry still clones the original request.
         */
        public void login(ResponseCallback cb) {
                String url = config.getStringKey("serverDomain") + "/user/login";
                WebTask mTask = new WebTask(url, UserInfo.getUser(mContext).getParams(), cb, "json", WebTask.HTTP_POST, null);
                mTask.execute(url);
        }
}
