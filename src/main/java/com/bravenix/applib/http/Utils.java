package com.bravenix.applib.http;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Utils {

    public static void toastMsg(String str, Context context) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * The Android id of the device, or a random UUID where the device has none. The app stores the
     * result once (first run), so a random id stays fixed for the install.
     */
    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    /**
     * True when the activity on top of the running task belongs to this app, i.e. the app is still
     * in the foreground.
     */
    @SuppressWarnings("deprecation")
    public static boolean isTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ComponentName top = tasks.get(0).topActivity;
        return top != null && context.getPackageName().equals(top.getPackageName());
    }

    public static Date timestampToDate(long ms) {
        return new Date(ms);
    }
}
