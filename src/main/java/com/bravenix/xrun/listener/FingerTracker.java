/*
 * Touch listener that records whether the finger has just left the list, for AutoScrollLoader to
 * read through isFingerUp. When the finger lifts while the list is not flinging, it posts an
 * immediate UPDATE and marks the update as pending.
 */
package com.bravenix.xrun.listener;

import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

public class FingerTracker implements View.OnTouchListener
{
	private AutoScrollLoader mScroll;
	private boolean mFingerUp;
	
	private ScrollHandler     handler;
	
	public FingerTracker(AutoScrollLoader scroll, ScrollHandler sh)
	{
		mScroll = scroll;
		handler = sh;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e)
	{
		int action = e.getAction();
		mFingerUp = (action == MotionEvent.ACTION_UP)
				|| (action == MotionEvent.ACTION_CANCEL);
		if (mFingerUp && mScroll.getmScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
		{
			// Finger off while scrolling is over. Do this again to make sure
			// the pending covers will be updated.
			Message message = handler.obtainMessage(ScrollHandler.UPDATE);
			handler.removeMessages(ScrollHandler.UPDATE);
			mScroll.setmPendingCoversUpdate(true);
			handler.sendMessage(message);
		}
		// Returning false leaves the touch to the list, so scrolling still works.
		return false;
	}

	public boolean isFingerUp()
	{
		return mFingerUp;
	}
}
