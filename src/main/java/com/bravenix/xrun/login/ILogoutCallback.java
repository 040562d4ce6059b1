/*
 * Two callbacks that report whether a logout succeeded or failed.
 */
package com.bravenix.xrun.login;

public interface ILogoutCallback {
    public void logoutSuccess();
    public void logoutfailed();
}
