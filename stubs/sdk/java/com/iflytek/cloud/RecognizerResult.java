// Stand-in for the iFlytek speech SDK recognition result: JSON text {"ws":[{"cw":[{"w":...}]}]}.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
