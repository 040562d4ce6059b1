/*
 * Runnable for the native rendering thread. It initializes SDL, passes the static texture width
 * and height to StreetCore.nativeSVInit, and logs once that call returns.
 */
package com.bravenix.xrun.street;

import android.graphics.Bitmap;
import android.util.Log;

import com.bravenix.xrun.map.StreetCore;

import org.libsdl.app.SDLActivity;

public class SDLMain implements Runnable {
    public static int textureWidth = 2048;
    public static int textureHeight = 512;
    public static int totalWidth = 4096;
    public static int totalHeight = 2048;
    public static Bitmap g_initialBitmap = null;

    @Override
    public void run() {
        SDLActivity.nativeInit();
        StreetCore.nativeSVInit(720, 600, textureWidth, textureHeight, 0.0f, 1.0f);
        Log.w("SDL", "SDL thread terminated");
    }
}
