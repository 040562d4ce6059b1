package com.bravenix.xrun.street;

import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards each generic motion event; the returned value marks it consumed.
 */
class SDLGenericMotionListener_API12 implements View.OnGenericMotionListener {
    // Generic Motion (mouse hover, joystick...) events go here
    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        return StreetView.handleJoystickMotionEvent(event);
    }
}
