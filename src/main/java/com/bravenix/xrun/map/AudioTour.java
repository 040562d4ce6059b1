/*
 * Text-to-speech wrapper: the constructor configures a synthesizer, and start speaks a given text.
 * The listener records progress and marks completion, which callers poll through isFinished and
 * getSpeakPercent.
 */
package com.bravenix.xrun.map;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

public class AudioTour {

    private Context mContext;
    // 语音合成器
    private SpeechSynthesizer mTts;
    private SynthesizerListener mSynListener;
    // 合成比例
    private int speakPercent;
    // 是否合成完毕
    private boolean finished = false;
    public AudioTour(Context c)
    {
        mContext = c;
        SpeechUtility.createUtility(mContext,"appid=YOUR_APP_ID");
        Setting.showLogcat(false);
        // No init listener is passed, so init status is not observed.
        mTts = SpeechSynthesizer.createSynthesizer(mContext, null);
        mTts.setParameter("voice_name","vixf");
        mTts.setParameter("speed","50");
        mTts.setParameter("volume","80");
        mSynListener = new SynthesizerListener() {
            @Override
            public void onSpeakBegin() {

            }

            @Override
            public void onBufferProgress(int i, int i2, int i3, String s) {

            }

            @Override
            public void onSpeakPaused() {

            }

            @Override
            public void onSpeakResumed() {

            }

            @Override
            public void onSpeakProgress(int i, int i2, int i3) {

                speakPercent = i;
            }

            @Override
            public void onCompleted(SpeechError speechError) {
                // Set whether or not speechError is non-null, so finished means only that
                // synthesis ended.
                finished = true;

            }

            @Override
            public void onEvent(int i, int i2, int i3, Bundle bundle) {

            }
        };
    }
    public void start(String text)
    {
        // Reset before speaking so a poller sees false until this utterance completes.
        finished = false;
        mTts.startSpeaking(text, mSynListener);
    }
    public void stop()
    {
        mTts.stopSpeaking();
    }

    public int getSpeakPercent() {
        return speakPercent;
    }

    public void setSpeakPercent(int speakPercent) {
        this.speakPercent = speakPercent;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
