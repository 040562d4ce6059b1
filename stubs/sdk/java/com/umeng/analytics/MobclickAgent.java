// Stand-in for the Umeng analytics agent: sends nothing anywhere, only logs what would have been recorded.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static boolean durationTrack = true;

    public static void onResume(Context context) {
        // With duration tracking off this stub skips resume and pause; real Umeng still counts
        // sessions through both.
        if (durationTrack) {
            Log.d(TAG, "resume " + context.getPackageName());
        }
    }

    public static void onPause(Context context) {
        if (durationTrack) {
            Log.d(TAG, "pause " + context.getPackageName());
        }
    }

    public static void onPageStart(String page) {
        Log.d(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "page end " + page);
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void openActivityDurationTrack(boolean b) {
        durationTrack = b;
    }
}
