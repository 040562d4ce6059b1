/*
 * Static bridge between the native street-view engine and the UI. init() stores a quit listener
 * and builds a Handler whose messages 0, 1 and 2 call quit(), quitNormal() and streetTouch();
 * keyPress() and touch() post those messages, so listener calls run on the handler's thread.
 * uninit() drops both, after which keyPress() and touch() do nothing. The native methods have no
 * Java body here.
 */
package com.bravenix.xrun.map;

import android.os.Handler;
import android.os.Message;

import com.bravenix.applib.utils.OtzLog;

public class StreetCore {
    private static IQuitListener g_quitListener;

    public static Handler uiEventHandler;

    public static void uninit() {
        g_quitListener = null;
        uiEventHandler = null;
    }

    public static void init(IQuitListener listener) {
        g_quitListener = listener;
        // new Handler() binds to the Looper of the thread calling init(), which therefore must
        // have one.
        uiEventHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case 0:
                        // Messages queued before uninit() are still delivered, so each case checks
                        // the listener first.
                        if (g_quitListener != null)
                            g_quitListener.quit();
                        break;
                    case 1:
                        if (g_quitListener != null)
                            g_quitListener.quitNormal();
                        break;
                    case 2:
                        if (g_quitListener != null)
                            g_quitListener.streetTouch(msg.arg1, msg.arg2);
                        break;
                }
            }
        };
    }

    /**
     * Every key code ends in message 0, quit(); the code itself is only logged.
     */
    public static void keyPress(int keyCode) {
        OtzLog.i("keyPress", String.valueOf(keyCode));

        if (uiEventHandler != null) {
            uiEventHandler.sendEmptyMessage(0);
        }
    }

    public static void touch(float px, float py) {
        if (uiEventHandler != null) {
            Message m = new Message();
            m.what = 2;
            // Coordinates are truncated toward zero, so 12.9 becomes 12.
            m.arg1 = (int) px;
            m.arg2 = (int) py;
            uiEventHandler.sendMessage(m);
        }
    }

    public native static int nativeSVInit(int outImgWidth, int outImgHeight,
                                          int format, int imgWidth, float imgHeight, float scale);

    public native static int nativeSVImage(byte[] buf, int width, int height,
                                           float angle, float horizontalValue, float verticalValue,
                                           float[] mat, float f, int mode, float _brightness,
                                           float nearValue, float farValue, float[] outMat, int[] outFlag);

    public native static int nativeSVStart();

    public native static boolean isSVInitializeOk();

    public native static int nativeSVStop();


    public static interface IQuitListener {
        public void quit();

        public void quitNormal();

        public void streetTouch(int x, int y);
    }


    public native static void nativeChangeSpeed(float speed);

    public static native void nativeSVFree();
}
