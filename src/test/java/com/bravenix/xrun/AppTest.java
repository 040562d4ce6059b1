/*
 * Gives the job tests their shared steps. Before each test, a fresh stub server is started and the
 * stored user and cookie store are reset. Tests then drive real activities with launch and click.
 * Waiting works by idling the main looper in 100 ms clock steps and sleeping briefly, so the app's
 * request threads, which run in real time, can deliver their results. nextStarted and follow read
 * the activities the app started from Robolectric's record. The route helpers save data through
 * the app's own Tour, while Client talks to the stub server over HTTP as a second user.
 */
package com.bravenix.xrun;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.bravenix.applib.http.WebTask;
import com.bravenix.stub.StubServer;
import com.bravenix.xrun.activity.LoginActivity;
import com.bravenix.xrun.map.IUpdateTourCallback;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.model.UserInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import org.json.JSONArray;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.net.HttpURLConnection;
import java.io.OutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the job tests: starts the stub server in-process and drives the app's own activities
 * as Android would, waiting for the app's background requests.
 */
@RunWith(AppRunner.class)
public abstract class AppTest {

    /**
     * Replaced before every test, so subclasses can read and change the stub's stored data, such
     * as its tours, directly.
     */
    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
    }

    /** Each test is a fresh install: the stored user and the cookies, held in statics, would outlive it. */
    @Before
    public void freshInstall() throws ReflectiveOperationException {
        // The static g_info is reached by reflection and set to null, and the new cookie store
        // drops any sid the previous test received.
        Field user = UserInfo.class.getDeclaredField("g_info");
        user.setAccessible(true);
        user.set(null, null);
        WebTask.cookiestore = new BasicCookieStore();
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 20 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Up to 400 rounds, each advancing the looper clock 100 ms before the condition is tested:
        // by a failure the app's clock has moved 40 s and the 50 ms sleeps have given real threads
        // at least 20 s. Even a condition that is already true costs one round.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws an AssertionError naming the awaited step, which ends the test.
        fail("timed out waiting for " + what);
    }

    /** Lets the app's clock and background work run for the given time. */
    protected static void settle(long millis) {
        // Rounds up to whole 100 ms steps: settle(250) runs three rounds and moves the clock 300
        // ms, and settle(0) does nothing.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and its listeners are attached when it returns.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The next activity the app started, which must be of the given class. */
    protected static Intent nextStarted(Class<? extends Activity> cls) {
        Intent[] next = new Intent[1];
        waitUntil(cls.getSimpleName() + " to start", () -> {
            // Each poll removes one intent from Robolectric's record, so an intent of another
            // class is dropped and the wait goes on with the next one.
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && cls.getName().equals(next[0].getComponent().getClassName());
        });
        return next[0];
    }

    /** Starts the activity the app opened next, of the given class, with the app's intent. */
    protected static <T extends Activity> T follow(Class<T> cls) {
        // Launching with the app's own intent keeps the extras the app put on it for the new
        // activity to read.
        return launch(cls, nextStarted(cls));
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing id fails here with its number, rather than with a NullPointerException on the
        // click.
        assertNotNull("view " + id, view);
        view.performClick();
    }

    /** Logs in with QQ through LoginActivity, as a user taps it; returns the screen it opens next. */
    protected static Intent loginWithQQ() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.qq_login);
        // The click returns before the login request answers, so the test waits first for the
        // stored user and then for whatever screen the app opens next, of any class.
        waitUntil("QQ login", () -> UserInfo.getUser(login).isLogin());
        Intent[] next = new Intent[1];
        waitUntil("the screen after login", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        return next[0];
    }

    /** Saves a route between two points with the app's Tour, as the logged-in user; returns its id. */
    protected static String saveRoute(String name, double lat, double lng) {
        return saveRoute(name, lat, lng, 0.01, false);
    }

    /** The same with a straight leg of the given span (degrees) as its path, so that it can be run. */
    protected static String saveRoute(String name, double lat, double lng, double span) {
        return saveRoute(name, lat, lng, span, true);
    }

    private static String saveRoute(String name, double lat, double lng, double span, boolean path) {
        Tour tour = route(name, lat, lng, span, path);
        String[] id = new String[1];
        tour.updateTour(RuntimeEnvironment.getApplication(), null, new IUpdateTourCallback() {
            public void onUpdateSuccess(JSONObject result) {
                // optString gives an empty string rather than null for a reply without tour_id, so
                // such a reply still ends the wait below.
                id[0] = result.optString("tour_id");
            }

            public void onUpdateFail(JSONObject result) {
                fail("route not saved: " + result);
            }
        });
        waitUntil("the route to be saved", () -> id[0] != null);
        return id[0];
    }

    /** The Tour of such a route, unsaved. */
    protected static Tour route(String name, double lat, double lng, double span, boolean path) {
        // For example, route(n, 30.0, 120.0, 0.01, true) gives points (30.0, 120.0) and (30.01,
        // 120.01) and one drive step between them whose distance, from AMapUtils, is the
        // straight-line length in metres; the camera centres on the first point at zoom 15.
        Tour tour = new Tour();
        tour.setName(name);
        tour.addPoint(new LatLonPoint(lat, lng));
        tour.addPoint(new LatLonPoint(lat + span, lng + span));
        if (path) {
            DriveStep step = new DriveStep();
            // The step gets its own list holding the tour's two points.
            step.setPolyline(new ArrayList<>(tour.getPoints()));
            step.setDistance(AMapUtils.calculateLineDistance(new LatLng(lat, lng), new LatLng(lat + span, lng + span)));
            DrivePath leg = new DrivePath();
            leg.getSteps().add(step);
            leg.setDistance(step.getDistance());
            tour.addPath(leg);
        }
        tour.setCenter(new LatLng(lat, lng));
        tour.setZoom(15);
        return tour;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Another client of the stub server, logged in over HTTP with its own session. */
    protected static class Client {
        /**
         * name is openid@platform; sid is the session value taken from the server's Set-Cookie and
         * sent back on every later call.
         */
        final String name;
        private String sid;

        Client(String openid, String platform, String nickname) throws Exception {
            name = openid + "@" + platform;
            call("/user/login", "openid", openid, "platForm", platform, "username", nickname == null ? "" : nickname);
        }

        JSONObject call(String path, Object... kv) throws Exception {
            JSONObject body = new JSONObject();
            // kv holds key and value in turn, so it needs an even length and a String at each even
            // index.
            for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
            HttpURLConnection c = (HttpURLConnection) new URL("http://server.example" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (sid != null) c.setRequestProperty("Cookie", "sid=" + sid);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The header is read before the body, and the expression keeps what lies between
            // "sid=" and the first semicolon, so "sid=abc; Path=/" stores abc.
            String cookie = c.getHeaderField("Set-Cookie");
            if (cookie != null) sid = cookie.replaceAll("^sid=([^;]*).*", "$1");
            // getInputStream throws an IOException on an error status, so a failing call ends the
            // test instead of returning an error body.
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        /** Saves a route of km kilometres, run that many times, daysAgo days ago; returns its id. */
        String route(String tourName, double km, int run, int daysAgo) throws Exception {
            // Distances are sent in metres: for km = 2.5 the tour and each run get 2500, and each
            // run gets a duration of (int)(2.5 * 360) = 900.
            JSONObject tour = new JSONObject().put("name", tourName).put("distance", km * 1000)
                .put("points", new JSONArray().put("30.25,120.15").put("30.26,120.16"));
            JSONArray runs = new JSONArray();
            for (int i = 0; i < run; i++) {
                // daysAgo * 86400000L is computed as a long, so a large day count cannot overflow
                // int arithmetic; all runs get the same start time.
                runs.put(new JSONObject().put("distance", km * 1000).put("duration", (int) (km * 360)).put("cost", 100)
                    .put("startTime", System.currentTimeMillis() - daysAgo * 86400000L));
            }
            return call("/tour/put", "tour_name", tourName, "tour", tour.put("workunits", runs)).getString("tour_id");
        }

        JSONArray list(String path, String username) throws Exception {
            // getJSONArray throws if the reply has no "result" array.
            return call(path, "username", username).getJSONArray("result");
        }
    }
}
