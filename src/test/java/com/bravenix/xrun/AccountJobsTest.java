/*
 * Drives the real activities under Robolectric against the test server held by AppTest. Each test
 * checks the screens started and what the server recorded: its users, sessions looked up by the
 * app's sid cookie, and call logs per path. Many tests count log entries before acting and then
 * wait for the count to grow, so entries left by earlier calls are not mistaken for this one. The
 * helpers below filter those logs, read the session cookie and compare image views with the image
 * loader's cache.
 */
package com.bravenix.xrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.http.WebTask;
import com.bravenix.stub.OwnApi;
import com.bravenix.xrun.activity.LoginActivity;
import com.bravenix.xrun.activity.MainActivity;
import com.bravenix.xrun.activity.MineEditActivity;
import com.bravenix.xrun.activity.RegisterActivity;
import com.bravenix.xrun.activity.SplashActivity;
import com.bravenix.xrun.activity.UserStatsActivity;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.wxapi.WXEntryActivity;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** Start-up and account jobs: splash, intro, survey, the sign-ins, relogin, login gate, logout, statistics. */
public class AccountJobsTest extends AppTest {

    /**
     * The Robolectric application, used as the Context for settings, system services and intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private UserInfo user;

    /** A new device per test, so that each sign-in makes a new user on the shared server. */
    @Before
    public void newDevice() {
        // The fixed prefix and a random UUID give each test a distinct id, written before the user
        // is fetched.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "acct" + UUID.randomUUID());
        user = UserInfo.getUser(app);
    }

