// Stand-in for the WeChat SDK class WXAPIFactory: acts as the WeChat app, answering at once (no real WeChat code).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    /** Whether the WeChat app counts as installed; a test may turn it off. */
    public static boolean wxAppInstalled = true;

    public static IWXAPI createWXAPI(Context context, String appId) {
        // appId is ignored in this stub; the real factory ties the returned API to that app id.
        return new Api(context);
    }

    private static class Api implements IWXAPI {
        private static final String TYPE = "_wxapi_resp_type";
        private static final String ERR_CODE = "_wxapi_resp_errcode";
        private static final String TRANSACTION = "_wxapi_resp_transaction";
        private static final String CODE = "_wxapi_sendauth_resp_code";
        private static final String STATE = "_wxapi_sendauth_resp_state";

        private final Context mContext;

        Api(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return wxAppInstalled;
        }

        @Override
        public boolean isWXAppInstalled() {
            return wxAppInstalled;
        }

        /**
         * Answers with ERR_OK the way the WeChat app does: an intent to the app's
         * wxapi.WXEntryActivity carrying the answer, started on the main thread. A sign-in answers
         * the code "code_" + a WeChat user id stable per device and app.
         */
        @Override
        public boolean sendReq(BaseReq req) {
            if (!wxAppInstalled) {
                return false;
            }
            String pkg = mContext.getPackageName();
            final Intent intent = new Intent();
            intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
            intent.putExtra(TRANSACTION, req.transaction);
            if (req instanceof SendAuth.Req) {
                String seed = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (seed == null) {
                    seed = pkg;
                }
                intent.putExtra(TYPE, "auth");
                // Unlike the real WeChat sign-in code, which is single-use, this code is the same
                // on every sign-in from the device.
                intent.putExtra(CODE, "code_wxuser" + Integer.toHexString(seed.hashCode()));
                intent.putExtra(STATE, ((SendAuth.Req) req).state);
            } else if (req instanceof SendMessageToWX.Req) {
                intent.putExtra(TYPE, "message");
            } else {
                return false;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mContext.startActivity(intent);
                }
            });
            return true;
        }

        /** Hands the answer an intent carries to handler.onResp; false when it carries none. */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            String type = intent.getStringExtra(TYPE);
            BaseResp resp;
            if ("auth".equals(type)) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(CODE);
                auth.state = intent.getStringExtra(STATE);
                resp = auth;
            } else if ("message".equals(type)) {
                resp = new SendMessageToWX.Resp();
            } else {
                return false;
            }
            resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
            resp.transaction = intent.getStringExtra(TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}
