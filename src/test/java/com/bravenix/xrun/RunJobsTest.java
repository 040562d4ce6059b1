/*
 * Drives the run screens under Robolectric with the app's street view and sensor threads live,
 * from opening a route through the run to what is saved and where the app goes afterwards. The run
 * screen calls System.exit when it closes. A class-wide SecurityManager turns that call into the
 * Exit exception, waitForExit waits with a never-true condition until it escapes, and the test
 * then picks up and launches the finished-run intent by hand. Street threads and
 * StreetView.mSurface are static and outlive a screen, so stopStreet runs before and after every
 * test, and again inside a test before a second run. Helpers drive the speed slider, camera frames
 * and map taps, and read the server's stored runs and uploads.
 */
package com.bravenix.xrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.bravenix.stub.OwnApi;
import com.bravenix.xrun.activity.LoginActivity;
import com.bravenix.xrun.activity.MainActivity;
import com.bravenix.xrun.activity.MallActivity;
import com.bravenix.xrun.activity.MapActivity;
import com.bravenix.xrun.activity.MapExampleActivity;
import com.bravenix.xrun.activity.NewRunRouteActivity;
import com.bravenix.xrun.activity.RunRouteActivity;
import com.bravenix.xrun.activity.RunRouteFinishedActivity;
import com.bravenix.xrun.activity.RunRoutePrepareActivity;
import com.bravenix.xrun.activity.TestActivity;
import com.bravenix.xrun.activity.TestStreetViewActivity;
import com.bravenix.xrun.component.Slider;
import com.bravenix.xrun.map.RunRouteInternal;
import com.bravenix.xrun.map.StreetCore;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.map.WorkUnit;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.offline.OfflineRoute;
import com.bravenix.xrun.offline.OfflineRoutes;
import com.bravenix.xrun.offline.OfflineRunResults;
import com.bravenix.xrun.prefrence.SettingPrefrence;
import com.bravenix.xrun.prefrence.VoicePrefrence;
import com.bravenix.xrun.sensor.AudioCounter;
import com.bravenix.xrun.sensor.Preview;
import com.bravenix.xrun.sensor.StepCounter;
import com.bravenix.xrun.street.StreetBufferMain;
import com.bravenix.xrun.street.StreetImageBuffer;
import com.bravenix.xrun.street.StreetLoadMain;
import com.bravenix.xrun.street.StreetView;
import com.bravenix.xrun.utils.UIUtils;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Running a route (street view, map, speed, sensors, narration) and what follows a run. The run
 * screen ends the process with System.exit(0) when it closes; the tests trap that call.
 */
public class RunJobsTest extends AppTest {

    /** Thrown instead of ending the JVM when the app calls System.exit. */
    static class Exit extends SecurityException {
    }

    /**
     * checkPermission allows everything, so only exit is blocked; the app's System.exit(0) then
     * throws Exit up its calling stack instead of ending the JVM.
     */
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

    /**
     * The manager is removed after the class, so later test classes run without it.
     */
    @AfterClass
    public static void freeExit() {
        System.setSecurityManager(null);
    }

    /** Stops what a run (also of an earlier test class) left running, as a new process would start clean. */
    @Before
    public void freshStreet() throws InterruptedException {
        // Runs before each test as well, because threads and surface left by an earlier class's
        // run would still feed the static street state.
        stopStreet();
    }

    /** Stops what a run left running (the app's own stops) and waits for its threads, as a new process would start clean. */
    @After
    public void stopRun() throws InterruptedException {
        stopStreet();
    }

