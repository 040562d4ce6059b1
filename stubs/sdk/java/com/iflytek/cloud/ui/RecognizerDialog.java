// Stand-in for the iFlytek recognition dialog: while shown, the stand-in recognizer listens and its result or error goes to the dialog listener.
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

public class RecognizerDialog extends Dialog {
    private final SpeechRecognizer recognizer;
    private final TextView status;
    private RecognizerDialogListener listener;

    public RecognizerDialog(Context context, InitListener initListener) {
        super(context);
        recognizer = SpeechRecognizer.createRecognizer(context, initListener);
        // A plain text line stands in for the SDK's animated listening dialog.
        status = new TextView(context);
        status.setPadding(40, 40, 40, 40);
        setContentView(status);
    }

    public void setParameter(String key, String value) {
        recognizer.setParameter(key, value);
    }

    public void setListener(RecognizerDialogListener l) {
        listener = l;
    }

    @Override
    public void show() {
        super.show();
        status.setText("...");
        recognizer.startListening(new RecognizerListener() {
            public void onVolumeChanged(int volume) {
            }

            public void onBeginOfSpeech() {
                status.setText("((( )))");
            }

            public void onEndOfSpeech() {
                status.setText("...");
            }

            public void onResult(RecognizerResult result, boolean isLast) {
                if (listener != null) {
                    listener.onResult(result, isLast);
                }
            }

            public void onError(SpeechError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }

            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        recognizer.destroy();
    }
}
