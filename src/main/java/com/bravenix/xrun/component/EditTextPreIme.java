package com.bravenix.xrun.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.bravenix.xrun.listener.EditTextBackListener;

/**
 * An EditText that tells its listeners when BACK is released while it has focus, before the input
 * method handles the key.
 */
public class EditTextPreIme extends EditText {

	private EditTextBackListener mListener;
	private EditTextBackListener mActivityListener;

	public EditTextPreIme(Context context) {
		super(context);
	}

	public EditTextPreIme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextPreIme(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEditTextBackListener(EditTextBackListener listener) {
		mListener = listener;
	}

	public void setEditTextBackAcitivityListener(EditTextBackListener listener) {
		mActivityListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (mListener != null) {
				mListener.onEditTextBackPress();
			}
			if (mActivityListener != null) {
				mActivityListener.onEditTextBackPress();
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
