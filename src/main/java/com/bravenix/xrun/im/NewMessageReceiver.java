/*
 * Handles the chat SDK's new-message broadcast by looking up the message from the msgid extra.
 * Only for a text message from the fixed system sender does it post its own notification, whose
 * tap opens MainActivity with routing extras. Every post uses one fixed notification id, so a
 * newer message replaces the one shown, and clearNotify removes it. The NotificationManager is
 * fetched on the first post and kept in the instance, so clearNotify does nothing on an instance
 * that has never posted.
 */
package com.bravenix.xrun.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.MainApplication;
import com.bravenix.xrun.activity.MainActivity;

public class NewMessageReceiver extends BroadcastReceiver
{
	/**
	 * Also used as the PendingIntent request code, tying the pending intent to this one
	 * notification slot.
	 */
	private static final int notifiId = 11;
	
	protected NotificationManager notificationManager = null;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String msgId = intent.getStringExtra("msgid");
		EMMessage message = EMChatManager.getInstance().getMessage(msgId);
		MessageBody msgBody = message.getBody();
		
		OtzLog.i("new message");
		
		// Messages from other senders, and non-text messages, post nothing here.
		if ( message.getFrom().equals("xrun") && message.getType() == EMMessage.Type.TXT)
		{
			TextMessageBody txtbody=(TextMessageBody)msgBody;  
			OtzLog.d("message", txtbody.getMessage());    
			String extra_activity = message.getStringAttribute("activity", null);
			String extra_text = message.getStringAttribute("activity_extra", null);
			OtzLog.d("activity", extra_activity);
			OtzLog.d("extra", extra_text);
			
			notifyMessage(message);
		}
	}
	
	public void clearNotify()
	{
		if ( notificationManager != null )
		{
			notificationManager.cancel(notifiId);
		}
	}
	
	private void notifyMessage(EMMessage message)
	{ 
		Context context = MainApplication.context;
		if (notificationManager == null)
		{
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
        // Set ticker, text and title
        TextMessageBody txtbody = (TextMessageBody)message.getBody();  
        mBuilder.setTicker(txtbody.getMessage());
        mBuilder.setContentText(txtbody.getMessage());
        mBuilder.setContentTitle("通知");
		
		// Create an explicit content Intent that starts the main Activity
		Intent resultIntent = new Intent(context, MainActivity.class);
		
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String extra_activity = message.getStringAttribute("activity", null);
		String extra_text = message.getStringAttribute("activity_extra", null);
		resultIntent.putExtra("push", "true");
		resultIntent.putExtra("activity", extra_activity);
		resultIntent.putExtra("activity_extra", extra_text);
		// Clearing the task means a tap restarts MainActivity as the only activity, which then
		// reads the push, activity and activity_extra extras.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		// FLAG_ONE_SHOT lets the pending intent fire only once; the request code matches the
		// notification id, and FLAG_UPDATE_CURRENT gives it this push's extras.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notifiId, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT); 
		mBuilder.setContentIntent(resultPendingIntent);

		//得到Notification  

		Notification nf = mBuilder.build();  
		
		notificationManager.notify(notifiId, nf);
	} 
}
