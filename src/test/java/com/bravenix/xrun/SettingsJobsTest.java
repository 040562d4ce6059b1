/*
 * Drives whole user jobs through the main screen against the in-process server stub: side-menu
 * navigation by swipe, tap and back, guest prompts, totals and the stats chart, settings, invites,
 * profile editing, notification flags, help, feedback and the shop list. Most tests start with
 * loginToMain, which gives a fresh device and a fully profiled user so that login lands on
 * MainActivity. Server-side user and route records are read and changed through server.api, while
 * results are awaited with waitUntil and checked on views, toasts, preferences and started
 * intents.
 */
package com.bravenix.xrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravenix.stub.OwnApi;
import com.bravenix.xrun.activity.AboutActivity;
import com.bravenix.xrun.activity.FaqActivity;
import com.bravenix.xrun.activity.FeedbackActivity;
import com.bravenix.xrun.activity.InviteActivity;
import com.bravenix.xrun.activity.MainActivity;
import com.bravenix.xrun.activity.MineActivity;
import com.bravenix.xrun.activity.MineEditActivity;
import com.bravenix.xrun.activity.SettingNotifyActivity;
import com.bravenix.xrun.activity.TaokeActivity;
import com.bravenix.xrun.fragment.FriendsFragment;
import com.bravenix.xrun.fragment.HomeFragment;
import com.bravenix.xrun.fragment.ItemsFragment;
import com.bravenix.xrun.fragment.MineFragment;
import com.bravenix.xrun.fragment.MyRouteFragment;
import com.bravenix.xrun.model.JSinterface;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.prefrence.SettingPrefrence;
import com.bravenix.xrun.wxapi.WXEntryActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.special.menu.ResideMenu;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Side menu, my page and chart, settings, profile, help, feedback and the device shop. */
public class SettingsJobsTest extends AppTest {

    /** The server's record of the logged-in user. */
    private OwnApi.User me() {
        // Looks the user up by the username the app stored, so it only works after a login has
        // stored one.
        return server.api.users.get(UserInfo.getUser(RuntimeEnvironment.getApplication()).getUsername());
    }

    /** A new device id, so QQ signs in a new user, and no stored user. */
    static void newDevice() {
        // A nanoTime-based ANDROID_ID differs on every call, so each test signs in a new server
        // user. Clearing the stored user keeps the app from reusing an earlier login.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "d" + System.nanoTime());
        UserInfo.getUser(RuntimeEnvironment.getApplication()).clear();
    }

    /** Logs in a new QQ user with a complete profile (a first login leaves it incomplete) and opens the main screen. */
    private MainActivity loginToMain() {
        newDevice();
        // The first login creates the server user with an empty profile. Filling gender, height,
        // weight and birthday on that record and logging in again makes the second login route to
        // MainActivity, which the assert below checks.
        loginWithQQ();
        OwnApi.User u = me();
        u.gender = "男";
        u.height = "175";
        u.weight = "65";
        u.birthday = "1990-05-01";
        Intent next = loginWithQQ();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return launch(MainActivity.class, next);
    }

    private static View menuItem(MainActivity main, int page) {
        // Items are found by an Integer tag 0 to 4, matching the pages used in the tests: 0 Home,
        // 1 my routes, 2 friends, 3 settings, 4 shop.
        return main.getResideMenu().findViewWithTag(page);
    }

    private static Class<?> page(MainActivity main) {
        // The class of the fragment in xrun_main_fragment tells which section is showing.
        return main.getSupportFragmentManager().findFragmentById(R.id.xrun_main_fragment).getClass();
    }

