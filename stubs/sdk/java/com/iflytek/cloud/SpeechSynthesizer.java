// Stand-in for the iFlytek speech synthesizer: "speaks" the text at the set speed, one character at a time, reporting begin, progress and completion on the main Looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class SpeechSynthesizer {
    private final HashMap<String, String> params = new HashMap<String, String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable speaking;

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer s = new SpeechSynthesizer();
        if (listener != null) {
            s.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return s;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int startSpeaking(final String text, final SynthesizerListener listener) {
        stopSpeaking();
        Setting.log("speak " + text);
        int speed = 50;
        try {
            speed = Math.max(1, Integer.parseInt(params.get("speed")));
        } catch (NumberFormatException e) {
            // default speed
        }
        // At speed 50 a character takes 200 ms.
        final long charMs = 10000 / speed;
        final int n = text.length();
        // No sound is played: each character takes one timed step, and onBufferProgress is never
        // called, unlike the SDK, which synthesizes and plays audio.
        speaking = new Runnable() {
            private int pos;

            @Override
            public void run() {
                if (pos == 0) {
                    listener.onSpeakBegin();
                }
                if (pos < n) {
                    pos++;
                    listener.onSpeakProgress(pos * 100 / n, pos - 1, pos);
                    handler.postDelayed(this, charMs);
                } else {
                    speaking = null;
                    listener.onCompleted(null);
                }
            }
        };
        handler.post(speaking);
        return 0;
    }

    public void stopSpeaking() {
        if (speaking != null) {
            handler.removeCallbacks(speaking);
            speaking = null;
        }
    }
}
