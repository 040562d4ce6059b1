package com.bravenix.xrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.bravenix.xrun.activity.NewRunRouteActivity;
import com.bravenix.xrun.activity.RunRouteFinishedActivity;
import com.bravenix.xrun.street.StreetView;
import com.bravenix.xrun.utils.UIUtils;

import java.security.Permission;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class RunJobsTest extends AppTest {

    static class Exit extends SecurityException {}

    @BeforeClass
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
    }

    static void waitForExit() {
        try {
            waitUntil("System.exit", () -> false);
        } catch (Exit e) {
            return;
        }
    }

    @Test
    public void explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        loginWithQQ();
        String id = saveRoute("西湖一圈", 30.25, 120.15, 0.001);
        UIUtils.startRunRouteActivityUseTourID(RuntimeEnvironment.getApplication(), id, false);
        NewRunRouteActivity run = follow(NewRunRouteActivity.class);
        waitUntil("street view", () -> StreetView.mSurface != null);
        StreetView.mSurface.surfaceChanged(StreetView.mSurface.getHolder(), 0, 720, 600);
        View loading = run.findViewById(R.id.run_route_loading);
        waitUntil("loading fade", () -> !shadowOf(loading).getAnimations().isEmpty());
        settle(5000);
        run.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent fin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("XXX " + fin + " " + fin.getExtras());
        waitForExit();
        System.out.println("XXX exited");
        RunRouteFinishedActivity f = launch(RunRouteFinishedActivity.class, fin);
        waitUntil("saved", () -> server.api.tours.get(id).json.optJSONArray("workunits").length() > 0);
        System.out.println("XXX " + server.api.tours.get(id).json);
        System.out.println("XXX " + text(f, R.id.run_route_finish_description));
    }
}
