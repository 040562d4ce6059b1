// Stand-in for the Easemob IM SDK message: type, body, sender, receiver, id, time and string attributes.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {
    /**
     * Only TXT exists here, unlike the SDK, which also has image, voice, location and other
     * message types.
     */
    public enum Type {
        TXT
    }

    final Type type;
    final MessageBody body;
    final String from, to, msgId;
    final long msgTime;
    final Map<String, String> attributes = new HashMap<String, String>();

    EMMessage(Type type, MessageBody body, String from, String to, String msgId, long msgTime) {
        this.type = type;
        this.body = body;
        this.from = from;
        this.to = to;
        this.msgId = msgId;
        this.msgTime = msgTime;
    }

    public String getFrom() {
        return from;
    }

    public Type getType() {
        return type;
    }

    public MessageBody getBody() {
        return body;
    }

    public String getStringAttribute(String key, String defaultValue) {
        String v = attributes.get(key);
        return v != null ? v : defaultValue;
    }
}
