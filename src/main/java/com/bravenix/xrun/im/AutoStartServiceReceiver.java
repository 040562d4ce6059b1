/*
 * On any broadcast it is registered for, starts the chat SDK's service within this app's package,
 * then reapplies EMInstance's notification options.
 */
package com.bravenix.xrun.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStartServiceReceiver extends BroadcastReceiver
{
	public void onReceive(Context context, Intent intent) {
		Intent myIntent = new Intent();
        myIntent.setAction("com.easemob.chat.EMChatService");
        myIntent.setPackage(context.getPackageName());
        context.startService(myIntent);

		EMInstance.getInstance().updateOptions();
	}
}
