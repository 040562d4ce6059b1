// Stand-in for the ShareSDK class ShareSDK: hands out share platforms by name (no real ShareSDK code).
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
    private static boolean sInitialized;
    private static final HashMap<String, Platform> sPlatforms = new HashMap<String, Platform>();

    public static void initSDK(Context context) {
        // The context is ignored and only a flag is set; ShareSDK itself loads its platform setup
        // here.
        sInitialized = true;
    }

    /** Throws IllegalStateException before initSDK. */
    public static synchronized Platform getPlatform(String name) {
        if (!sInitialized) {
            throw new IllegalStateException("ShareSDK.initSDK not called");
        }
        Platform platform = sPlatforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            sPlatforms.put(name, platform);
        }
        return platform;
    }
}
