/*
 * Holds one shared MapConnector, built on first use around a LibConnector made from the given
 * context and the ServerConfig instance. Later calls return that instance and ignore their
 * context. setUserName writes the name to that connector's user manager.
 */
package com.bravenix.xrun.map;

import android.content.Context;

import com.bravenix.applib.UserManager;
import com.bravenix.applib.http.LibConnector;
import com.bravenix.xrun.ServerConfig;

public class MapConnector {
    private LibConnector mConnector;
    private static MapConnector conn;
    public static MapConnector getInstance(Context context) {
        if (conn == null) {
            LibConnector c = new LibConnector(context, ServerConfig.getInstance());
            conn = new MapConnector(c);
        }
        return conn;
    }
    private MapConnector(LibConnector connector) {
        mConnector = connector;
    }
    public void setUserName(String username) {
        UserManager um = mConnector.getUm();
        um.setUsername(username);
    }
}
