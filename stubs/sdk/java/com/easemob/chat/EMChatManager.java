// Stand-in for the Easemob IM SDK chat manager: after login it polls the stub server's /im/poll and delivers each message
// as the new-message broadcast while a screen of the app is in front, else as the SDK's own notification (EMChatOptions);
// it keeps the user for EMChatService.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.easemob.EMCallBack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EMChatManager {
    private static final EMChatManager instance = new EMChatManager();
    /** The preferences that keep the user of the last login. */
    static final String PREFS = "easemob";

    private final EMChatOptions options = new EMChatOptions();
    private final Map<String, EMMessage> messages = new ConcurrentHashMap<String, EMMessage>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Thread poller;

    public static EMChatManager getInstance() {
        return instance;
    }

    /** The callback may be null (EMChatService logs in again without one). */
    public void login(final String user, String password, final EMCallBack callback) {
        EMChat.getInstance().context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("user", user).apply();
        poller = new Thread("EMChat poll") {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
                while (poller == this) {
                    try {
                        poll(user);
                    } catch (Exception e) {
                        Log.w("EMChat", "poll failed: " + e);
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        poller.start();
    }

    public void logout(EMCallBack callback) {
        Thread t = poller;
        poller = null;
        if (t != null) {
            t.interrupt();
        }
        callback.onSuccess();
    }

    public String getNewMessageBroadcastAction() {
        return "easemob.newmsg";
    }

    public EMChatOptions getChatOptions() {
        return options;
    }

    public EMMessage getMessage(String msgId) {
        return messages.get(msgId);
    }

    private void poll(String user) throws Exception {
        // Messages arrive by asking the stub server every two seconds, where the SDK keeps a
        // connection open to the chat server.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://server.example/im/poll?user="
                + URLEncoder.encode(user, "UTF-8")).openConnection();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            conn.disconnect();
        }
        JSONArray arr = new JSONArray(out.toString("UTF-8"));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            final EMMessage m = new EMMessage(EMMessage.Type.TXT, new TextMessageBody(o.optString("body")),
                    o.optString("from"), o.optString("to"), o.optString("msgId"), o.optLong("time"));
            // Any other key (e.g. "activity", "activity_extra") becomes a string attribute.
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                if (!k.matches("msgId|from|to|body|time")) {
                    m.attributes.put(k, o.getString(k));
                }
            }
            messages.put(m.msgId, m);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(m);
                }
            });
        }
    }

    private void deliver(EMMessage m) {
        Context c = EMChat.getInstance().context;
        if (c == null) {
            Log.w("EMChat", "not initialised, message dropped: " + m.msgId);
            return;
        }
        if (!EMChat.getInstance().inFront()) {
            options.notify(c, m);
            return;
        }
        Intent intent = new Intent(getNewMessageBroadcastAction());
        intent.setPackage(c.getPackageName());
        intent.putExtra("msgid", m.msgId);
        intent.putExtra("from", m.from);
        c.sendBroadcast(intent);
    }
}
