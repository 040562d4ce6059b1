// Stand-in for the Easemob IM SDK entry class: keeps the application context the chat manager broadcasts with,
// and the app's started activities, so that a message arriving while none of them is in front shows as a notification.
package com.easemob.chat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class EMChat {
    private static final EMChat instance = new EMChat();

    Context context;
    private final Set<Activity> started = new HashSet<Activity>();

    public static EMChat getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        started.clear();
        ((Application) this.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity a) {
                started.add(a);
            }

            public void onActivityStopped(Activity a) {
                started.remove(a);
            }

            public void onActivityCreated(Activity a, Bundle state) {
            }

            public void onActivityResumed(Activity a) {
            }

            public void onActivityPaused(Activity a) {
            }

            public void onActivitySaveInstanceState(Activity a, Bundle state) {
            }

            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    /** Whether a screen of the app is in front: started, not stopped and not finishing. */
    boolean inFront() {
        for (Activity a : started) {
            if (!a.isFinishing()) {
                return true;
            }
        }
        return false;
    }
}