    /** A finger moving sideways by dx pixels across the main screen. */
    private static void swipe(MainActivity main, float dx) {
        // A rightward swipe starts near the left edge at x = 10, a leftward one at x = 300. Each
        // entry is an action and an offset, all at y = 300 and time 0. For dx = -200 the events
        // are down at 300, moves to 200 and 100, and up at 100.
        float x = dx > 0 ? 10 : 300;
        for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, dx / 2}, {MotionEvent.ACTION_MOVE, dx}, {MotionEvent.ACTION_UP, dx}}) {
            main.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) e[0], x + e[1], 300, 0));
        }
    }

    @Test
    public void sideMenuSwitchesSections() {
        MainActivity main = loginToMain();
        settle(500);
        ResideMenu menu = main.getResideMenu();
        assertEquals(HomeFragment.class, page(main));
        // A 200 px swipe right opens the menu and the same swipe left closes it. The settle calls
        // in between give the menu time to finish before the next gesture.
        swipe(main, 200);
        assertTrue(menu.isOpened());
        settle(500);
        swipe(main, -200);
        assertFalse(menu.isOpened());
        settle(500);
        // The three arrays run in parallel: tapping pages[i] must show fragments[i] titled
        // titles[i]. The tour ends on 0 so it returns to Home.
        int[] pages = {1, 2, 3, 4, 0};
        Class<?>[] fragments = {MyRouteFragment.class, FriendsFragment.class, MineFragment.class, ItemsFragment.class, HomeFragment.class};
        int[] titles = {R.string.my_route, R.string.friends_title, R.string.setting_title, R.string.device, R.string.recommend};
        for (int i = 0; i < pages.length; i++) {
            click(main, R.id.xrun_title_bar_left_menu);
            assertTrue(menu.isOpened());
            menuItem(main, pages[i]).performClick();
            settle(500);
            assertFalse(menu.isOpened());
            assertEquals(fragments[i], page(main));
            assertEquals(main.getString(titles[i]), text(main, R.id.xrun_title_bar_txt));
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.xrun_add_route2).getVisibility());
        // With the menu closed, the first back opens the menu instead of leaving, and only the
        // second back finishes the screen.
        main.onBackPressed();
        assertTrue(menu.isOpened());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void guestMenuAsksToLogIn() {
        newDevice();
        // The isTrial extra opens the main screen as a guest; newDevice has already cleared any
        // stored user.
        MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isTrial", true));
        settle(300);
        ((View) main.findViewById(R.id.username).getParent()).performClick();
        for (int p : new int[] {1, 2, 3}) {
            click(main, R.id.xrun_title_bar_left_menu);
            menuItem(main, p).performClick();
            settle(300);
            // Each of pages 1 to 3 raises a login dialog for a guest and leaves the page on Home.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertEquals(HomeFragment.class, page(main));
        }
        // None of the guest taps, the header tap included, started an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        click(main, R.id.xrun_title_bar_left_menu);
        // The shop page is open to guests.
        menuItem(main, 4).performClick();
        settle(300);
        assertEquals(ItemsFragment.class, page(main));
    }

    @Test
    public void menuHeaderShowsTotalsAndOpensMyPage() throws Exception {
        loginToMain();
        // Before any run is stored, the average speed reads 0.0km/h.
        assertEquals("0.0km/h", text(launch(MineActivity.class), R.id.mine_average_speed));
        String id = saveRoute("湖边", 30.25, 120.15);
        // A single workunit: distance 5000, duration 1800, cost 300. It is expected to show as
        // 5.0km, 30′0″ and 300.0, and as 10.0km/h average speed, that is 5 km in half an hour.
        server.api.tours.get(id).json.put("workunits", new JSONArray().put(new JSONObject()
            .put("distance", 5000).put("duration", 1800).put("cost", 300).put("startTime", System.currentTimeMillis())));
        // as after a saved run: the main screen reloads the totals
        MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("action", "refresh"));
        waitUntil("the totals", () -> "5.0km".equals(text(main, R.id.total_distance)));
        assertEquals(me().nickname, text(main, R.id.username));
        assertEquals("30′0″", text(main, R.id.total_time));
        assertEquals("300.0", text(main, R.id.total_cost));
        String avatar = me().header;
        // Avatar loading is checked through ImageLoader's memory cache. Its keys are the image URI
        // followed by "_" and a size, so a prefix match on the server's header URL is enough.
        waitUntil("the QQ avatar", () -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(avatar + "_")));
        ((View) main.findViewById(R.id.username).getParent()).performClick();
        // Tapping the header's container opens my page with the same totals.
        MineActivity mine = follow(MineActivity.class);
        assertEquals("5.0km", text(mine, R.id.mine_total_distance));
        assertEquals("10.0km/h", text(mine, R.id.mine_average_speed));
    }

    /** The chart data MineActivity hands its page, once it differs from the last. */
    private static JSONObject chart(WebView web, String last) throws Exception {
        // The page's JavaScript bridge is registered under "myObject"; its getData holds the chart
        // data as a JSON string.
        JSinterface js = (JSinterface) shadowOf(web).getJavascriptInterface("myObject");
        // Data alone is not enough: the last load must also be the draw() call, so both the data
        // and the redraw have happened. Passing the previous data string keeps the wait from being
        // satisfied by stale data.
        waitUntil("chart data", () -> js.getData() != null && !js.getData().equals(last)
            && "javascript:draw()".equals(shadowOf(web).getLastLoadedUrl()));
        return new JSONObject(js.getData());
    }

    @Test
    public void statsChartShowsTwoMetrics() throws Exception {
        loginToMain();
        String id = saveRoute("湖边", 30.25, 120.15);
        server.api.tours.get(id).json.put("workunits", new JSONArray().put(new JSONObject()
            .put("distance", 5000).put("duration", 1800).put("cost", 300).put("startTime", System.currentTimeMillis())));
        // the scope is static: start as a new process does
        Field scope = MineActivity.class.getDeclaredField("timeScope");
        scope.setAccessible(true);
        scope.set(null, "week");
        String page = "file:///android_asset/ichartjs/index.html";
        MineActivity mine = null;
        WebView web = null;
        JSONObject d = null;
        JSONArray r = null;
        // every visit starts with distance and cost
        for (int visit = 0; visit < 2; visit++) {
            mine = launch(MineActivity.class);
            web = (WebView) mine.findViewById(R.id.chart_view);
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            // Robolectric does not finish page loads by itself, so onPageFinished is called by
            // hand to make the screen send its chart data.
            shadowOf(web).getWebViewClient().onPageFinished(web, page);
            // A null last accepts the first data the page gets.
            d = chart(web, null);
            r = d.getJSONArray("result");
            assertEquals(2, r.length());
            assertEquals("里程", r.getJSONObject(0).getString("text"));
            assertEquals("消耗", r.getJSONObject(1).getString("text"));
        }
        assertNotNull(mine.getAssets().open("ichartjs/index.html"));
        JSONArray km = r.getJSONObject(0).getJSONArray("value");
        // The week scope gives 7 points with today last at index 6, where the 5000 workunit shows
        // as 5.0.
        assertEquals(7, km.length());
        assertEquals(5.0, km.getDouble(6), 0.001);
        assertEquals(20.0, d.getJSONObject("coe").getDouble("distance"), 0.001);

        // a third metric drops the oldest; another scope gives its points
        click(mine, R.id.speed_btn);
        // Passing the old data as text makes the wait hold until the metrics actually change.
        d = chart(web, d.toString());
        r = d.getJSONArray("result");
        assertEquals(2, r.length());
        // After speed is added, the series are cost then speed: distance, the oldest, is gone.
        // Speed's last point is the 10.0 from 5 km in 30 minutes.
        assertEquals("cost", r.getJSONObject(0).getString("name"));
        assertEquals("speed", r.getJSONObject(1).getString("name"));
        assertEquals(10.0, r.getJSONObject(1).getJSONArray("value").getDouble(6), 0.001);
        click(mine, R.id.scope_month);
        d = chart(web, d.toString());
        // The month scope gives 30 points per series.
        assertEquals(30, d.getJSONArray("result").getJSONObject(0).getJSONArray("value").length());
    }

    /** Opens the Setting section from the side menu (from Home, so the tap changes the page). */
    private static void openSettings(MainActivity main) {
        if (page(main) == MineFragment.class) {
            // Goes back to Home through page 0 first.
            main.changeFragmentAndSet(0);
            settle(300);
        }
        click(main, R.id.xrun_title_bar_left_menu);
        menuItem(main, 3).performClick();
        settle(500);
        assertEquals(MineFragment.class, page(main));
    }

    private static void waitToast(String text) {
        // Matches only the latest toast's text, which ShadowToast keeps across the whole test.
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void installApp(String pkg, int version) {
        // Registers a package with the given versionCode in the package manager shadow. The shop
        // test relies on a later call for the same name to change the installed version.
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = version;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /** The next started activity, whatever it is. */
    private static Intent nextAny() {
        Intent[] next = new Intent[1];
        // A one-element array carries the result out of the lambda. Each poll takes the intent off
        // the started-activity queue, so it is consumed.
        waitUntil("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void settingsNarrationUpdateAndCache() throws Exception {
        MainActivity main = loginToMain();
        openSettings(main);
        SettingPrefrence pref = SettingPrefrence.getInstance(main);
        boolean was = pref.getValue("audio_flag");
        ToggleButton audio = (ToggleButton) main.findViewById(R.id.setting_audio_btn);
        assertEquals(was, audio.isChecked());
        // One tap flips the stored audio flag, and the label then reads setting_sound_close if the
        // flag was on before the tap, otherwise setting_sound_open.
        audio.performClick();
        assertEquals(!was, pref.getValue("audio_flag"));
        assertEquals(main.getString(was ? R.string.setting_sound_close : R.string.setting_sound_open), text(main, R.id.setting_audio_label));

        click(main, R.id.setting_upgrade);
        // With no newer version on the server, the update check ends in the check_update_latest
        // toast.
        waitToast(main.getString(R.string.check_update_latest));

        // One file sits in a subfolder of the cache dir and one in the files dir. Clearing must
        // remove both files and the img folder but keep the cache dir itself.
        File cached = new File(main.getCacheDir(), "img/a.png"), file = new File(main.getFilesDir(), "b.dat");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile() && file.createNewFile());
        click(main, R.id.setting_clearcache);
        assertFalse(cached.exists() || cached.getParentFile().exists() || file.exists());
        assertTrue(main.getCacheDir().isDirectory());
        assertEquals(main.getString(R.string.clear_cache_finish), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteFriends() {
        MainActivity main = loginToMain();
        openSettings(main);
        click(main, R.id.setting_recommend);
        InviteActivity invite = follow(InviteActivity.class);
        String[] typ = {"Wechat", "WechatMoments"};
        int[] btn = {R.id.invite_wechat, R.id.invite_moments};
        // Both WeChat targets go through WXEntryActivity, told apart by the typ extra; each share
        // carries isshare "true", the title, URL and thumbnail bytes.
        for (int i = 0; i < 2; i++) {
            click(invite, btn[i]);
            Intent wx = nextStarted(WXEntryActivity.class);
            assertEquals("true", wx.getStringExtra("isshare"));
            assertEquals(typ[i], wx.getStringExtra("typ"));
            assertEquals(invite.getString(R.string.invite_share_title), wx.getStringExtra("title"));
            assertEquals(invite.getString(R.string.invite_share_url), wx.getStringExtra("url"));
            assertNotNull(wx.getByteArrayExtra("thumb"));
        }
        // Installing these packages lets the Weibo and QQ share buttons find their apps.
        installApp("com.sina.weibo", 1);
        installApp("com.tencent.mobileqq", 1);
        click(invite, R.id.invite_weibo);
        Intent wb = nextAny();
        assertEquals(Intent.ACTION_SEND, wb.getAction());
        assertEquals("com.sina.weibo", wb.getPackage());
        assertEquals(invite.getString(R.string.invite_share_content), wb.getStringExtra(Intent.EXTRA_TEXT));
        // The shared stream Uri points to a non-empty file written on disk.
        assertTrue(new File(((Uri) wb.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        click(invite, R.id.invite_qq);
        waitToast(invite.getString(R.string.share_success));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the open input dialog and taps OK. */
    private static void input(String value) {
        ((EditText) dialog().findViewById(R.id.dialog_layout_edit_input)).setText(value);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void editProfileAfterFirstLogin() {
        newDevice();
        Intent next = loginWithQQ();
        OwnApi.User u = me();
        // The first-login intent carries islogin "true", which makes the edit screen show its
        // submit button.
        assertEquals("true", next.getStringExtra("islogin"));
        MineEditActivity edit = launch(MineEditActivity.class, next);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.mine_edit_submit).getVisibility());
        click(edit, R.id.mine_edit_submit);
        // Submitting with an incomplete profile is refused with this toast and the screen stays
        // open.
        assertEquals("请填写全部信息", ShadowToast.getTextOfLatestToast());

        click(edit, R.id.mine_edit_heightlbl);
        // The height field takes numbers only. Confirming it empty shows no toast, so nothing is
        // sent.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) dialog().findViewById(R.id.dialog_layout_edit_input)).getInputType());
        ShadowToast.reset();
        input("");
        settle(300);
        assertNull(ShadowToast.getTextOfLatestToast());
        click(edit, R.id.mine_edit_heightlbl);
        input("180");
        waitToast("设置成功");
        // The value reaches the server record as entered and is shown with a unit suffix.
        assertEquals("180", u.height);
        assertEquals("180厘米", text(edit, R.id.mine_edit_height));
        click(edit, R.id.mine_edit_weightlbl);
        input("70");
        waitUntil("weight", () -> "70".equals(u.weight));
        click(edit, R.id.mine_edit_nicklbl);
        input("晨跑者");
        waitUntil("nickname", () -> "晨跑者".equals(u.nickname));
        click(edit, R.id.mine_edit_sexylbl);
        // Item 0 of the gender dialog is the one that stores "男".
        shadowOf(dialog()).clickOnItem(0);
        waitUntil("gender", () -> "男".equals(u.gender));
        click(edit, R.id.mine_edit_birthdaylbl);
        // Confirming the date picker unchanged stores its default birthday, and the form then
        // shows the same value.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("birthday", () -> "1990-01-01".equals(u.birthday));
        waitUntil("the form redrawn", () -> "1990-01-01".equals(text(edit, R.id.mine_edit_birthday)));
        assertEquals("晨跑者", text(edit, R.id.mine_edit_nick));

        // the avatar: a picture from the album, cropped by the system; a cancelled pick changes nothing
        click(edit, R.id.mine_edit_headerlbl);
        // Item 1 of the avatar dialog picks from the album; item 0 is the camera, used further
        // down.
        shadowOf(dialog()).clickOnItem(1);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.GET_CONTENT", pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // Drains every started activity to check that the cancelled pick started no crop.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse("com.android.camera.action.CROP".equals(i.getAction()));
        }
        // A picked content Uri leads to a system crop request.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop returns a 150 by 150 bitmap in "data". It is uploaded, the server record's
        // header moves under the server's image path, and the stored profile then takes the same
        // URL.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        waitUntil("the new avatar", () -> u.header.startsWith("http://server.example/img/"));
        waitUntil("the avatar kept", () -> u.header.equals(UserInfo.getUser(edit).getProfile()));
        // a camera shot is written to the file the app named, and cropped from there
        // (targeting R skips the file Uri's conversion, which needs a media provider this test lacks)
        edit.getApplicationInfo().targetSdkVersion = 30;
        click(edit, R.id.mine_edit_headerlbl);
        shadowOf(dialog()).clickOnItem(0);
        Intent shot = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The camera intent names its output file, and that same Uri must be the crop request's
        // data.
        Uri file = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(file);
        shadowOf(edit).receiveResult(shot, Activity.RESULT_OK, null);
        assertEquals(file, shadowOf(edit).getNextStartedActivityForResult().intent.getData());
        click(edit, R.id.mine_edit_submit);
        MainActivity main = follow(MainActivity.class);

        // later edits start from my page, without the submit button
        ((View) main.findViewById(R.id.username).getParent()).performClick();
        MineActivity mine = follow(MineActivity.class);
        click(mine, R.id.action_right_label);
        MineEditActivity again = follow(MineEditActivity.class);
        // Opened again from my page, the form hides submit and still shows the weight set above
        // with its unit.
        assertEquals(View.GONE, again.findViewById(R.id.mine_edit_submit).getVisibility());
        assertEquals("70公斤", text(again, R.id.mine_edit_weight));
    }

    @Test
    public void notificationSettingsStayOnServer() throws Exception {
        MainActivity main = loginToMain();
        OwnApi.User u = me();
        // The server holds notification on, comment off and sound on before the screen opens, so
        // the toggles must come from the server.
        u.flags.put("notify_flag", "on").put("comment_flag", "off").put("sound_flag", "on");
        openSettings(main);
        click(main, R.id.setting_notify);
        SettingNotifyActivity set = follow(SettingNotifyActivity.class);
        ToggleButton master = (ToggleButton) set.findViewById(R.id.setting_notify_message);
        ToggleButton comment = (ToggleButton) set.findViewById(R.id.setting_notify_comment);
        ToggleButton sound = (ToggleButton) set.findViewById(R.id.setting_notify_sound);
        waitUntil("the settings loaded", () -> master.isChecked() && !comment.isChecked());
        comment.performClick();
        // Each toggle tap is written to the server flags and confirmed by the save_success toast.
        waitUntil("comment on", () -> "on".equals(u.flags.optString("comment_flag")));
        waitToast(set.getString(R.string.save_success));
        sound.performClick();
        // Turning sound off updates both the server flag and the local preference.
        waitUntil("sound off", () -> "off".equals(u.flags.optString("sound_flag")) && !SettingPrefrence.getInstance(set).getValue("sound_flag"));
        master.performClick();
        waitUntil("notifications off", () -> "off".equals(u.flags.optString("notify_flag")));
        // With notifications off, the comment and sound toggles are disabled.
        waitUntil("the others disabled", () -> !comment.isEnabled() && !sound.isEnabled());
        assertFalse(SettingPrefrence.getInstance(set).getValue("notify_flag"));
    }

    @Test
    public void aboutAndHelpPage() throws Exception {
        MainActivity main = loginToMain();
        openSettings(main);
        click(main, R.id.setting_about);
        AboutActivity about = follow(AboutActivity.class);
        ArrayList<View> shown = new ArrayList<>();
        for (String t : new String[] {about.getString(R.string.app_name), "1.0"}) {
            // Views found for the app name and for "1.0" are collected in one list, so the count
            // is a total over both texts.
            about.getWindow().getDecorView().findViewsWithText(shown, t, View.FIND_VIEWS_WITH_TEXT);
        }
        assertEquals(2, shown.size());
        click(main, R.id.setting_faq);
        FaqActivity faq = follow(FaqActivity.class);
        String url = shadowOf((WebView) faq.findViewById(R.id.webView_faq)).getLastLoadedUrl();
        assertEquals("http://help.example/static/help.html", url);
        // Opening the loaded URL must return a page containing 常见问题.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("常见问题"));
        }
    }

    @Test
    public void sendFeedback() {
        MainActivity main = loginToMain();
        openSettings(main);
        click(main, R.id.setting_feedback);
        FeedbackActivity fb = follow(FeedbackActivity.class);
        click(fb, R.id.feedback_other_view);
        // The other-contact view starts an intent with the mqqopensdkapi scheme.
        assertEquals("mqqopensdkapi", nextAny().getData().getScheme());

        EditText desc = (EditText) fb.findViewById(R.id.feedback_desc), contact = (EditText) fb.findViewById(R.id.feedback_contact_info);
        // Validation runs in order: an empty description gives feedback_null. A description with
        // an empty contact gives feedback_contact_null, moves focus to the contact field and keeps
        // the screen open.
        click(fb, R.id.action_right_label);
        assertEquals(fb.getString(R.string.feedback_null), ShadowToast.getTextOfLatestToast());
        desc.setText("街景加载有点慢");
        contact.setText("");
        click(fb, R.id.action_right_label);
        assertEquals(fb.getString(R.string.feedback_contact_null), ShadowToast.getTextOfLatestToast());
        assertTrue(contact.hasFocus());
        assertFalse(fb.isFinishing());

        contact.setText("13800000000");
        click(fb, R.id.action_right_label);
        // Valid input shows feedback_done, finishes the screen and restarts MainActivity with
        // action "refresh".
        assertEquals(fb.getString(R.string.feedback_done), ShadowToast.getTextOfLatestToast());
        assertTrue(fb.isFinishing());
        assertEquals("refresh", nextStarted(MainActivity.class).getStringExtra("action"));
        // The description is sent as a reply whose text is "reply " followed by CR LF and the
        // description, as the FeedbackAgent log shows.
        assertTrue(ShadowLog.getLogsForTag("FeedbackAgent").stream().anyMatch(l -> l.msg.equals("reply \r\n街景加载有点慢")));
        // The contact map holds the entered phone under "phone" and the stored username under
        // "plain".
        Map<String, String> c = new FeedbackAgent(fb).getUserInfo().getContact();
        assertEquals("13800000000", c.get("phone"));
        assertEquals(UserInfo.getUser(fb).getUsername(), c.get("plain"));
    }

    /** Row i of the shop list, as the list builds it, once loaded; it must show the given title. */
    private static View shopRow(MainActivity main, int i, String title) {
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.items_list)).getRefreshableView();
        // The list's header views come before the items, so row i sits at getHeaderViewsCount() +
        // i. The wait holds until that position exists.
        waitUntil("the shop list", () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + i);
        // A null convertView makes the adapter build a fresh row, whose click handler is what the
        // tests tap.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
        assertEquals(title, ((TextView) row.findViewById(R.id.listitem_item_title)).getText().toString());
        return row;
    }

    @Test
    public void deviceShopOpensItem() {
        MainActivity main = loginToMain();
        click(main, R.id.xrun_title_bar_left_menu);
        menuItem(main, 4).performClick();
        settle(500);
        // without the Taobao app the item page opens in the app
        shopRow(main, 0, "跑步鞋").performClick();
        Intent web = nextStarted(TaokeActivity.class);
        TaokeActivity taoke = launch(TaokeActivity.class, web);
        assertEquals("http://item.taobao.com/item.htm?id=520000",
            shadowOf((WebView) taoke.findViewById(R.id.taoke_webview)).getLastLoadedUrl());

        // With version 100 installed, the item goes to the com.taobao.taobao package as an http
        // link.
        installApp("com.taobao.taobao", 100);
        shopRow(main, 1, "运动手环").performClick();
        Intent app = nextAny();
        assertEquals("com.taobao.taobao", app.getPackage());
        assertEquals("http://item.taobao.com/item.htm?id=520001", app.getDataString());

        // an old app gets the taobao:// link; if it cannot open, the page opens in the app
        installApp("com.taobao.taobao", 50);
        shopRow(main, 2, "速干T恤").performClick();
        assertEquals("taobao://item.taobao.com/item.htm?id=520002", nextAny().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shopRow(main, 2, "速干T恤").performClick();
        assertEquals("http://item.taobao.com/item.htm?id=520002", nextStarted(TaokeActivity.class).getStringExtra("taoke_link"));
        // With resolution checks still on, even the version 100 launch cannot start, so the
        // goto_taobao_failure toast is shown.
        installApp("com.taobao.taobao", 100);
        shopRow(main, 3, "运动水壶").performClick();
        assertEquals(main.getString(R.string.goto_taobao_failure), ShadowToast.getTextOfLatestToast());
    }
}
