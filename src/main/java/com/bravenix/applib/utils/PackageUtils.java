package com.bravenix.applib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bravenix.applib.http.AbstractServerConfig;

import org.json.JSONArray;

/**
 * Looks up installed packages. The Taobao package name comes from the config key TAOBAO_PACKAGE,
 * DEFAULT_TAOBAO_PACKAGE when unset.
 */
public class PackageUtils {

    private static PackageInfo getTaobaoInfo(Context context, AbstractServerConfig config) {
        String pkg = config.getStringKey(AbstractServerConfig.TAOBAO_PACKAGE,
                AbstractServerConfig.DEFAULT_TAOBAO_PACKAGE);
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isTaobaoAppInstalled(Context context, AbstractServerConfig config) {
        return getTaobaoInfo(context, config) != null;
    }

    /**
     * The installed version code, 0 when the app is not installed.
     */
    public static int getTaobaoVersion(Context context, AbstractServerConfig config) {
        PackageInfo info = getTaobaoInfo(context, config);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The installed version name, "" when the app is not installed.
     */
    public static String getTaobaoVersionName(Context context, AbstractServerConfig config) {
        PackageInfo info = getTaobaoInfo(context, config);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Package names of the apps the user installed (system apps left out).
     */
    public static JSONArray getAppList(Context context) {
        JSONArray apps = new JSONArray();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (info.applicationInfo == null
                    || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps.put(info.packageName);
            }
        }
        return apps;
    }
}