    /**
     * The core, loader, buffer and view are stopped, then every thread whose name matches one of
     * the three street thread names is joined for at most 5 s each, so none is still writing when
     * the next run starts.
     */
    static void stopStreet() throws InterruptedException {
        StreetCore.uninit();
        StreetLoadMain.stop();
        StreetBufferMain.stop();
        StreetView.quit();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().matches("SDLThread|Street Loader Thread|Buffer Thread")) {
                t.join(5000);
            }
        }
        // The street view of the next run screen sets it anew.
        StreetView.mSurface = null;
    }

    /** Runs the app until it calls System.exit. */
    static void waitForExit() {
        // With a condition that is never true, waitUntil keeps the app running until System.exit
        // throws Exit out of it, which is swallowed here.
        try {
            waitUntil("System.exit", () -> false);
        } catch (Exit e) {
            return;
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the run screen as Home's start button does and waits for the first street picture. */
    static NewRunRouteActivity run(String tourId, boolean recommend) {
        // UIUtils builds the same intent the app would; the intent is read back as the next
        // started activity and launched.
        UIUtils.startRunRouteActivityUseTourID(app(), tourId, recommend);
        return run(nextStarted(NewRunRouteActivity.class));
    }

    static NewRunRouteActivity run(Intent intent) {
        NewRunRouteActivity run = launch(NewRunRouteActivity.class, intent);
        // The surface exists only once the screen's street view is created. Emitting a 720×600
        // surface change gives it a size. An animation on the loading view marks the first
        // picture, after which isSVInitializeOk must hold.
        waitUntil("the street view", () -> StreetView.mSurface != null);
        shadowOf(StreetView.mSurface).getFakeSurfaceHolder().emitSurfaceChanged(0, 720, 600);
        View loading = run.findViewById(R.id.run_route_loading);
        waitUntil("the first street picture", () -> !shadowOf(loading).getAnimations().isEmpty());
        assertTrue(StreetCore.isSVInitializeOk());
        return run;
    }

    /** Presses a button of the dialog shown last. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** The figure shown in one field of the map panel. */
    static String panel(NewRunRouteActivity run, int field) {
        // Each panel field is an included layout whose value sits in run_route_info_data; its
        // number comes before a space, which km() relies on.
        return ((TextView) run.findViewById(field).findViewById(R.id.run_route_info_data)).getText().toString();
    }

    static double km(NewRunRouteActivity run) {
        return Double.parseDouble(panel(run, R.id.run_route_distance_view).split(" ")[0]);
    }

    JSONArray runs(String tourId) {
        // The runs are read from the server's copy of the tour, one JSON string per saved run.
        OwnApi.Tour t = server.api.tours.get(tourId);
        return t.json.optJSONArray("workunits");
    }

    /** Run with street view and another runner nearby, watch the map, stop and save. */
    @Test
    public void runShowsStreetAndMapThenSaves() throws Exception {
        // A second client reports a location a few metres from the route's coordinates, so the
        // saved run lists it among its friends. The run switches to the map, where time, distance
        // and cost must all rise, and then back to the street view. Back with the negative answer
        // saves and exits: the finished screen gets the street stats and the server gets the run.
        loginWithQQ();
        String id = saveRoute("西湖一圈", 30.25, 120.15, 0.001);
        new Client("neighbour", "QQ", "x").call("/user/location/update_and_nearby", "lat", 30.2501, "lng", 120.1501);
        NewRunRouteActivity run = run(id, false);
        assertTrue(StreetView.mSurface.isShown());
        waitUntil("a street picture shown", () -> {
            try {
                return !StreetLoadMain.getLogStat().contains("\"count\":0");
            } catch (ConcurrentModificationException e) {
                return false; // the loader thread added a pause while the log was read
            }
        });

        click(run, R.id.run_route_switch_fragment);
        // The clock must read 4 to 9 seconds.
        waitUntil("4 s of running on the map", () -> panel(run, R.id.run_route_time_view).matches("00:00:0[4-9]"));
        waitUntil("the distance on the map", () -> km(run) > 0.002);
        waitUntil("the cost on the map", () -> !panel(run, R.id.run_route_power_view).startsWith("0.0 "));
        assertFalse(StreetView.mSurface.isShown());
        assertTrue(run.findViewById(R.id.run_route_switch_fragment).isShown());
        click(run, R.id.run_route_switch_fragment);
        settle(100);
        assertTrue(StreetView.mSurface.isShown());

        run.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitForExit();
        Intent done = nextStarted(RunRouteFinishedActivity.class);
        assertTrue(new JSONObject(done.getStringExtra("streetstats")).getInt("count") > 0);
        RunRouteFinishedActivity fin = launch(RunRouteFinishedActivity.class, done);
        waitUntil("the run on the server", () -> runs(id).length() == 1);
        JSONObject unit = new JSONObject(runs(id).getString(0));
        assertTrue(unit.getDouble("distance") > 1);
        // runners of earlier tests may be near too
        assertTrue(unit.getJSONArray("friends").toString().contains("neighbour@QQ"));
        waitUntil("the save toast", () -> app().getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        // On the 0.15 km route, 剩余 between 0.10 and 0.14 km means the run covered 10 to 50 m.
        assertTrue(text(fin, R.id.run_route_finish_description).matches("全程0\\.15km, 剩余0\\.1[0-4]km"));
    }

    /** Turning the device rebuilds the run screen, its street view included. */
    @Test
    public void runScreenTurns() {
        // recreate rebuilds the activity as a configuration change would; the new instance must
        // have its street view layout again.
        loginWithQQ();
        String id = saveRoute("孤山", 30.256, 120.146, 0.001);
        UIUtils.startRunRouteActivityUseTourID(app(), id, false);
        ActivityController<NewRunRouteActivity> run = Robolectric.buildActivity(NewRunRouteActivity.class,
                nextStarted(NewRunRouteActivity.class)).setup();
        waitUntil("the street view", () -> StreetView.mSurface != null);
        run.recreate();
        assertNotNull(run.get().findViewById(R.id.ostreet_heading_3d));
    }

    /** The route's end in the street view saves the run; a finished route cannot be run again. */
    @Test
    public void routeEndSavesThenShopThenHome() {
        // At 20 km/h the 0.01 km route ends quickly, and the screen exits on its own with the run
        // saved. The finished screen's OK opens the shop with "saved"; a second finished screen
        // built from the same intent goes home with "refresh". Starting the finished route again
        // only toasts and exits.
        loginWithQQ();
        String id = saveRoute("断桥", 30.26, 120.15, 0.0001);
        NewRunRouteActivity run = run(id, false);
        slide(run, 20);
        waitForExit();
        Intent done = nextStarted(RunRouteFinishedActivity.class);
        RunRouteFinishedActivity fin = launch(RunRouteFinishedActivity.class, done);
        waitUntil("the run on the server", () -> runs(id).length() == 1);
        assertTrue(text(fin, R.id.run_route_finish_description).matches("全程0\\.01km, 剩余-?0\\.00km"));

        click(fin, R.id.run_route_finish_ok);
        assertEquals("saved", nextStarted(MallActivity.class).getStringExtra("type"));
        click(launch(RunRouteFinishedActivity.class, done), R.id.run_route_finish_ok);
        assertEquals("refresh", nextStarted(MainActivity.class).getStringExtra("action"));

        UIUtils.startRunRouteActivityUseTourID(app(), id, false);
        follow(NewRunRouteActivity.class);
        waitForExit();
        assertEquals(app().getString(R.string.run_route_finished), ShadowToast.getTextOfLatestToast());
    }

    /** With InChina asking the geocoder: quit without saving opens the shop, stores the run anyway and uploads the frames; cancel goes on running. */
    @Test
    public void quitWithoutSavingOpensShop() throws Exception {
        // The front camera is added before the run so camera mode can start. The first back answer
        // (positive) cancels, and the run goes on. The second (neutral) quits without saving, yet
        // the server still gets the run, and once the shop opens the frames are uploaded as an
        // _unsave zip.
        frontCamera();
        loginWithQQ();
        String id = saveRoute("中央大街", 45.77, 126.62, 0.001);
        NewRunRouteActivity run = run(id, false);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.notice_ok).performClick();
        settle(100);
        stepsOnCamera(run);
        click(run, R.id.run_route_back);
        answer(AlertDialog.BUTTON_POSITIVE);
        settle(1000);
        assertFalse(run.isFinishing());
        click(run, R.id.run_route_back);
        answer(AlertDialog.BUTTON_NEUTRAL);
        waitForExit();
        Intent mall = nextStarted(MallActivity.class);
        assertEquals("unsaved", mall.getStringExtra("type"));
        waitUntil("the forced save", () -> runs(id).length() == 1);
        launch(MallActivity.class, mall);
        waitUntil("the frames uploaded", () -> uploaded(id + "_", "_unsave.zip"));
    }

    /** A guest runs a recommended route, logs in on the finished screen and keeps the run. */
    @Test
    public void guestLogsInToKeepRun() throws Exception {
        // A fresh ANDROID_ID makes a new QQ user, whose server record is edited later. The route
        // is saved as that user, who is then logged out so the run happens as a guest.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "d" + System.nanoTime());
        loginWithQQ();
        OwnApi.User me = server.api.users.get(UserInfo.getUser(app()).getUsername());
        String id = saveRoute("白堤", 30.26, 120.14, 0.001);
        UserInfo.getUser(app()).clear();
        int tours = server.api.tours.size();
        NewRunRouteActivity run = run(id, true);
        run.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitForExit();
        ActivityController<RunRouteFinishedActivity> c = Robolectric.buildActivity(
                RunRouteFinishedActivity.class, nextStarted(RunRouteFinishedActivity.class)).setup();
        RunRouteFinishedActivity fin = c.get();
        assertEquals(app().getString(R.string.login_now), text(fin, R.id.run_route_finish_ok));
        settle(500);
        // Nothing is stored while the runner is a guest.
        assertEquals(tours, server.api.tours.size());

        // The guest's server record gets a full profile before the login below.
        me.gender = "男";
        me.height = "175";
        me.weight = "65";
        me.birthday = "1990-05-01";
        click(fin, R.id.run_route_finish_ok);
        answer(AlertDialog.BUTTON_NEGATIVE);
        LoginActivity login = follow(LoginActivity.class);
        click(login, R.id.qq_login);
        Intent back = nextStarted(RunRouteFinishedActivity.class);
        assertEquals("run_route", back.getStringExtra("action"));
        // LoginActivity lies above it: only singleTask hands the intent to the screen that holds the run
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app().getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        // The login hands back a new intent with action run_route. The finished screen then saves
        // the run as a new tour owned by the user, holding that one run.
        c.newIntent(back);
        waitUntil("the run saved as a new route", () -> server.api.tours.size() == tours + 1);
        // The new tour is taken at index tours of the server map's values, that is, after the
        // existing ones in iteration order.
        OwnApi.Tour copy = server.api.tours.values().toArray(new OwnApi.Tour[0])[tours];
        assertNotEquals(id, copy.id);
        assertEquals(me.name, copy.owner);
        assertEquals(1, copy.json.getJSONArray("workunits").length());
    }

    /** Drags the speed slider to the given km/h, as a finger would. */
    static void slide(NewRunRouteActivity run, float kmh) {
        Slider s = run.findViewById(R.id.run_route_slider);
        // r is a quarter of the height, and 0–20 km/h maps linearly onto the track from r to width
        // − r. For example, a 400×40 slider gives r = 10, so 5 km/h lands at 10 + 380 × 0.25 =
        // 105.
        float r = s.getHeight() / 4f, x = r + (s.getWidth() - 2 * r) * kmh / 20f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            s.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, s.getHeight() / 2f, 0));
        }
    }

    /** Outside China (Google street view) the slider sets the speed; at 0 the runner stands still, then moves on from there. */
    @Test
    public void sliderSetsSpeed() throws InterruptedException {
        // The speed starts at 5.0 km/h, and at 0 the distance holds over 5 real seconds. At 20
        // km/h the runner moves on from the same place. Those 5 s at 20 km/h would be about 28 m,
        // so staying within 15 m of still shows the standing time was not counted.
        loginWithQQ();
        String id = saveRoute("Île de la Cité", 48.853, 2.347, 0.001);
        NewRunRouteActivity run = run(id, false);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.notice_ok).performClick();
        settle(100);
        assertEquals("5.0 km/h", text(run, R.id.run_route_running_speed));
        slide(run, 0);
        assertEquals("0.0 km/h", text(run, R.id.run_route_running_speed));
        click(run, R.id.run_route_switch_fragment);
        settle(1000);
        double still = km(run);
        // 5 s on the run's clock, which is the real one
        Thread.sleep(5000);
        settle(2000);
        assertEquals(still, km(run), 0);
        click(run, R.id.run_route_switch_fragment);
        settle(100);
        slide(run, 20);
        assertEquals("20.0 km/h", text(run, R.id.run_route_running_speed));
        click(run, R.id.run_route_switch_fragment);
        waitUntil("the runner to move on", () -> km(run) > still);
        // a few metres at 20 km/h, not the 5 s stood still
        assertEquals(still, km(run), 0.015);
    }

    /** Switches to camera mode and lets the front camera see 90 frames of a runner's steps. */
    static void stepsOnCamera(NewRunRouteActivity run) throws Exception {
        // manual_view switches to camera mode. The Preview child keeps its camera in a private
        // field, read by reflection, and each frame goes to that camera's preview callback.
        click(run, R.id.run_route_manual_view);
        assertEquals(View.VISIBLE, run.findViewById(R.id.run_route_auto_icon).getVisibility());
        ViewGroup box = run.findViewById(R.id.run_route_camera_view);
        Field f = Preview.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(box.getChildAt(0));
        // 320 × 240 × 3/2 gives 115200 bytes per frame. The fill alternates three dark (40) and
        // three bright (200) frames, 15 cycles over 90 frames, with 100 ms between frames. Each
        // callback gets its own cloned array, untouched by the next fill.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < 90; i++) {
            Arrays.fill(frame, (byte) (i % 6 < 3 ? 40 : 200));
            shadowOf(camera).invokePreviewCallback(frame.clone());
            settle(100);
        }
    }

    /** Without a camera a dialog tells so; the front camera counts steps, the map shows them, the saved run's frames are uploaded. */
    @Test
    public void cameraCountsSteps() throws Exception {
        // With no camera yet, the notice dialog comes first, and ticking no_more_notice stores
        // isShowNotice false. Camera mode then shows the camera_not_exsits message. After
        // frontCamera, the counted steps reach the map panel and the finished intent, and the
        // saved run's frames upload as a _save zip.
        loginWithQQ();
        String id = saveRoute("宝石山", 30.265, 120.145, 0.001);
        NewRunRouteActivity run = run(id, false);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.findViewById(R.id.no_more_notice).performClick();
        notice.findViewById(R.id.notice_ok).performClick();
        settle(100);
        assertFalse(UserInfo.getUser(app()).isShowNotice());
        click(run, R.id.run_route_manual_view);
        assertEquals(app().getString(R.string.camera_not_exsits), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        frontCamera();
        stepsOnCamera(run);
        click(run, R.id.run_route_switch_fragment);
        waitUntil("steps on the map", () -> !panel(run, R.id.run_route_count_view).startsWith("0 "));

        run.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitForExit();
        Intent done = nextStarted(RunRouteFinishedActivity.class);
        assertTrue(done.getIntExtra("count", 0) > 0);
        launch(RunRouteFinishedActivity.class, done);
        waitUntil("the frames uploaded", () -> uploaded(id + "_", "_save.zip"));
    }

    boolean uploaded(String prefix, String suffix) {
        return server.api.uploads.keySet().stream().anyMatch(n -> n.startsWith(prefix) && n.endsWith(suffix));
    }

    static void frontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    /** With narration on, the place the runner passes is spoken, page by page. */
    @Test
    public void narratesPlaces() {
        // The audio flag is a stored preference, so finally sets it back even if a wait fails,
        // leaving later tests without narration. Played texts are looked up by key in the "voice"
        // VoicePrefrence.
        SettingPrefrence.getInstance(app()).setValue(SettingPrefrence.FLAG_AUDIO, true);
        try {
            loginWithQQ();
            String id = saveRoute("龙井", 30.23, 120.13, 0.001);
            NewRunRouteActivity run = run(id, false);
            click(run, R.id.run_route_switch_fragment);
            waitUntil("the province spoken", () -> VoicePrefrence.getInstance(app(), "voice")
                    .isPlayed("province:28.000,120.000省0"));
            waitUntil("the 6th text, on page 2", () -> VoicePrefrence.getInstance(app(), "voice")
                    .isPlayed("building:30.230,120.130号0"));
        } finally {
            SettingPrefrence.getInstance(app()).setValue(SettingPrefrence.FLAG_AUDIO, false);
        }
    }

    /** On my copy of a route run before to 400 m: the street view starts where the runner is. */
    @Test
    public void runOnFromEarlierRun() {
        // A work unit ending at 400 m stands for the earlier run. The fourth buffered panorama
        // must lie within 300 m of the route point at 400 m, as found by
        // RunRouteInternal.findPoint.
        Tour tour = route("苏堤", 30.24, 120.14, 0.01, true);
        WorkUnit before = new WorkUnit();
        before.setEnd(400);
        tour.addWorkUnit(before);
        run(new Intent(app(), NewRunRouteActivity.class).putExtra("tour", tour.toString()));
        StreetImageBuffer.BufferItem[] fourth = new StreetImageBuffer.BufferItem[1];
        waitUntil("panoramas ahead", () -> (fourth[0] = StreetBufferMain.getBuffer().getItem(3)) != null);
        LatLng at = StreetBufferMain.getBuffer().getStreetInfo(fourth[0], false).target;
        assertTrue(AMapUtils.calculateLineDistance(RunRouteInternal.findPoint(tour, 400).getTargetPoint(), at) < 300);
    }

    /** The older run screen, opened as a push would: it loads the route, runs and saves. */
    @Test
    public void oldRunScreenRunsAndSaves() {
        // The prepare screen loads the route from tour_id and starts the older run screen. The
        // auto switch in the map popup starts the run, whose clock must reach 1–9 s before the
        // negative answer saves and exits.
        frontCamera();
        loginWithQQ();
        String id = saveRoute("北山路", 30.258, 120.145, 0.001);
        launch(RunRoutePrepareActivity.class, new Intent(app(), RunRoutePrepareActivity.class).putExtra("tour_id", id));
        RunRouteActivity run = follow(RunRouteActivity.class);
        waitUntil("the street view", () -> StreetView.mSurface != null);
        shadowOf(StreetView.mSurface).getFakeSurfaceHolder().emitSurfaceChanged(0, 720, 600);
        click(run, R.id.run_route_map_container);
        shadowOf(app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.running_auto_switch).performClick();
        TextView time = run.getWindow().getDecorView().findViewById(R.id.action_running_time);
        waitUntil("the run to start", () -> time.getText().toString().matches("00:00:0[1-9]"));
        run.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitForExit();
        launch(RunRouteFinishedActivity.class, nextStarted(RunRouteFinishedActivity.class));
        waitUntil("the run on the server", () -> runs(id).length() == 1);
    }

    /** A push with runningMode 1 records the route for offline use; runningMode 2 replays the record. */
    @Test
    public void offlineRecordAndReplay() throws Exception {
        // runningMode 1 records for 3 s. Back with the negative answer exits with the offline
        // success toast, the route is listed in OfflineRoutes, and its points are rebuilt.
        // stopStreet clears the first screen's threads and surface before the runningMode 2
        // replay. The replay must reach at least the last recorded point's distance, and the
        // replayed tour added to OfflineRunResults keeps its one run.
        loginWithQQ();
        String id = saveRoute("植物园", 30.262, 120.125, 0.001);
        Intent push = new Intent(app(), NewRunRouteActivity.class).putExtra("tour_id", id);
        NewRunRouteActivity rec = run(new Intent(push).putExtra("runningMode", 1));
        settle(3000);
        rec.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitForExit();
        assertEquals(app().getString(R.string.do_offline_success), ShadowToast.getTextOfLatestToast());
        assertEquals(id, new OfflineRoutes(app()).getRoutes().get(0).getTourID());
        List<RunRouteInternal.PointResult> points = OfflineRoute.makeOfflineRoute(app(), id).getPoints();
        assertTrue(points.size() > 1);
        stopStreet();

        run(new Intent(push).putExtra("runningMode", 2));
        waitForExit();
        Tour replayed = Tour.fromString(nextStarted(RunRouteFinishedActivity.class).getStringExtra("tour"));
        assertTrue(replayed.getLatestWU() >= points.get(points.size() - 1).getDistance());
        OfflineRunResults.getInstance(app()).addRoute(replayed);
        assertEquals(1, new OfflineRunResults(app()).getRoutes().get(0).getWorkUnits().size());
    }

    /** The accelerometer and microphone step counters, as far as code can start them. */
    @Test
    public void accelerometerAndMicrophoneCountSteps() {
        // msg.what picks the counter: 0 collects the accelerometer's COUNT values and 1 the
        // microphone's.
        int[] steps = new int[2];
        Handler counts = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                steps[msg.what] += msg.getData().getInt("COUNT");
            }
        };
        SensorManager sm = app().getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        StepCounter acc = new StepCounter(app(), counts);
        acc.startCountStep();
        // 400 samples 10 ms apart span 4 s. z rises from 9.8 to 14.8 for 10 of every 50 samples, a
        // 100 ms peak every 0.5 s, 8 peaks in all.
        for (int i = 0; i < 400; i++) {
            float z = i % 50 < 10 ? 14.8f : 9.8f;
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setTimestamp(i * 10_000_000L).setValues(new float[] {0, 0, z}).build());
        }
        waitUntil("accelerometer steps", () -> steps[0] > 0);
        acc.stopCountStep();

        long[] at = new long[1];
        // 800 of every 4000 samples are 5000 and the rest silent; at carries the position across
        // reads so the pattern continues from one buffer to the next.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, at[0]++) {
                    data[offset + i] = (short) (at[0] % 4000 < 800 ? 5000 : 0);
                }
                return size;
            }
        });
        AudioCounter mic = new AudioCounter(app(), counts);
        mic.startRecording();
        waitUntil("microphone steps", () -> steps[1] > 0);
        mic.stopRecording();
    }

    /** The map demo and test screens, opened as a push would open them. */
    @Test
    public void mapDemoScreens() {
        // MapExampleActivity starts the map in selectroute mode. Finishing with no points and
        // pressing back both toast instead of leaving. Two taps plan a route, and finishing opens
        // TestActivity with an image. runmode labels the button stop, runreport reopens the map
        // with the same tour, and finishing the report closes it.
        launch(MapExampleActivity.class);
        Intent select = nextStarted(MapActivity.class);
        assertEquals("selectroute", select.getStringExtra("mode"));
        MapActivity map = launch(MapActivity.class, select);
        click(map, R.id.new_map_finish);
        assertEquals("请至少选择两点规划线路", ShadowToast.getTextOfLatestToast());
        map.onBackPressed();
        assertEquals("请按按钮操作", ShadowToast.getTextOfLatestToast());
        View mv = find(map.getWindow().getDecorView(), MapView.class);
        tap(mv, 100, 100);
        tap(mv, 200, 300);
        // The pattern matches an empty tip or "0.0", so the wait ends once a real distance shows.
        waitUntil("the route between the taps", () -> !text(map, R.id.txt_new_tip).matches("|0\\.0"));
        click(map, R.id.new_map_finish);
        TestActivity shot = follow(TestActivity.class);
        assertNotNull(((ImageView) shot.findViewById(R.id.test_image)).getDrawable());

        Tour tour = route("演示", 30.25, 120.15, 0.001, true);
        MapActivity run = launch(MapActivity.class, new Intent(app(), MapActivity.class)
                .putExtra("mode", "runmode").putExtra("tour", tour.toString()));
        assertEquals("stop", text(run, R.id.new_map_finish));
        click(run, R.id.new_map_finish);
        launch(MapExampleActivity.class, new Intent(app(), MapExampleActivity.class).putExtra("mode", "runreport"));
        Intent again = nextStarted(MapActivity.class);
        assertEquals("演示", Tour.fromString(again.getStringExtra("tour")).getName());
        MapActivity report = launch(MapActivity.class, again);
        click(report, R.id.new_map_finish);
        assertTrue(report.isFinishing());

        TestStreetViewActivity test = launch(TestStreetViewActivity.class);
        assertNotNull(((ImageView) test.findViewById(R.id.test_imageStreet)).getDrawable());
    }

    static View find(View v, Class<?> cls) {
        // Depth-first search: the first view of the class, the root included, or null.
        if (cls.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    static void tap(View v, float x, float y) {
        // Down and up at one point with no move; settle gives the map 500 ms to handle the tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        settle(500);
    }

    /** A route that cannot be loaded gives its toast and closes the screen. */
    @Test
    public void unknownRouteClosesRunScreen() {
        // An unknown tour id gives the load-failure toast and the screen exits.
        UIUtils.startRunRouteActivityUseTourID(app(), "nosuchroute", false);
        follow(NewRunRouteActivity.class);
        waitForExit();
        assertEquals(app().getString(R.string.load_tour_fail), ShadowToast.getTextOfLatestToast());
    }
}
