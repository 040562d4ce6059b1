// Stand-in for the Umeng feedback agent: the conversation and user info live in memory for the process; sync and updateUserInfo log what they would send.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {
    private static final Conversation conversation = new Conversation();
    private static UserInfo userInfo;

    public FeedbackAgent(Context context) {
    }

    public Conversation getDefaultConversation() {
        return conversation;
    }

    // There is no feedback push or audio feedback here, so there is nothing to close.
    public void closeFeedbackPush() {
    }

    public void closeAudioFeedback() {
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo info) {
        userInfo = info;
    }

    public boolean updateUserInfo() {
        UserInfo info = userInfo;
        Log.i("FeedbackAgent", "user info " + (info == null ? null : info.toJson()));
        return info != null;
    }

    public void sync() {
        for (String reply : conversation.takeUnsynced()) {
            Log.i("FeedbackAgent", "reply " + reply);
        }
    }
}
