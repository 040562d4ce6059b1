/*
 * Callbacks a login implementation uses to report success, cancel or failure to its screen.
 */
package com.bravenix.xrun.login;

public interface ILoginCallback {
    public void onLoginSuccess();

    public void onLoginCancel();

    public void onLoginFail();

    public void onThirdpartLoginSuccess();

    public void onThirdpartLoginFail();
}
