package com.bravenix.xrun.login;

import android.content.Context;

import com.bravenix.applib.listener.ShareQQListener;

/**
 * Listener for a QQ invite: an invite is a QQ share, so the outcome is reported as ShareQQListener
 * reports a share (a toast, errors also logged).
 */
public class BaseUIListener extends ShareQQListener {

	public BaseUIListener(Context context) {
		super(context);
	}
}
