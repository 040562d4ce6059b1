package com.bravenix.xrun.listener;

import android.os.Handler;
import android.os.Message;

/**
 * Passes each message's what code to the MessageProc; messages are dropped while no proc is set.
 */
public class ScrollHandler extends Handler
{
	// Run the task associated with the given message based on
	// the message's what code.  
	public static final int UPDATE = 0;
	public static final int SCROLL_END = 1;
	public static final int SCROLLING = 2;
	
	private MessageProc mProc;
	
	public static abstract class MessageProc
	{
		public abstract void run(int msgCode);
	};

	@Override
	public void handleMessage(Message msg)
	{
		if (mProc != null)
		{
			mProc.run(msg.what);
		}
	}

	public MessageProc getmProc()
	{
		return mProc;
	}

	public void setmProc(MessageProc mProc)
	{
		this.mProc = mProc;
	}

}
