/*
 * Wraps a speech recognizer with two entry paths: a dialog started by startDialog, or direct
 * listening via start or startDelay. Both paths parse the JSON result and join the first candidate
 * word of each segment. The text then goes through the character mapping and is handed to the
 * IRecognizerResult callback, or recognizeError is called on failure. finish cancels a pending
 * delayed start and destroys the recognizer.
 */
package com.bravenix.xrun.map;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AudioRecognizer {

    private Activity mContext;
    private SpeechRecognizer recognizer;

    public AudioRecognizer(Activity context)
    {
        mContext = context;
        SpeechUtility.createUtility(mContext.getApplicationContext(), "appid=YOUR_APP_ID");
        // mInitListener is a field initializer and runs before this constructor body, so it is
        // already non-null here.
        recognizer = SpeechRecognizer.createRecognizer(mContext.getApplicationContext(), mInitListener);
        recognizer.setParameter("engine_type", "cloud");
        recognizer.setParameter("vad_bos","5000");
        recognizer.setParameter( "params", "asr_ptt=0");
        recognizer.setParameter("language", "zh_cn");
        recognizer.setParameter("domain", "sms");
        recognizer.setParameter("speech_timeout","5000" );
        // The mapping field is also initialized before this body runs, so these puts are safe
        // despite its later declaration.
        mapping.put('一','1');
        mapping.put('二','2');
        mapping.put('三','3');
        mapping.put('四','4');
        mapping.put('五','5');
        mapping.put('六','6');
        mapping.put('七','7');
        mapping.put('八','8');
        mapping.put('九','9');
        mapping.put('点','.');
    }

    // 语音监听器
    private IRecognizerResult recognizeResult;
    /**
     * Init results are ignored; the status code is not checked.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int i) {

        }
    };


    private void onRecognizeResult(String r)
    {
        // With no callback set, results are dropped silently.
        if (recognizeResult != null)
        {
            recognizeResult.recognizeResult(resultConvert(r));
        }
    }

    private void onRecognizeError()
    {
        if (recognizeResult != null)
        {
            recognizeResult.recognizeError();
        }
    }

    HashMap<Character,Character> mapping = new HashMap<Character, Character>();

    private char convert(char c)
    {
        // Characters outside the table pass through unchanged, so "三点五" becomes "3.5" while an
        // unmapped numeral stays as it was.
        if (mapping.containsKey(Character.valueOf(c)))
            return mapping.get(Character.valueOf(c));
        return c;
    }

    private String resultConvert(String r)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < r.length(); i++)
            sb.append(convert(r.charAt(i)));
        return sb.toString();
    }

    /**
     * Expects {"ws":[{"cw":[{"w":...}]}]} and takes the first candidate of each segment. Any parse
     * failure returns an empty string, so callers see "" rather than an error.
     */
    private String recognizeResult(String r) {

        String s = "";
        try {
            JSONTokener tokener = new JSONTokener(r);
            JSONObject sub = new JSONObject(tokener);
            JSONArray ws = sub.getJSONArray("ws");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ws.length(); i++) {
                sb.append(ws.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
            }
            s = sb.toString();

        } catch (Exception e) {

        }

        return s;
    }

    public void startDialog() {

        // A new dialog is built on every call; iatDialog then refers to the latest one.
        iatDialog = new RecognizerDialog(mContext,mInitListener);
        iatDialog.setParameter("speech_timeout","5000");
        iatDialog.setListener(recognizerDialogListener);
        iatDialog.show();
    }

    private RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener() {
        @Override
        public void onResult(RecognizerResult recognizerResult, boolean b) {

            // The last-result flag is ignored, and the dialog is dismissed after the first
            // delivered result.
            String s = recognizeResult(recognizerResult.getResultString());
            onRecognizeResult(s);
            iatDialog.dismiss();
        }

        @Override
        public void onError(SpeechError speechError) {
            onRecognizeError();
            iatDialog.dismiss();
        }
    };
    private RecognizerListener mListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int i) {

        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onResult(RecognizerResult result, boolean isLast) {
            // Each result callback is delivered separately, so the client callback can fire
            // several times per session. recognizeResult already catches parse errors, so this
            // catch only sees exceptions from elsewhere, such as the client callback.
            try {
                String s = recognizeResult(result.getResultString());
                onRecognizeResult(s);
            }
            catch (Exception e)
            {
                onRecognizeError();
            }
        }

        @Override
        public void onError(SpeechError speechError) {

            onRecognizeError();

        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }
    };


    private RecognizerDialog iatDialog;

    /**
     * new Handler() binds to the constructing thread's Looper, so the constructor must run on a
     * thread that has one.
     */
    private Handler handler = new Handler();
    private Runnable startRunning = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };
    public void start()
    {
        recognizer.startListening(mListener);
    }
    public void startDelay(int milliseconds)
    {
        // Each call posts the same Runnable again; finish removes all pending posts of it.
        handler.postDelayed(startRunning, milliseconds);
    }
    public IRecognizerResult getRecognizeResult() {
        return recognizeResult;
    }

    public void setRecognizeResult(IRecognizerResult recognizeResult) {
        this.recognizeResult = recognizeResult;
    }
    public void finish()
    {
        // Removing the pending start first keeps the runnable from calling startListening after
        // destroy.
        handler.removeCallbacks(startRunning);
        recognizer.destroy();
    }
    public interface IRecognizerResult
    {
        void recognizeResult(String target);
        void recognizeError();
    }


}
