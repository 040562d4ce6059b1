package com.bravenix.applib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Device id and user name the connectors send with each request ("did", "username"). The device
 * id is the one the app stores under "deviceId" in the private "user_config" preferences; it is
 * read on each call, so an id stored after this instance was made is seen. The user name is held
 * in memory and is null until setUsername is called.
 */
public class UserManager {
    private static final String CONFIG_FILE = "user_config";
    private static UserManager g_instance = null;

    private SharedPreferences mPreference;
    private String username;

    /**
     * The first call's Context is kept; later calls return the same instance.
     */
    public static UserManager getInstance(Context context) {
        if (g_instance == null) {
            g_instance = new UserManager(context);
        }
        return g_instance;
    }

    private UserManager(Context context) {
        mPreference = context.getApplicationContext().getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
    }

    public String getDeviceid() {
        return mPreference.getString("deviceId", "");
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
