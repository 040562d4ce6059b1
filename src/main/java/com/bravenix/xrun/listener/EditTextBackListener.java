/*
 * Declares one no-argument callback, onEditTextBackPress, for other classes to implement.
 */
package com.bravenix.xrun.listener;

public interface EditTextBackListener
{
	public void onEditTextBackPress();
}
