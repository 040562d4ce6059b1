// Stand-in for the QQ SDK interface IUiListener: result of a QQ call (no real QQ code).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
