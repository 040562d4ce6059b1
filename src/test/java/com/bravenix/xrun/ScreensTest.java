/*
 * Robolectric tests that start each app screen with the extras it expects, then check that it
 * comes up, is not finishing and holds a chosen view. The helpers here build an intent from
 * key/value pairs and wait for that view. Launching, following, clicking, waiting, logging in and
 * saving routes come from the base class. Most screens need a logged-in user, and the route and
 * run tests save a route first and pass its id along.
 */
package com.bravenix.xrun;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;

import com.bravenix.applib.http.FileCache;
import com.bravenix.xrun.activity.AboutActivity;
import com.bravenix.xrun.activity.AddFriendsActivity;
import com.bravenix.xrun.activity.AddFriendsByNickActivity;
import com.bravenix.xrun.activity.FaqActivity;
import com.bravenix.xrun.activity.FeedbackActivity;
import com.bravenix.xrun.activity.InviteActivity;
import com.bravenix.xrun.activity.LoginActivity;
import com.bravenix.xrun.activity.MainActivity;
import com.bravenix.xrun.activity.MallActivity;
import com.bravenix.xrun.activity.MapActivity;
import com.bravenix.xrun.activity.MapExampleActivity;
import com.bravenix.xrun.activity.MarkListActivity;
import com.bravenix.xrun.activity.MineActivity;
import com.bravenix.xrun.activity.MineEditActivity;
import com.bravenix.xrun.activity.NewRouteActivity;
import com.bravenix.xrun.activity.NewRunRouteActivity;
import com.bravenix.xrun.activity.NotifyListActivity;
import com.bravenix.xrun.activity.RankActivity;
import com.bravenix.xrun.activity.RegisterActivity;
import com.bravenix.xrun.activity.RouteDetailActivity;
import com.bravenix.xrun.activity.RouteListActivity;
import com.bravenix.xrun.activity.RunRouteActivity;
import com.bravenix.xrun.activity.RunRouteFinishedActivity;
import com.bravenix.xrun.activity.RunRoutePrepareActivity;
import com.bravenix.xrun.activity.SearchPopActivity;
import com.bravenix.xrun.activity.SettingNotifyActivity;
import com.bravenix.xrun.activity.SplashActivity;
import com.bravenix.xrun.activity.TaokeActivity;
import com.bravenix.xrun.activity.TestActivity;
import com.bravenix.xrun.activity.TestStreetViewActivity;
import com.bravenix.xrun.activity.UserInfoListActivity;
import com.bravenix.xrun.activity.UserStatsActivity;
import com.bravenix.xrun.fragment.FindFragment;
import com.bravenix.xrun.map.StreetCore;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.street.StreetBufferMain;
import com.bravenix.xrun.street.StreetLoadMain;
import com.bravenix.xrun.street.StreetView;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.wxapi.WXEntryActivity;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Each screen opens with the extras the app starts it with: its layout inflates and the views its
 * code looks up are there. The jobs on these screens are tested elsewhere.
 */
public class ScreensTest extends AppTest {

    /**
     * Extras are read in pairs, key then value, so ("type", "mark", "username", me) puts two
     * string extras. No extras gives a plain intent. An odd count makes extras[k + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static Intent intent(Class<? extends Activity> cls, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        return i;
    }

    /** The screen is up, not finishing, and shows its key view. */
    private static <T extends Activity> T opened(T activity, int keyView) {
        String name = activity.getClass().getSimpleName();
        // The key view is polled rather than read once, because some screens build their layout
        // after launch returns. The finishing check runs only after the settle pause, so it sees
        // the screen's state once that time has passed.
        waitUntil(name + "'s key view", () -> activity.findViewById(keyView) != null);
        settle(300);
        assertFalse(name + " finished", activity.isFinishing());
        return activity;
    }

    private static <T extends Activity> T open(Class<T> cls, int keyView, String... extras) {
        // Launches with the built intent and applies the same checks as opened, returning the
        // typed activity so callers can click on it.
        return opened(launch(cls, intent(cls, extras)), keyView);
    }

    @Test
    public void accountSettingAndFriendScreens() {
        // follow takes the screen the previous step started, here the one the splash screen moves
        // on to.
        opened(launch(SplashActivity.class), R.id.go);
        opened(follow(UserStatsActivity.class), R.id.item_1_1);
        // The login and register screens are opened before loginWithQQ, so they are seen with no
        // user logged in.
        LoginActivity login = opened(launch(LoginActivity.class), R.id.qq_login);
        click(login, R.id.wechat_login);
        opened(follow(WXEntryActivity.class), android.R.id.content);
        open(RegisterActivity.class, R.id.button_extra_submit, "type", RegisterActivity.extrainfo);

        loginWithQQ();
        // The logged-in user's name is reused below as the "username" extra for the list screens.
        String me = UserInfo.getUser(RuntimeEnvironment.getApplication()).getUsername();
        MineActivity mine = open(MineActivity.class, R.id.mine_username);
        click(mine, R.id.action_right_label);
        opened(follow(MineEditActivity.class), R.id.mine_edit_nick);
        open(SettingNotifyActivity.class, R.id.setting_notify_message);
        open(AboutActivity.class, android.R.id.content);
        open(InviteActivity.class, R.id.invite_wechat);
        open(FaqActivity.class, R.id.webView_faq);
        open(FeedbackActivity.class, R.id.feedback_desc);
        AddFriendsActivity add = open(AddFriendsActivity.class, R.id.add_friends_by_qq);
        click(add, R.id.add_friends_by_nick);
        opened(follow(AddFriendsByNickActivity.class), R.id.add_friends_nick_text);
        open(MarkListActivity.class, R.id.marks_list, "type", "mark", "username", me);
        open(NotifyListActivity.class, R.id.notify_list, "username", me, "nickname", "me");
        open(RankActivity.class, R.id.ranks_tabhost);
        open(UserInfoListActivity.class, R.id.userinfo_list, "username", me);
    }

