// Stand-in for the Easemob IM SDK chat options: keeps the notification settings the app sets.
package com.easemob.chat;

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
}
