// Stand-in for the iFlytek speech SDK settings: whether the stand-ins log to logcat.
package com.iflytek.cloud;

import android.util.Log;

public class Setting {
    private static boolean logcat = true;

    public static void showLogcat(boolean show) {
        logcat = show;
    }

    static void log(String msg) {
        if (logcat) {
            Log.d("iFlytek", msg);
        }
    }
}
