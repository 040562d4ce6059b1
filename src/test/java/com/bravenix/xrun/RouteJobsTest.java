/*
 * Drives the route screens end to end under Robolectric. Each test logs in and saves routes
 * through the app's own Tour upload, then opens screens and checks what they show and which
 * activities they start. saveRunRoute builds and uploads a one-leg tour and waits until the server
 * returns its id. row and texts find list rows by their joined text. detail, loaded and header
 * open a route detail and poll its header holder until the runs appear. The logged-in UserInfo,
 * the ANDROID_ID setting that loginAs switches, and the server's tour map, which tests read back
 * directly, carry state from one call to the next.
 */
package com.bravenix.xrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.bravenix.stub.OwnApi;
import com.bravenix.xrun.activity.MainActivity;
import com.bravenix.xrun.activity.NewRouteActivity;
import com.bravenix.xrun.activity.NewRunRouteActivity;
import com.bravenix.xrun.activity.RouteDetailActivity;
import com.bravenix.xrun.activity.RouteListActivity;
import com.bravenix.xrun.activity.SearchPopActivity;
import com.bravenix.xrun.fragment.MyRouteFragment;
import com.bravenix.xrun.map.IUpdateTourCallback;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.map.WorkUnit;
import com.bravenix.xrun.model.CommentAction;
import com.bravenix.xrun.model.FollowAction;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.wxapi.WXEntryActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Route jobs: home and route lists, route detail, share, comment, join, and planning a new route. */
public class RouteJobsTest extends AppTest {

    /** Saves, as the logged-in user, a route of one leg of len metres with runs of the given metres. */
    private static String saveRunRoute(String name, double lat, double lng, float len, float... runs) {
        // The leg runs due north from (lat, lng). len divided by 111320, roughly the metres in one
        // degree of latitude, gives the latitude step, so 3000 m moves b about 0.027 degrees. The
        // single DriveStep and the DrivePath both carry len as their distance.
        Tour t = new Tour();
        LatLonPoint a = new LatLonPoint(lat, lng), b = new LatLonPoint(lat + len / 111320, lng);
        t.addPoint(a);
        t.addPoint(b);
        DriveStep s = new DriveStep();
        s.setDistance(len);
        s.setPolyline(Arrays.asList(a, b));
        DrivePath p = new DrivePath();
        p.setDistance(len);
        p.setSteps(Arrays.asList(s));
        t.addPath(p);
        // at is the running position along the leg, so the runs are laid end to end: 800 and 500
        // give units spanning 0–800 and 800–1300 metres. The screens then report len minus the
        // last end as what is left, so 3000 and 1000 give 剩余2.0km.
        float at = 0;
        for (float ran : runs) {
            WorkUnit w = new WorkUnit();
            w.setStart(at);
            w.setEnd(at += ran);
            w.setDistance(ran);
            // Every run gets 600 s, a speed of its metres over those seconds, and a time window
            // ending now, so runs differ only in distance.
            w.setDuration(600);
            w.setSpeed(ran / 600);
            w.setStartTime(System.currentTimeMillis() - 600000);
            w.setEndTime(System.currentTimeMillis());
            t.addWorkUnit(w);
        }
        t.setName(name);
        t.setCenter(new LatLng(lat, lng));
        t.setZoom(15);
        // A one-element array lets the anonymous callback hand the id back; the wait below polls
        // it until the callback has set it.
        String[] id = new String[1];
        t.updateTour(RuntimeEnvironment.getApplication(), null, new IUpdateTourCallback() {
            public void onUpdateSuccess(JSONObject result) {
                id[0] = result.optString("tour_id");
            }

            // A failed upload throws here with the server's reply, instead of only leaving id[0]
            // null and the wait below unsatisfied.
            public void onUpdateFail(JSONObject result) {
                throw new AssertionError("route not saved: " + result);
            }
        });
        waitUntil("the route to be saved", () -> id[0] != null);
        return id[0];
    }

