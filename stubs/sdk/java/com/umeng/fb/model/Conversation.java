// Stand-in for the Umeng feedback conversation: keeps the user's replies in memory.
package com.umeng.fb.model;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private final List<String> replies = new ArrayList<String>();
    private int synced;

    public synchronized void addUserReply(String reply) {
        replies.add(reply);
    }

    /** Returns the replies added since the last call. */
    public synchronized List<String> takeUnsynced() {
        List<String> l = new ArrayList<String>(replies.subList(synced, replies.size()));
        synced = replies.size();
        return l;
    }
}