    private static void toast(String text) {
        // Polls until the latest toast has this text, so a toast shown after an asynchronous step
        // is still caught. A toast with other text does not end the wait.
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private List<JSONObject> logs(String path) {
        List<JSONObject> l = new ArrayList<>();
        // Iterates under the server api object's monitor and returns a separate list, which the
        // caller can keep using afterwards.
        synchronized (server.api) {
            for (JSONObject o : server.api.logs) {
                if (path.equals(o.optString("path"))) l.add(o);
            }
        }
        return l;
    }

    private static String sid() {
        // Returns the first cookie named sid in WebTask's shared store, or null when there is
        // none.
        for (Cookie c : WebTask.cookiestore.getCookies()) {
            if (c.getName().equals("sid")) return c.getValue();
        }
        return null;
    }

    /** Whether the view shows the picture the image loader fetched from the URL. */
    private static boolean shows(ImageView view, String url) {
        MemoryCacheAware<String, Bitmap> cache = ImageLoader.getInstance().getMemoryCache();
        // Entries are matched by URL plus "_" as a key prefix, whatever follows it. The view must
        // hold that very Bitmap object, not an equal one.
        for (String key : cache.keys()) {
            if (key.startsWith(url + "_") && view.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) view.getDrawable()).getBitmap() == cache.get(key)) return true;
        }
        return false;
    }

    private Intent splashAfterLogout() {
        // Tests that use this intent expect the splash to stay on its intro pager.
        return new Intent(app, SplashActivity.class).putExtra("logout", true);
    }

    /** A stored user enters on its own after the summary call; the phone number is kept. */
    @Test
    public void returningUserEntersWithRunSummary() throws Exception {
        loginWithQQ();
        // The saved route gets one workunit of 3000 distance, 900 duration and 210 cost. The
        // summary checks below expect these values back.
        String id = saveRoute("晨跑", 30.26, 120.16);
        server.api.tours.get(id).json.put("workunits", new JSONArray().put(new JSONObject()
                .put("distance", 3000).put("duration", 900).put("cost", 210)));
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setLine1Number("13800138000");
        // leaving the splash before its 2 s opens nothing
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        // Waiting 3000 ms, past the 2 s, gives any pending start time to fire before asserting
        // that none happened.
        settle(3000);
        assertNull(shadowOf(app).getNextStartedActivity());
        launch(SplashActivity.class);
        nextStarted(MainActivity.class);
        assertEquals(3000, user.getRunSummary().getDistance(), 0.01);
        assertEquals(900, user.getRunSummary().getSpendtime(), 0.01);
        assertEquals("13800138000", user.getPhoneNumber());

        // no number keeps the stored one; a failed summary call (no session, not logged in) still enters
        phone.setLine1Number(null);
        server.api.sessions.clear();
        user.setPlatForm("");
        SplashActivity splash = launch(SplashActivity.class);
        nextStarted(MainActivity.class);
        assertTrue(splash.isFinishing());
        // The line number is now null, so the number read on the earlier run must still be stored.
        assertEquals("13800138000", user.getPhoneNumber());
    }

    /** The intro pager shows the three start pictures (480 wide on a 320 px screen) with dots. */
    @Test
    public void introPagesShowPicturesAndDots() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, splashAfterLogout()).setup();
        SplashActivity splash = controller.get();
        ViewPager pager = (ViewPager) splash.findViewById(R.id.splash_ad);
        // Three pages, and three dot views in splash_iv_image, one per picture.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) splash.findViewById(R.id.splash_iv_image)).getChildCount());
        // The first page is checked only after the loader has delivered its bitmap, by comparing
        // it with the memory cache.
        waitUntil("the first start picture", () -> pager.getChildCount() > 0
                && shows((ImageView) pager.getChildAt(0), "http://images.example/html/start_pic01_480.png"));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tryout).getVisibility());
        click(splash, R.id.go);
        nextStarted(LoginActivity.class);
        // Back from login shows the pager again; after a login from there, Back from Main leaves the app
        controller.pause().resume();
        assertFalse(splash.isFinishing());
        loginWithQQ();
        controller.pause().resume();
        assertTrue(splash.isFinishing());
    }

    /** The survey's second page and the answer stored on the server. */
    @Test
    public void surveyAnswerIsStored() {
        // The count taken first marks where this test's answer will appear in the shared log.
        int before = logs("/user/put_stats").size();
        UserStatsActivity stats = launch(UserStatsActivity.class);
        // Next stays hidden until an answer is chosen on the current page, and hides again on page
        // two.
        assertEquals(View.GONE, stats.findViewById(R.id.next).getVisibility());
        click(stats, R.id.item_1_3);
        assertEquals(View.VISIBLE, stats.findViewById(R.id.next).getVisibility());
        click(stats, R.id.next);
        assertEquals(View.GONE, stats.findViewById(R.id.items_1).getVisibility());
        assertEquals(View.VISIBLE, stats.findViewById(R.id.items_2).getVisibility());
        assertEquals(View.GONE, stats.findViewById(R.id.next).getVisibility());
        assertFalse(stats.isFinishing());
        click(stats, R.id.item_2_3);
        click(stats, R.id.next);
        // Next on the last page finishes the activity. The upload may come later, so it is waited
        // for.
        assertTrue(stats.isFinishing());
        waitUntil("the answer", () -> logs("/user/put_stats").size() > before);
        JSONObject answer = logs("/user/put_stats").get(before);
        // The test expects the answers 1_3 and 2_3 to be sent as the result "streetview", with the
        // user's device id.
        assertEquals("streetview", answer.optString("result"));
        assertEquals(user.getDeviceId(), answer.optString("deviceid"));
    }

    /** WeChat sign-in through the WeChat app, its token and profile calls, and the server login. */
    @Test
    public void wechatLogin() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // WXAPIFactory's static flag is changed for one click and restored in finally, so a
        // failing click cannot leave later tests without WeChat.
        WXAPIFactory.wxAppInstalled = false;
        try {
            click(login.get(), R.id.wechat_login);
        } finally {
            WXAPIFactory.wxAppInstalled = true;
        }
        // The expected toast text means WeChat is not installed.
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
        // With no dialog and no started activity, the click must stop at the toast.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A wechat_code of "expired", delivered as a new intent, must end in the login-failed
        // toast.
        login.newIntent(new Intent(app, LoginActivity.class).putExtra("wechat_code", "expired"));
        toast("微信登录失败");

        // A user-cancel response handed to WXEntryActivity must be passed on to LoginActivity as
        // an intent, which shows the cancelled toast.
        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        launch(WXEntryActivity.class).onResp(cancel);
        login.newIntent(nextStarted(LoginActivity.class));
        toast("登录已取消");

        // The full path: the click starts WXEntryActivity; setting it up starts WXEntryActivity
        // again, which is delivered as a new intent; that leads on to LoginActivity and then to
        // the profile editor.
        click(login.get(), R.id.wechat_login);
        ActivityController<WXEntryActivity> wx = Robolectric.buildActivity(WXEntryActivity.class,
                nextStarted(WXEntryActivity.class)).setup();
        wx.newIntent(nextStarted(WXEntryActivity.class));
        login.newIntent(nextStarted(LoginActivity.class));
        Intent next = nextStarted(MineEditActivity.class);
        assertEquals("true", next.getStringExtra("islogin"));
        assertEquals("Weixin", user.getPlatForm());
        // Server users are keyed as openid@platform, and the test expects the nickname to be "wx_"
        // plus the openid.
        OwnApi.User u = server.api.users.get(user.getOpenid() + "@Weixin");
        assertEquals("wx_" + user.getOpenid(), u.nickname);
        // The session under the app's sid cookie must name this user, which shows the server login
        // took place.
        assertEquals(u.name, server.api.sessions.get(sid()));
    }

    /** Weibo sign-in; a complete profile goes on to the main screen with the pending action. */
    @Test
    public void weiboLogin() {
        // The first Weibo login is expected to lead to the profile editor, and the server user
        // must carry the local nickname and gender.
        click(launch(LoginActivity.class), R.id.weibo_login);
        toast("登录成功");
        nextStarted(MineEditActivity.class);
        OwnApi.User u = server.api.users.get(user.getOpenid() + "@Weibo");
        assertEquals(user.getNickname(), u.nickname);
        assertEquals(user.getRunnerInfo().getGender(), u.gender);

        // Height, weight and birthday are filled on the server and the local user is cleared. The
        // next login then loads a complete profile and goes to Main, carrying the "setting"
        // action.
        u.height = "175";
        u.weight = "65";
        u.birthday = "1990-01-01";
        user.clear();
        click(launch(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("action", "setting")),
                R.id.weibo_login);
        assertEquals("setting", nextStarted(MainActivity.class).getStringExtra("action"));
        // The height can only have come from the server profile, because the local user was
        // cleared.
        assertEquals("175", user.getRunnerInfo().getHeight());
    }

    /** QQ sign-in creates the server user and opens the screen the profile calls for. */
    @Test
    public void qqLogin() {
        Intent next = loginWithQQ();
        assertEquals("QQ", user.getPlatForm());
        OwnApi.User u = server.api.users.get(user.getOpenid() + "@QQ");
        assertEquals(u.nickname, user.getNickname());
        assertEquals(u.name, server.api.sessions.get(sid()));
        // A first QQ login is expected to lead to the profile editor rather than Main.
        assertEquals(MineEditActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The account form's login button opens the main screen. */
    @Test
    public void accountFormOpensMain() {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.username_txt)).setText("runner");
        click(login, R.id.login);
        nextStarted(MainActivity.class);
    }

    /** The three register steps, started by a push, end on the main screen. */
    @Test
    public void registerStepsEndOnMain() {
        // The push intent names the activity to open and its extra JSON; type "initial" is
        // expected to open step one.
        launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("push", "true")
                .putExtra("activity", RegisterActivity.class.getName()).putExtra("activity_extra", "{\"type\":\"initial\"}"));
        // Each submit starts a new RegisterActivity for the next step, and the test follows it.
        RegisterActivity step = follow(RegisterActivity.class);
        assertEquals(View.GONE, step.findViewById(R.id.register_step2).getVisibility());
        click(step, R.id.button_submit);
        step = follow(RegisterActivity.class);
        // The second step is told apart by its type extra, "checkcode".
        assertEquals("checkcode", step.getIntent().getStringExtra("type"));
        click(step, R.id.checkcode_submit);
        step = follow(RegisterActivity.class);
        // On step three the block for step one is hidden.
        assertEquals(View.GONE, step.findViewById(R.id.register_step1).getVisibility());
        click(step, R.id.button_extra_submit);
        nextStarted(MainActivity.class);
    }

    /** A lost session is renewed by a silent login and the call replayed; a guest gets fault 0. */
    @Test
    public void lostSessionIsRenewed() {
        loginWithQQ();
        String name = user.getOpenid() + "@QQ";
        // Once all server sessions are dropped, the app's sid is stale. The splash's call must
        // then log in again without any tap, under a new sid.
        server.api.sessions.clear();
        launch(SplashActivity.class);
        nextStarted(MainActivity.class);
        assertEquals(name, server.api.sessions.get(sid()));

        // opening the login screen with a stored user logs in again without a tap
        server.api.sessions.clear();
        launch(LoginActivity.class);
        waitUntil("the login", () -> name.equals(server.api.sessions.get(sid())));

        server.api.sessions.clear();
        // With no stored user there is nothing to log in with. The call must then report fault 0
        // and create no session.
        user.clear();
        // The value starts at 1, so only the handler writing 0 ends the wait. A one-element array
        // lets the callback write it.
        int[] fault = {1};
        new XrunConnector(app, ServerConfig.getInstance()).doGet("/user/run_summary", new JSONObject(), new ResponseCallback() {
            public void faultHandler(int code) {
                fault[0] = code;
            }

            public void resultHandler(String s) {
            }

            public void resultJsonHandler(JSONObject json) {
            }
        }, "json");
        waitUntil("the guest's fault", () -> fault[0] == 0);
        assertTrue(server.api.sessions.isEmpty());
    }

    /** A guest's members-only menu entry asks to log in; "login now" opens login with the action. */
    @Test
    public void guestIsAskedToLogIn() {
        // The isTrial extra opens Main as a guest.
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("isTrial", true));
        // the menu rows carry their page as tag: 2 friends, 3 settings
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.layout_left_menu);
        menu.findViewWithTag(3).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Here the positive button only closes the dialog and starts nothing; the login-now button
        // is the negative one, as the next step shows.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any posted dismiss or start before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        menu.findViewWithTag(2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("friends", nextStarted(LoginActivity.class).getStringExtra("action"));
    }

    /** Log out from the settings page ends the server session and clears the stored user. */
    @Test
    public void logoutReturnsToSplash() {
        loginWithQQ();
        // The sid is kept so the server can be checked for that session after logout.
        String sid = sid();
        MainActivity main = launch(MainActivity.class);
        ((ViewGroup) main.findViewById(R.id.layout_left_menu)).findViewWithTag(3).performClick();
        // The settings page is shown some time after the menu click, so the test waits for its
        // quit button to exist.
        waitUntil("the settings page", () -> main.findViewById(R.id.setting_quit) != null);
        click(main, R.id.setting_quit);
        assertTrue(nextStarted(SplashActivity.class).getBooleanExtra("logout", false));
        assertFalse(user.isLogin());
        assertFalse(server.api.sessions.containsKey(sid));
    }

    /** The start report on splash and the page event when a screen is left. */
    @Test
    public void usageStatisticsReachServer() {
        // Both counts are taken first, so only reports made from here on are checked.
        int starts = logs("/client_stats").size(), events = logs("/event_stats").size();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, splashAfterLogout()).setup();
        waitUntil("the start report", () -> logs("/client_stats").size() > starts);
        // The start report's values are expected to include the device model.
        assertTrue(logs("/client_stats").get(starts).optString("values").contains("\"model\""));
        // Pausing the splash, which is leaving the screen, should send a page event that names
        // SplashActivity.
        splash.pause();
        waitUntil("the page event", () -> logs("/event_stats").size() > events);
        assertTrue(logs("/event_stats").get(events).optString("events").contains("SplashActivity"));
    }
}
