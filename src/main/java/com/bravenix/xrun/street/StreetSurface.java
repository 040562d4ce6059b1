/*
 * Ties the holder's surface lifecycle to StreetView's static flag and thread. surfaceChanged sets
 * the ready flag and then starts the thread or resumes; surfaceDestroyed pauses and only then
 * clears the flag. StreetView's state is static, so it is shared across every instance of this
 * view. Sensors can be switched on and off by type through this view as listener.
 */
package com.bravenix.xrun.street;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.bravenix.xrun.map.StreetCore;

/**
 * The surface the native street renderer draws into. When Android reports the surface size it
 * marks StreetView's surface ready and starts the SDLMain thread once. A tap goes to
 * StreetCore.touch, the back key to StreetCore.keyPress and generic motion to the joystick
 * handler.
 */
public class StreetSurface extends SurfaceView implements SurfaceHolder.Callback,
        View.OnKeyListener, View.OnTouchListener, SensorEventListener {

    private SensorManager mSensorManager;

    public StreetSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
        // Being focusable in touch mode, and taking focus, lets key events such as Back reach
        // onKey without a trackball or D-pad.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener(this);
        setOnTouchListener(this);
        // setOnGenericMotionListener exists only from API 12, so older devices get no generic
        // motion handling.
        if (Build.VERSION.SDK_INT >= 12) {
            setOnGenericMotionListener(new SDLGenericMotionListener_API12());
        }
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * The Surface is usable only while the holder's surface exists, between surfaceCreated and
     * surfaceDestroyed.
     */
    public Surface getNativeSurface() {
        return getHolder().getSurface();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v("SDL", "surfaceCreated()");
    }

    /**
     * Called after surfaceCreated with the size, and again on every size change. A surface made
     * again after a pause resumes the renderer if the view has focus.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v("SDL", "surfaceChanged(): " + width + "x" + height);
        // The ready flag is set before the thread starts or resumes, so it is already true when
        // either happens.
        StreetView.mIsSurfaceReady = true;
        // A null thread means the first surface. Every later call, including a plain size change,
        // takes the resume path instead.
        if (StreetView.mSDLThread == null) {
            StreetView.mSDLThread = new Thread(new SDLMain(), "SDLThread");
            StreetView.mSDLThread.start();
        } else {
            StreetView.handleResume();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("SDL", "surfaceDestroyed()");
        // Pausing comes first, while the flag still reads ready; the flag is cleared only
        // afterwards.
        StreetView.handlePause();
        StreetView.mIsSurfaceReady = false;
    }

    /**
     * The back key is taken only while StreetCore has a UI handler to pass it to; otherwise the
     * activity handles it.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || StreetCore.uiEventHandler == null) {
            return false;
        }
        // Only key down is forwarded. The matching key up is still consumed, so one press produces
        // one keyPress.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            StreetCore.keyPress(keyCode);
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the lift is forwarded, at its view coordinates. Down and move are consumed too, so
        // the view's own onTouchEvent never sees them.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            StreetCore.touch(event.getX(), event.getY());
        }
        return true;
    }

    public void enableSensor(int sensorType, boolean enabled) {
        Sensor sensor = mSensorManager.getDefaultSensor(sensorType);
        // If the device lacks this sensor type, the call does nothing.
        if (sensor == null) {
            return;
        }
        if (enabled) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            mSensorManager.unregisterListener(this, sensor);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The SDL glue of this build has no entry for accelerometer values, so readings are not
        // passed to the renderer.
    }
}
