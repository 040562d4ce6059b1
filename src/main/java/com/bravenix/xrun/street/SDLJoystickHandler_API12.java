/*
 * Decides for each motion event whether it is consumed, from its source bits and action alone.
 */
package com.bravenix.xrun.street;

import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Claims joystick motion events so they do not fall through to other views; the street renderer
 * takes no joystick input, so their axis values are not passed on.
 */
class SDLJoystickHandler_API12 extends SDLJoystickHandler {
    @Override
    public boolean handleMotionEvent(MotionEvent event) {
        // Both tests must pass. A joystick hover or button action, or a move from a touchscreen,
        // returns false and is left unhandled.
        return (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
                && event.getActionMasked() == MotionEvent.ACTION_MOVE;
    }
}