    @Test
    public void routeScreens() {
        loginWithQQ();
        // The returned id is the route's key, passed below as "tourID" to the detail screen.
        String id = saveRoute("西湖一圈", 30.25, 120.15, 0.01);
        NewRouteActivity newRoute = open(NewRouteActivity.class, R.id.new_route_name);
        click(newRoute, R.id.new_route_search);
        opened(follow(SearchPopActivity.class), R.id.search_pop_list_view);
        open(RouteListActivity.class, R.id.route_list, "route_type", RouteListActivity.RECOMMEND_ROUTE);
        open(RouteDetailActivity.class, R.id.route_detail_main, "tourID", id);
        launch(MapExampleActivity.class);
        opened(follow(MapActivity.class), R.id.new_map_finish);

        // A small 40×30 image is written through FileCache, and whatever outFileByBitmap returns
        // becomes the test screen's "content" extra.
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Intent test = intent(TestActivity.class);
        test.putExtra("content", FileCache.outFileByBitmap(RuntimeEnvironment.getApplication(), shot, "shot.png"));
        opened(launch(TestActivity.class, test), R.id.test_image);
        open(MallActivity.class, R.id.items_list, "type", "saved");
        open(TaokeActivity.class, R.id.taoke_webview, "taoke_link", "http://images.example/item/1", "item_id", "1");
    }

    @Test
    public void runScreens() {
        // A front-facing camera is registered at index 0 before any run screen starts, so code
        // that queries the cameras finds one.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        loginWithQQ();
        String id = saveRoute("西湖一圈", 30.25, 120.15, 0.01);
        // The prepare screen loads the route and hands it on.
        assertNotNull(launch(RunRoutePrepareActivity.class, intent(RunRoutePrepareActivity.class, "tour_id", id))
                .findViewById(R.id.run_prepare_info));
        // The intent the prepare screen started is reused as is, so the run screen gets exactly
        // the extras the prepare step built, including "tour".
        Intent run = nextStarted(RunRouteActivity.class);
        opened(launch(RunRouteActivity.class, run), R.id.run_speed_text);
        // The finish screen gets the same "tour" string the run screen was started with.
        open(RunRouteFinishedActivity.class, R.id.run_route_finish_description, "tour", run.getStringExtra("tour"));
        open(TestStreetViewActivity.class, R.id.test_imageStreet);

        // The run screen ends the process when it finishes, so it is left open and only its street renderer
        // is stopped; the surface an earlier test left is dropped first.
        StreetView.mSurface = null;
        UIUtils.startRunRouteActivityUseTourID(RuntimeEnvironment.getApplication(), id, false);
        NewRunRouteActivity street = follow(NewRunRouteActivity.class);
        waitUntil("the street view", () -> StreetView.mSurface != null);
        // The fake surface reports a 720×600 size so the street renderer has dimensions to draw
        // into before the slider view is expected.
        shadowOf(StreetView.mSurface).getFakeSurfaceHolder().emitSurfaceChanged(0, 720, 600);
        opened(street, R.id.run_route_slider);
        // The core, loader, buffer and view are each stopped, so no street rendering from this
        // test carries on after it ends.
        StreetCore.uninit();
        StreetLoadMain.stop();
        StreetBufferMain.stop();
        StreetView.quit();
    }

    @Test
    public void mainScreenPages() {
        // loginWithQQ returns the intent that starts the main screen for the logged-in user.
        MainActivity main = opened(launch(MainActivity.class, loginWithQQ()), R.id.home_route_list);
        View menu = main.getResideMenu().findViewById(R.id.layout_left_menu);
        int[] keys = {R.id.home_route_list, R.id.my_route_list, R.id.friends_user_list, R.id.setting_quit, R.id.items_list};
        // Each page's menu item is tagged with its index, and keys is indexed the same way, so
        // keys[page] is that page's view. Visiting 1 to 4 and then 0 ends back on the home list.
        for (int page : new int[] {1, 2, 3, 4, 0}) {
            // The side menu is opened before each item click, matching how a user reaches the
            // item.
            click(main, R.id.xrun_title_bar_left_menu);
            // findViewWithTag compares with equals, so the boxed Integer page matches the item's
            // tag.
            menu.findViewWithTag(page).performClick();
            waitUntil("page " + page, () -> main.findViewById(keys[page]) != null);
        }
        // The find page is not among the menu items, so it is swapped in directly. The test then
        // checks that its saved-route section is actually visible, not only present.
        main.changeFragment(new FindFragment());
        waitUntil("the find page", () -> main.findViewById(R.id.find_recommend_route) != null);
        assertTrue(main.findViewById(R.id.find_saved_route).isShown());
    }
}
