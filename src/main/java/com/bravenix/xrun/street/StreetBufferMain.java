/*
 * Holds one shared StreetImageBuffer in static state and runs it on a background thread. init
 * creates the buffer and must come before start, which starts a thread only if none is running.
 * initial and stop forward to the buffer when it exists. When the buffer's run returns or throws,
 * both static fields are cleared, so init is needed again before the next start.
 */
package com.bravenix.xrun.street;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.map.MixRunRoute;

public class StreetBufferMain implements Runnable {
    private static StreetImageBuffer _buffer;
    static Thread mBufferThread;

    public static StreetImageBuffer getBuffer() {
        return _buffer;
    }

    public static void init(Context context, StreetImageBuffer.Type type) {
        _buffer = new StreetImageBuffer(context, 20, 20, type);
    }

    public static void initial(MixRunRoute runContext, LatLng point, float distance) {
        if (_buffer != null) {
            _buffer.initial(runContext, point, distance);
        }
    }

    public static void start() {
        if (mBufferThread == null) {
            mBufferThread = new Thread(new StreetBufferMain(), "Buffer Thread");
            mBufferThread.start();
        }
    }

    public static void stop() {
        if (_buffer != null) {
            _buffer.stop();
        }
    }

    @Override
    public void run() {
        OtzLog.i("StreetBuffer thread", "start");
        try {
            _buffer.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
        _buffer = null;
        mBufferThread = null;
    }
}
