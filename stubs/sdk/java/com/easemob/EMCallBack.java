// Stand-in for the Easemob IM SDK callback interface (no real Easemob code).
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
