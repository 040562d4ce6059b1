/*
 * Joystick handler that handles no motion events and polls no devices.
 */
package com.bravenix.xrun.street;

import android.view.MotionEvent;

class SDLJoystickHandler {
    public boolean handleMotionEvent(MotionEvent event) {
        return false;
    }

    public void pollInputDevices() {
    }
}
