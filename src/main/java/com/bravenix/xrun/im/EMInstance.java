/*
 * Wraps the chat SDK's EMChatManager behind one lazily created instance. It logs in and out, with
 * results only written to the log. It builds the receiver and the priority filter for new-message
 * broadcasts, and copies sound and vibrate settings from saved preferences into the SDK's chat
 * options. updateOptions also installs the notification text, title and click handlers;
 * AutoStartServiceReceiver calls it each time it starts the chat service. Text notifications from
 * the fixed system sender show their body, and all others show generic wording.
 */
package com.bravenix.xrun.im;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.chat.TextMessageBody;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.MainApplication;
import com.bravenix.xrun.activity.MainActivity;
import com.bravenix.xrun.prefrence.SettingPrefrence;
import com.bravenix.xrun.utils.Utils;

public class EMInstance 
{
	/**
	 * Created on the first getInstance call; the private constructor keeps other code from making
	 * a second one.
	 */
	private static EMInstance g_eminstance;

	public static EMInstance getInstance()
    {
        if (g_eminstance == null)
        {
            g_eminstance = new EMInstance();
        }
        return g_eminstance;
    }

    private EMInstance()
    {
    }

	public void login(String username)
	{
		// Utils.makeEmPassword derives the password from the username, so callers pass only the
		// name.
		String passwd = Utils.makeEmPassword(username);
		this.login(username, passwd);
	}

	public void login(String username, String passwd)
	{		
		OtzLog.i("emlogin", username);
		// Login runs asynchronously, and the caller never learns the outcome; failures are only
		// logged with the SDK's code and text.
		EMChatManager.getInstance().login(username, passwd, new EMCallBack() {  
			@Override  
			public void onSuccess() {  
				OtzLog.i("emlogin", "success");
			}  

			@Override  
			public void onError(int arg0, String arg1) {  
				OtzLog.i("emloginfailure", String.format("%d:%s", arg0, arg1));
			}  

			@Override  
			public void onProgress(int arg0, String arg1) {  
			}  
		});  
	}
	
	public void logout()
	{
		EMChatManager.getInstance().logout(new EMCallBack()
		{
			@Override
			public void onSuccess()
			{
				OtzLog.i("emlogout", "success");
			}
			
			@Override
			public void onProgress(int progress, String status)
			{
			}
			
			@Override
			public void onError(int code, String message)
			{
				OtzLog.i("emlogout", "failure");
			}
		});
	}

	public BroadcastReceiver getNewMessageReceiver()
	{
		return new NewMessageReceiver();
	}

	public IntentFilter getNewMessageIntentFilter()
	{
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// With priority 3, for an ordered broadcast this receiver runs before receivers registered
		// with a lower priority.
		intentFilter.setPriority(3);
		return intentFilter;
	}
	
	public void notifyOptions()
	{
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		// The sound_flag and vel_flag settings are read again on every call, so calling this after
		// a settings change applies the new values.
		options.setNoticeBySound(SettingPrefrence.getInstance(MainApplication.context).getValue("sound_flag"));
		options.setNoticedByVibrate(SettingPrefrence.getInstance(MainApplication.context).getValue("vel_flag"));
	}

	public void updateOptions()
	{
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();

		notifyOptions();

		options.setNotifyText(new OnMessageNotifyListener()
		{
			@Override  
			public String onNewMessageNotify(EMMessage message) {  
				String atext = "";
				String fromname = message.getFrom();
				// A text message from the fixed system sender is shown as-is; any other message,
				// including a non-text one from that sender, gets a fixed Chinese line prefixed by
				// the sender id.
				if ( message.getFrom().equals("xrun") && message.getType() == EMMessage.Type.TXT)
				{
					TextMessageBody txtbody=(TextMessageBody)message.getBody();  
					atext = txtbody.getMessage(); 
				}
				else
				{
					atext = fromname  + "发来了一条消息哦"; 
				}


				return atext;  
			}  
          
			@Override  
			public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {  
				String atext = "";
				String fromname = message.getFrom();
				if ( message.getFrom().equals("xrun") && message.getType() == EMMessage.Type.TXT)
				{
					TextMessageBody txtbody=(TextMessageBody)message.getBody();
					atext = txtbody.getMessage();  
				}
				else
				{
					// Same sender rule as above; otherwise the line counts senders and messages,
					// e.g. 2 friends and 5 messages.
					atext = fromUsersNum + "个朋友，发来了" + messageNum + "条消息";  
				}
				return atext;  
			}  
          
			// 设置通知标题，比如新消息来的时候，你会在通知栏看到"你有新消息"  
			@Override  
			public String onSetNotificationTitle(EMMessage message) {  
				String ntext = "你有新消息哦";
				if ( message.getFrom().equals("xrun"))
				{
					ntext = "通知";
				}
				return ntext;
			}  
          
			// 设置通知图标资源 
			@Override  
			public int onSetSmallIcon(EMMessage message) {  
				return 0;  
			}  
		});
		

		options.setOnNotificationClickListener(new OnNotificationClickListener()
		{
			// 用户点击通知栏中的Notification后会回调个listener,默认会切换至应用程序主界面。可以设置成direct转向指定页面的intent。  
			@Override  
			public Intent onNotificationClick(EMMessage message) {  
				// Every click opens MainActivity. Text messages also carry the push marker, plus
				// the activity and activity_extra attributes (null if absent), and clear the
				// existing task so MainActivity starts fresh and can route from those extras.
				Intent intent = new Intent(MainApplication.context, MainActivity.class);
				if ( message.getType() == EMMessage.Type.TXT)
				{
					String extra_activity = message.getStringAttribute("activity", null);
					String extra_text = message.getStringAttribute("activity_extra", null);
					intent.putExtra("push", "true");
					intent.putExtra("activity", extra_activity);
					intent.putExtra("activity_extra", extra_text);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				
				return intent;  
			}  
		});
	}
}
