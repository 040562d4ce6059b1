// Stand-in for the iFlytek speech recognizer: runs the device's own recognizer (android.speech) on the main Looper and reports its best result as iFlytek result JSON.
package com.iflytek.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {
    private final Context context;
    private final HashMap<String, String> params = new HashMap<String, String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private android.speech.SpeechRecognizer device;

    private SpeechRecognizer(Context context) {
        this.context = context;
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer r = new SpeechRecognizer(context);
        if (listener != null) {
            r.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Init always reports code 0, which means success; no init failure is ever
                    // reported here.
                    listener.onInit(0);
                }
            });
        }
        return r;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listen(listener);
            }
        });
        return 0;
    }

    public boolean destroy() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (device != null) {
                    device.destroy();
                    device = null;
                }
            }
        });
        return true;
    }

    private void listen(final RecognizerListener listener) {
        if (device == null) {
            device = android.speech.SpeechRecognizer.createSpeechRecognizer(context);
        }
        device.setRecognitionListener(new RecognitionListener() {
            public void onReadyForSpeech(Bundle b) {
            }

            public void onBeginningOfSpeech() {
                listener.onBeginOfSpeech();
            }

            public void onRmsChanged(float db) {
                listener.onVolumeChanged((int) Math.max(0, db));
            }

            public void onBufferReceived(byte[] buffer) {
            }

            public void onEndOfSpeech() {
                listener.onEndOfSpeech();
            }

            public void onError(int error) {
                // The code is the android.speech error number, not an iFlytek error code.
                listener.onError(new SpeechError(error, "recognizer error " + error));
            }

            public void onResults(Bundle results) {
                ArrayList<String> l = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                String text = l == null || l.isEmpty() ? "" : l.get(0);
                try {
                    JSONObject w = new JSONObject().put("w", text);
                    JSONObject ws = new JSONObject().put("cw", new JSONArray().put(w));
                    String json = new JSONObject().put("ws", new JSONArray().put(ws)).toString();
                    // The best candidate arrives once, as a single word with isLast true, where
                    // the iFlytek SDK sends results in several parts.
                    listener.onResult(new RecognizerResult(json), true);
                } catch (JSONException e) {
                    listener.onError(new SpeechError(-1, e.toString()));
                }
            }

            public void onPartialResults(Bundle b) {
            }

            public void onEvent(int type, Bundle b) {
                listener.onEvent(type, 0, 0, b);
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Only "language" is read; every other parameter is stored and has no effect.
        String lang = params.get("language");
        if (lang != null) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang.replace('_', '-'));
        }
        device.startListening(intent);
    }
}
