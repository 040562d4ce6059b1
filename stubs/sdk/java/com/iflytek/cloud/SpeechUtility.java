// Stand-in for the iFlytek speech SDK utility: there is no speech service to sign in to, so it only logs the app parameters (no real iFlytek code).
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        Setting.log("utility " + params);
        return new SpeechUtility();
    }
}
