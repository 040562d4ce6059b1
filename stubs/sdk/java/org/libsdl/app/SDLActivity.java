// Stand-in for SDL2's Java glue class SDLActivity: the static entry points the street view calls, as plain Java (no native SDL). The native street-view renderer (stubs/native/streetcore.c) reads mQuit and mPaused.
package org.libsdl.app;

import android.util.Log;

public class SDLActivity {
    static volatile boolean mQuit, mPaused;
    static volatile int mFrames;

    public static void nativeInit() {
        mQuit = false;
        mPaused = false;
        mFrames = 0;
    }

    public static void nativeFlipBuffers() {
        mFrames++;
    }

    public static void nativePause() {
        mPaused = true;
    }

    public static void nativeResume() {
        mPaused = false;
    }

    public static void nativeLowMemory() {
        Log.w("SDL", "low memory after " + mFrames + " frames");
    }

    public static void nativeQuit() {
        mQuit = true;
    }

    public static void handleResume() {
        if (mPaused && !mQuit) {
            nativeResume();
        }
    }
}
