// Stand-in for the Easemob IM SDK's chat service: when started it logs the IM user of the last login back in, so the chat manager polls again.
package com.easemob.chat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EMChatService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String user = getSharedPreferences(EMChatManager.PREFS, MODE_PRIVATE).getString("user", null);
        if (user != null) {
            EMChatManager.getInstance().login(user, null, null);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