    /** Logs in with QQ as the QQ user of another device. */
    private static void loginAs(String device) {
        // The stored user is cleared first so loginWithQQ logs in afresh. The ANDROID_ID written
        // next picks the QQ user, so passing back the value from device() restores the original
        // user.
        UserInfo.getUser(RuntimeEnvironment.getApplication()).clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, device);
        loginWithQQ();
    }

    /** All texts of a view and its children. */
    private static String texts(View v) {
        // A TextView ends the recursion with its text plus a "|" separator, so a row reads like
        // "全程5.00km|跑过1次|剩余3.80km|" and a search can match neighbouring fields together. Views
        // that are neither text nor group add nothing.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** The row of a list (headers included) whose texts contain the given text, or null. */
    private static View row(ListView list, String text) {
        // Each row is built anew with getView(i, null, list) rather than read off the screen, so
        // rows outside the visible area are found too. ListView.getAdapter returns the
        // header-wrapping adapter when headers exist, which is why headers count. The first
        // matching row wins, and a list without an adapter yields null.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v != null && texts(v).contains(text)) {
                return v;
            }
        }
        return null;
    }

    private static ListView pullList(View parent, int id) {
        // The rows live in the inner ListView that the pull-to-refresh wrapper returns from
        // getRefreshableView.
        return ((PullToRefreshListView) parent.findViewById(id)).getRefreshableView();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * A 3000 m route run for 1000 m is unfinished, so home offers it with 2.0 km left. The
     * continue button must pass the same tour_id to the run screen, and the more button must
     * switch the main fragment to MyRouteFragment.
     */
    @Test
    public void homeContinuesUnfinishedRoute() {
        loginWithQQ();
        String id = saveRunRoute("运河夜跑", 30.27, 120.16, 3000, 1000);
        MainActivity main = launch(MainActivity.class);
        ListView list = pullList(main.getWindow().getDecorView(), R.id.home_route_list);
        waitUntil("the home header", () -> row(list, "运河夜跑") != null && main.findViewById(R.id.continue_btn) != null);
        assertEquals("剩余2.0km", text(main, R.id.distance));
        click(main, R.id.continue_btn);
        Intent run = nextStarted(NewRunRouteActivity.class);
        assertEquals(id, run.getStringExtra("tour_id"));
        click(main, R.id.more_btn);
        waitUntil("my routes", () -> main.getSupportFragmentManager().findFragmentById(R.id.xrun_main_fragment)
                instanceof MyRouteFragment);
    }

    /**
     * A 5000 m route with one 1200 m run reads 全程5.00km, 跑过1次, 剩余3.80km in My routes, which is
     * reached through the side-menu item tagged Page_Route. Tapping the row opens the detail with
     * tourID and isRecommend false. The margin check asserts that the distance field keeps a gap
     * to the row's right edge.
     */
    @Test
    public void myRoutesListsSavedRoutes() {
        loginWithQQ();
        String id = saveRunRoute("钱塘江边", 30.22, 120.2, 5000, 1200);
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.xrun_title_bar_left_menu);
        View item = main.getWindow().getDecorView().findViewWithTag(MainActivity.Page_Route);
        assertEquals(str(R.string.my_route), ((TextView) item.findViewById(R.id.reside_menu_content)).getText().toString());
        item.performClick();
        waitUntil("my routes", () -> main.getSupportFragmentManager().findFragmentById(R.id.xrun_main_fragment)
                instanceof MyRouteFragment);
        ListView list = pullList(main.getWindow().getDecorView(), R.id.my_route_list);
        waitUntil("the route row", () -> row(list, "钱塘江边") != null);
        assertTrue(texts(row(list, "钱塘江边")).contains("全程5.00km|跑过1次|剩余3.80km|"));
        assertTrue(((ViewGroup.MarginLayoutParams) row(list, "钱塘江边").findViewById(R.id.route_item_distance)
                .getLayoutParams()).rightMargin > 0);
        row(list, "钱塘江边").performClick();
        Intent detail = nextStarted(RouteDetailActivity.class);
        assertEquals(id, detail.getStringExtra("tourID"));
        assertFalse(detail.getBooleanExtra("isRecommend", true));
    }

    /**
     * runner-b saves 西溪湿地环线 of 4321 m, which is marked recommend directly on the server. The
     * original user then saves 北山路 (4000 m) and 断桥 (4321 m). The push intent to MainActivity names
     * RouteListActivity and carries its extras as JSON. The similar list must then hold the other
     * user's 4321 m route but not the 4000 m one.
     */
    @Test
    public void routeListsFromPush() {
        String me = device();
        loginAs("runner-b");
        String other = saveRunRoute("西溪湿地环线", 30.27, 120.06, 4321, 600);
        server.api.tours.get(other).recommend = true;
        loginAs(me);
        saveRunRoute("北山路", 30.26, 120.14, 4000, 500);
        // The similar list starts with the routes as long as my newest one.
        saveRunRoute("断桥", 30.26, 120.15, 4321, 4321);
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("push", "true")
                .putExtra("activity", RouteListActivity.class.getName())
                .putExtra("activity_extra", "{\"route_type\":\"similar\"}");
        launch(MainActivity.class, push);
        RouteListActivity similar = follow(RouteListActivity.class);
        ListView list = pullList(similar.getWindow().getDecorView(), R.id.route_list);
        waitUntil("the similar routes", () -> row(list, "西溪湿地环线") != null);
        assertNull(row(list, "北山路"));
        row(list, "西溪湿地环线").performClick();
        Intent detail = nextStarted(RouteDetailActivity.class);
        assertEquals(other, detail.getStringExtra("tourID"));
        assertFalse(detail.getBooleanExtra("isRecommend", true));

        // The other list types: the recommend list opens details with isRecommend true. The
        // running list holds 断桥, run over its full 4321 m, next to 北山路. The saved list holds 北山路
        // but not 断桥.
        ListView rec = routeList(RouteListActivity.RECOMMEND_ROUTE, "西溪湿地环线");
        row(rec, "西溪湿地环线").performClick();
        assertTrue(nextStarted(RouteDetailActivity.class).getBooleanExtra("isRecommend", false));
        assertNotNull(row(routeList(RouteListActivity.RUNNING_ROUTE, "北山路"), "断桥"));
        assertNull(row(routeList(RouteListActivity.SAVED_ROUTE, "北山路"), "断桥"));
    }

    private static ListView routeList(String type, String shown) {
        // Launches the list screen for a route_type and waits until the given title shows, so the
        // caller can then assert on other rows, present or absent, after loading.
        RouteListActivity a = launch(RouteListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RouteListActivity.class).putExtra("route_type", type));
        ListView list = pullList(a.getWindow().getDecorView(), R.id.route_list);
        waitUntil(type + " routes", () -> row(list, shown) != null);
        return list;
    }

    private static String device() {
        return Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /** Opens a route's detail as the app does and waits for it to load. */
    private static RouteDetailActivity detail(String id) {
        // isRecommend is false, as My routes passes it; loaded() then polls until the header's run
        // tabs exist.
        RouteDetailActivity d = launch(RouteDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RouteDetailActivity.class).putExtra("tourID", id)
                        .putExtra("isRecommend", false));
        waitUntil("the route detail", () -> loaded(d));
        return d;
    }

    private static boolean loaded(RouteDetailActivity d) {
        // The header holder is filled only once the detail has loaded; workunitList having
        // children means the runs are shown.
        UIUtils.RouteDetailHeaderViewHolder h = header(d);
        return h != null && h.workunitList != null && h.workunitList.getChildCount() > 0;
    }

    private static UIUtils.RouteDetailHeaderViewHolder header(RouteDetailActivity d) {
        // Before the adapter is set, an empty holder with null fields is returned, which makes
        // loaded() false. Afterwards position 0 is the header row, whose tag is its holder.
        ListView list = (ListView) d.findViewById(R.id.user_list);
        return list.getAdapter() == null ? new UIUtils.RouteDetailHeaderViewHolder()
                : (UIUtils.RouteDetailHeaderViewHolder) list.getAdapter().getView(0, null, list).getTag();
    }

    /**
     * runner-c owns a 2000 m route run for 800 and then 500 m. runner-d joins it through
     * FollowAction and comments through CommentAction, with done counting both successes. The
     * original user then opens the detail as a third party, so the follow button offers to join.
     */
    @Test
    public void routeDetailShowsRunsAndMap() throws Exception {
        String me = device();
        loginAs("runner-c");
        String owner = UserInfo.getUser(RuntimeEnvironment.getApplication()).getNickname();
        String id = saveRunRoute("白堤", 30.258, 120.15, 2000, 800, 500);
        loginAs("runner-d");
        String joiner = UserInfo.getUser(RuntimeEnvironment.getApplication()).getNickname();
        int[] done = new int[1];
        new FollowAction(new FollowAction.IFollowActionResult() {
            public void followFailure(int error, Object ctx) {
            }

            public void followSuccess(Object ctx, Object res) {
                done[0]++;
            }
        }).commit(new JSONObject().put("tourid", id), null);
        new CommentAction(new CommentAction.ICommentActionResult() {
            public void commentFailure(int error, Object ctx) {
            }

            public void commentSuccess(Object ctx, Object com) {
                done[0]++;
            }
        }).commit(CommentAction.makeCommentRequest("风景真好", id), null);
        waitUntil("the join and the comment", () -> done[0] == 2);
        loginAs(me);

        RouteDetailActivity d = detail(id);
        UIUtils.RouteDetailHeaderViewHolder h = header(d);
        assertEquals(owner, h.username.getText().toString());
        assertEquals(View.VISIBLE, h.markView.getVisibility());
        assertEquals(str(R.string.route_detail_follow), text(d, R.id.follow_info_btn));
        // The map centres on the middle of the leg: 2000 m north is about 0.018 degrees, half of
        // which is the 0.009 added to the start latitude.
        LatLng c = h.mapView.getAMap().getCameraPosition().target;
        assertEquals(30.258 + 0.009, c.latitude, 0.005);
        assertEquals(120.15, c.longitude, 0.005);
        // The last run is shown first; tapping the first run's tab shows its figures.
        assertEquals("0.50", h.unitDistance.getText().toString());
        assertEquals(2, h.workunitList.getChildCount());
        h.workunitList.getChildAt(1).performClick();
        assertEquals("0.80", h.unitDistance.getText().toString());
        // white on the dark band and on the orange bar
        assertEquals(Color.WHITE, h.unitDistance.getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) d.findViewById(R.id.action_title)).getCurrentTextColor());
        ListView list = (ListView) d.findViewById(R.id.user_list);
        assertNotNull(row(list, "风景真好"));
        // followTxt switches the list under the header to the joiners; commentTxt switches it back
        // to the comments.
        h.followTxt.performClick();
        waitUntil("the joiners", () -> row(list, joiner) != null);
        // A new comment reloads the comments; turning to the joiners before they come keeps each list apart.
        click(d, R.id.route_detail_comment);
        ((EditText) d.findViewById(R.id.comment_text_edit)).setText("人不多");
        click(d, R.id.send_comment_btn);
        // one task at a time, so that the reloaded comments come only after the turn
        for (int i = 0; i < 4000 && !str(R.string.comment_success).equals(toast()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        // The switch to joiners happens before the queued reload runs. settle lets the reload
        // finish, and the joiner row must still be there; the comments tab must then include the
        // new comment.
        h.followTxt.performClick();
        settle(1000);
        assertNotNull(row(list, joiner));
        h.commentTxt.performClick();
        assertNotNull(row(list, "人不多"));

        // tourID "0" names no route, so loading ends in the load-failure toast.
        launch(RouteDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RouteDetailActivity.class).putExtra("tourID", "0"));
        waitUntil("the failure toast", () -> str(R.string.load_tour_fail).equals(toast()));
    }

    /**
     * The picture on a home row opens the detail, and the right label opens the share popup, whose
     * buttons are tried in turn.
     */
    @Test
    public void shareRoute() {
        loginWithQQ();
        String id = saveRunRoute("湘湖", 30.14, 120.21, 3000, 3000);
        MainActivity main = launch(MainActivity.class);
        ListView home = pullList(main.getWindow().getDecorView(), R.id.home_route_list);
        waitUntil("the home row", () -> row(home, "湘湖") != null);
        row(home, "湘湖").findViewById(R.id.home_route_picture).performClick();
        RouteDetailActivity d = launch(RouteDetailActivity.class, nextStarted(RouteDetailActivity.class));
        waitUntil("the route detail", () -> loaded(d));
        click(d, R.id.action_right_label);
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();

        pop.findViewById(R.id.share_popview_wechat).performClick();
        // The WeChat share goes through WXEntryActivity with a title and a share URL carrying
        // tour_id and index -1. The intent the activity starts on setup is handed back through
        // newIntent, after which it toasts the share and finishes.
        Intent share = nextStarted(WXEntryActivity.class);
        assertEquals("我在跑步机上跑了湘湖", share.getStringExtra("title"));
        assertEquals("http://app-share.example/share?tour_id=" + id + "&index=-1", share.getStringExtra("url"));
        ActivityController<WXEntryActivity> wx = Robolectric.buildActivity(WXEntryActivity.class, share).setup();
        wx.newIntent(nextStarted(WXEntryActivity.class));
        assertEquals(str(R.string.wechat_share), toast());
        assertTrue(wx.get().isFinishing());
        pop.findViewById(R.id.share_popview_wechat_moments).performClick();
        assertEquals("WechatMoments", nextStarted(WXEntryActivity.class).getStringExtra("typ"));

        // Weibo is looked up by package. While it is absent, the button gives the not-installed
        // toast. Once com.sina.weibo is installed in the package manager, the same button sends
        // ACTION_SEND to that package with the route link in the text.
        pop.findViewById(R.id.share_popview_weibo).performClick();
        assertEquals(str(R.string.weibo_not_installed), toast());
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
        pop.findViewById(R.id.share_popview_weibo).performClick();
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.sina.weibo", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("tour_id=" + id));

        // QQ likewise needs its package installed before sharing reaches the success toast.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        pop.findViewById(R.id.share_popview_qq).performClick();
        waitUntil("the QQ share", () -> str(R.string.share_success).equals(toast()));
    }

    /**
     * The comment box opens from route_detail_comment. Text made only of newlines is sent without
     * any toast, since exactly one toast is counted after the real comment. After success the box
     * hides, the header counter reads 评论1, and the list holds two rows: the header and the
     * comment.
     */
    @Test
    public void commentOnRoute() {
        loginWithQQ();
        String id = saveRunRoute("植物园", 30.26, 120.12, 2500, 1000);
        RouteDetailActivity d = detail(id);
        View box = d.findViewById(R.id.userlist_item_comment_view);
        EditText edit = (EditText) box.findViewById(R.id.comment_text_edit);
        click(d, R.id.route_detail_comment);
        assertEquals(View.VISIBLE, box.getVisibility());
        edit.setText("\n\n");
        click(d, R.id.send_comment_btn);
        edit.setText("今天风很大");
        click(d, R.id.send_comment_btn);
        waitUntil("the comment toast", () -> str(R.string.comment_success).equals(toast()));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(View.GONE, box.getVisibility());
        UIUtils.RouteDetailHeaderViewHolder h = header(d);
        assertEquals("评论1", h.commentTxt.getText().toString());
        ListView list = (ListView) d.findViewById(R.id.user_list);
        waitUntil("the comment list", () -> row(list, "今天风很大") != null);
        assertEquals(2, list.getAdapter().getCount());

        // Commenting on the unloadable route "0" ends in the comment-failure toast.
        RouteDetailActivity bad = launch(RouteDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RouteDetailActivity.class).putExtra("tourID", "0"));
        click(bad, R.id.route_detail_comment);
        ((EditText) bad.findViewById(R.id.userlist_item_comment_view).findViewById(R.id.comment_text_edit)).setText("好");
        click(bad, R.id.send_comment_btn);
        waitUntil("the failure toast", () -> str(R.string.comment_fail).equals(toast()));
    }

    /**
     * Joining another user's route copies it to the joiner. The server then holds a tour of the
     * same name owned by the user, with one path and its own id. The button turns into start
     * running, which opens the run screen with the copy. On the user's own route the join mark is
     * hidden and the button starts the original directly.
     */
    @Test
    public void joinRouteAndRunOwnCopy() {
        String me = device();
        loginAs("runner-e");
        String id = saveRunRoute("九溪", 30.2, 120.12, 3000, 3000);
        loginAs(me);
        String user = UserInfo.getUser(RuntimeEnvironment.getApplication()).getUsername();
        RouteDetailActivity d = detail(id);
        click(d, R.id.follow_info_btn);
        waitUntil("the join toast", () -> str(R.string.follow_success).equals(toast()));
        assertEquals(str(R.string.start_running), text(d, R.id.follow_info_btn));
        OwnApi.Tour copy = server.api.tours.values().stream()
                .filter(t -> t.owner.equals(user) && t.name.equals("九溪")).findFirst().get();
        assertTrue(copy.json.optJSONArray("pathes").length() == 1 && !copy.id.equals(id));
        header(d).followTxt.performClick();
        ListView list = (ListView) d.findViewById(R.id.user_list);
        String nick = UserInfo.getUser(RuntimeEnvironment.getApplication()).getNickname();
        waitUntil("me among the joiners", () -> row(list, nick) != null);
        click(d, R.id.follow_info_btn);
        assertEquals(copy.id, Tour.fromString(nextStarted(NewRunRouteActivity.class).getStringExtra("tour")).getTourID());

        String own = saveRunRoute("宝石山", 30.26, 120.14, 1500, 200);
        RouteDetailActivity mine = detail(own);
        assertEquals(str(R.string.start_running), text(mine, R.id.follow_info_btn));
        assertEquals(View.GONE, header(mine).markView.getVisibility());
        click(mine, R.id.follow_info_btn);
        assertEquals(own, Tour.fromString(nextStarted(NewRunRouteActivity.class).getStringExtra("tour")).getTourID());
    }

    /** Moves a finger on the map from one point of its view to another, as a drag does; a tap when they are one. */
    private static void drag(View map, float x, float y, float x1, float y1) {
        // All three events share t as their down time, with the move and the up 40 and 80 ms
        // later, both at the end point.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x1, y1, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The overlays of a kind ("tileOverlays", "polylines", "markers") on the map, which the AMap stand-in keeps in lists. */
    private static int overlays(AMap map, String kind) {
        // The named private field of AMap is read through reflection as a List and counted; a
        // missing field fails the test as an AssertionError.
        try {
            Field f = AMap.class.getDeclaredField(kind);
            f.setAccessible(true);
            return ((List<?>) f.get(map)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The add button on home opens the planner. Saving must toast, finish the planner, store a
     * two-point, one-path tour for the user, and make home list the new name.
     */
    @Test
    public void planAndSaveNewRoute() {
        loginWithQQ();
        String user = UserInfo.getUser(RuntimeEnvironment.getApplication()).getUsername();
        MainActivity main = launch(MainActivity.class);
        ListView home = pullList(main.getWindow().getDecorView(), R.id.home_route_list);
        waitUntil("the home list", () -> home.getAdapter() != null);
        click(main, R.id.xrun_add_route2);
        NewRouteActivity plan = follow(NewRouteActivity.class);
        View map = plan.findViewById(R.id.map2d);
        waitUntil("the map", () -> map.getWidth() > 0);
        // outside China the Google tiles lie over the map, also after 清除; in China they go
        AMap amap = ((MapView) map).getMap();
        // Paris first, then Beijing; the tile overlay count is read from the map itself, and
        // clearing in Paris must leave the one tile layer in place.
        amap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(48.857, 2.352)));
        waitUntil("the Google tiles", () -> overlays(amap, "tileOverlays") == 1);
        click(plan, R.id.new_route_clear);
        assertEquals(1, overlays(amap, "tileOverlays"));
        amap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(39.909, 116.397)));
        waitUntil("no tiles in China", () -> overlays(amap, "tileOverlays") == 0);
        // the lone start is dragged, then the end set (the map then centres on it) under a locale that writes
        // decimal commas, then the start dragged again
        Locale locale = Locale.getDefault();
        // The three gestures: a tap at (w/4, h/2) sets the start, a drag moves it to the centre
        // (w/2, h/2), and a tap at (3w/4, h/4) sets the end. The locale is restored straight
        // after, so only these steps run with decimal commas.
        Locale.setDefault(Locale.GERMANY);
        float w = map.getWidth(), h = map.getHeight();
        drag(map, w / 4, h / 2, w / 4, h / 2);
        drag(map, w / 4, h / 2, w / 2, h / 2);
        drag(map, w * 3 / 4, h / 4, w * 3 / 4, h / 4);
        Locale.setDefault(locale);
        EditText name = (EditText) plan.findViewById(R.id.new_route_name);
        waitUntil("the route and its name", () -> name.getText().length() > 0);
        String tip = text(plan, R.id.new_route_tip);
        // The tip must start with a non-zero digit and may hold only digits and points before km,
        // so a distance written with a decimal comma fails.
        assertTrue(tip.matches("[1-9][0-9.]*km"));
        // Centring on the end shifts the view by (-w/4, +h/4), so the start drawn at (w/2, h/2)
        // now sits at (w/4, 3h/4). Dragging it to (w/2, 3h/4) puts it straight under the centred
        // end.
        drag(map, w / 4, h * 3 / 4, w / 2, h * 3 / 4);
        waitUntil("the route from the start's new place", () -> !tip.equals(text(plan, R.id.new_route_tip)));
        String n = name.getText().toString();
        // The tour ids present before saving are noted, so the saved tour is the one id not among
        // them.
        Set<String> before = new HashSet<>(server.api.tours.keySet());
        click(plan, R.id.new_route_save);
        waitUntil("the save toast", () -> str(R.string.save_success).equals(toast()));
        assertTrue(plan.isFinishing());
        OwnApi.Tour t = server.api.tours.values().stream().filter(x -> !before.contains(x.id)).findFirst().get();
        assertEquals(n, t.name);
        assertEquals(user, t.owner);
        assertEquals(2, t.json.optJSONArray("points").length());
        // the start lies where it was dropped last, straight below the end
        String[] a = t.json.optJSONArray("points").optString(0).split(","), b = t.json.optJSONArray("points").optString(1).split(",");
        assertEquals(b[1], a[1]);
        assertTrue(Double.parseDouble(a[0]) < Double.parseDouble(b[0]));
        assertEquals(1, t.json.optJSONArray("pathes").length());
        waitUntil("home to show the new route", () -> row(home, n) != null);
    }

    /**
     * The planner map's camera target, polled to see where a search moved the map.
     */
    private static LatLng camera(NewRouteActivity plan) {
        return ((MapView) plan.findViewById(R.id.map2d)).getMap().getCameraPosition().target;
    }

    /**
     * A run route by Hyde Park is saved so its name comes up as a suggestion, and 龙井茶园 is saved
     * for the typed search later. The planner is built with a controller so it can be paused while
     * covered and fed the search result through newIntent.
     */
    @Test
    public void searchPlaceForNewRoute() {
        loginWithQQ();
        saveRunRoute("Hyde Park loop", 51.507, -0.165, 3000, 100);
        saveRoute("龙井茶园", 30.23, 120.12);
        ActivityController<NewRouteActivity> plan = Robolectric.buildActivity(NewRouteActivity.class).setup();
        click(plan.get(), R.id.new_route_search);
        // The planner is paused by hand since the search screen covers it; the chosen place comes
        // back as a new intent, which is delivered before resuming.
        plan.pause();
        SearchPopActivity pop = follow(SearchPopActivity.class);
        ((EditText) pop.findViewById(R.id.action_searchbar_text)).setText("Hyde");
        ListView list = (ListView) pop.findViewById(R.id.search_pop_list_view);
        waitUntil("the suggestions", () -> row(list, "Hyde Park loop") != null);
        // Picking the suggestion closes the search and starts the planner again; the map must then
        // centre on the saved route's place to within 0.001 degrees.
        row(list, "Hyde Park loop").findViewById(R.id.dropdown_list_item_content).performClick();
        assertTrue(pop.isFinishing());
        plan.newIntent(nextStarted(NewRouteActivity.class)).resume();
        waitUntil("the map to show the place", () -> Math.abs(camera(plan.get()).latitude - 51.507) < 0.001
                && Math.abs(camera(plan.get()).longitude + 0.165) < 0.001);
        View map = plan.get().findViewById(R.id.map2d);
        AMap amap = ((MapView) map).getMap();
        float w = map.getWidth(), h = map.getHeight();
        // One tap sets the start and one the end, drawing a route. Its polyline and marker counts
        // are kept to show that a later search leaves them on the map.
        drag(map, w / 4, h / 2, w / 4, h / 2);
        drag(map, w * 3 / 4, h / 4, w * 3 / 4, h / 4);
        waitUntil("the route", () -> overlays(amap, "polylines") > 0);
        int lines = overlays(amap, "polylines"), marks = overlays(amap, "markers");

        // The word is kept in the history; a typed place in China is found by the AMap POI search.
        click(plan.get(), R.id.new_route_search);
        plan.pause();
        SearchPopActivity again = follow(SearchPopActivity.class);
        ListView history = (ListView) again.findViewById(R.id.search_pop_list_view);
        assertNotNull(row(history, "Hyde Park loop"));
        ((EditText) again.findViewById(R.id.action_searchbar_text)).setText("龙井茶园");
        click(again, R.id.action_searchbar_search);
        plan.newIntent(nextStarted(NewRouteActivity.class)).resume();
        waitUntil("the map to show the place in China", () -> Math.abs(camera(plan.get()).latitude - 30.23) < 0.001
                && Math.abs(camera(plan.get()).longitude - 120.12) < 0.001);
        // the planned route stays on the map
        assertEquals(lines, overlays(amap, "polylines"));
        assertEquals(marks, overlays(amap, "markers"));

        // A word that matches nothing, passed straight in as the word extra, gives the
        // search-error toast.
        plan.pause().newIntent(new Intent().putExtra("word", "无此地方")).resume();
        waitUntil("the search error", () -> str(R.string.search_error).equals(toast()));
    }
}
