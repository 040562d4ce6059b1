// Stand-in for the Easemob IM SDK chat options: keeps the notification settings the app sets, and shows a message
// as the SDK's own notification with them (title and text from the app's listener, its tap, sound and vibrate).
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

public class EMChatOptions {
    boolean noticeBySound = true, noticedByVibrate = true;
    OnMessageNotifyListener notifyListener;
    OnNotificationClickListener clickListener;

    public void setNoticeBySound(boolean b) {
        noticeBySound = b;
    }

    public void setNoticedByVibrate(boolean b) {
        noticedByVibrate = b;
    }

    public void setNotifyText(OnMessageNotifyListener l) {
        notifyListener = l;
    }

    public void setOnNotificationClickListener(OnNotificationClickListener l) {
        clickListener = l;
    }

    /**
     * notifyListener and clickListener must both be set before a message is notified here, where
     * the SDK uses its own text and tap when they are not set.
     */
    void notify(Context c, EMMessage m) {
        int icon = notifyListener.onSetSmallIcon(m);
        Notification n = new Notification.Builder(c).setSmallIcon(icon != 0 ? icon : c.getApplicationInfo().icon)
                .setContentTitle(notifyListener.onSetNotificationTitle(m)).setContentText(notifyListener.onNewMessageNotify(m))
                .setDefaults((noticeBySound ? Notification.DEFAULT_SOUND : 0) | (noticedByVibrate ? Notification.DEFAULT_VIBRATE : 0))
                .setContentIntent(PendingIntent.getActivity(c, 0, clickListener.onNotificationClick(m), PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true).build();
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, n);
    }
}
