/*
 * Drives the app's social screens under Robolectric against the shared test server. Each test logs
 * the app in and seeds users, marks, comments and routes through HTTP clients. It then opens
 * screens, reads header texts and list rows, and taps views. The helpers chain together: list and
 * loaded fetch a pull-to-refresh list and wait until its asynchronous load has filled it, row
 * builds one row past the headers, and text reads a label from that row. Nicknames and the device
 * id carry a per-test random tag, and the app's user is cleared before and after each test.
 */
package com.bravenix.xrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravenix.xrun.activity.AddFriendsActivity;
import com.bravenix.xrun.activity.AddFriendsByNickActivity;
import com.bravenix.xrun.activity.LoginActivity;
import com.bravenix.xrun.activity.MainActivity;
import com.bravenix.xrun.activity.MarkListActivity;
import com.bravenix.xrun.activity.NotifyListActivity;
import com.bravenix.xrun.activity.RankActivity;
import com.bravenix.xrun.activity.RouteDetailActivity;
import com.bravenix.xrun.activity.UserInfoListActivity;
import com.bravenix.xrun.model.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Friends feed, user pages, marks and fans, adding friends, notifications and the distance rank. */
public class SocialJobsTest extends AppTest {

    /**
     * Six characters of a random UUID, appended to every nickname and to the device id. Users made
     * by other tests on the same server then never match this test's names or searches.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 6);

    /** A fresh device per test, so the app's QQ user is a new user on the shared server. */
    @Before
    public void freshDevice() {
        // A new ANDROID_ID per test, so the QQ login in loginWithQQ maps to a user the server has
        // not seen before.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev" + tag);
        // The stored user is cleared after the device id changes, so the next login starts from
        // nothing rather than reusing a user saved by an earlier test.
        UserInfo.getUser(RuntimeEnvironment.getApplication()).clear();
    }

    /** Leaves no fresh user signed in for the tests that follow. */
    @After
    public void signOut() {
        UserInfo.getUser(RuntimeEnvironment.getApplication()).clear();
    }

    private Client client(String nickname) throws Exception {
        // The openid is random and the nickname carries the test's tag, so each call adds a
        // distinct user. For example, client("阿明") gives a nickname of 阿明 followed by the six tag
        // characters.
        return new Client("u" + UUID.randomUUID().toString().substring(0, 8), "QQ", nickname + tag);
    }

    /** The app's own user (after loginWithQQ) as an HTTP client. */
    private static Client me() throws Exception {
        UserInfo u = UserInfo.getUser(RuntimeEnvironment.getApplication());
        // No nickname is passed, since this user already exists on the server from the app's own
        // login.
        return new Client(u.getOpenid(), u.getPlatForm(), null);
    }

    private static String ownName() {
        return UserInfo.getUser(RuntimeEnvironment.getApplication()).getUsername();
    }

    private static boolean has(JSONArray users, String name) {
        // Searches the JSON text for the name in double quotes, so a whole string value has to
        // match. With name "ab", an array holding only "abc" gives false. Any field with that
        // exact value counts, not just names.
        return users.toString().contains("\"" + name + "\"");
    }

    private static ListView list(View root, int id) {
        // The id points to the PullToRefreshListView wrapper. The rows, adapter and header counts
        // all live on the inner ListView returned here.
        return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
    }

    /** The list's rows, headers and footers left out. */
    private static int rows(ListView list) {
        // Example: an adapter count of 4 with 1 header and 1 footer gives 2 data rows. This throws
        // if the adapter is not set yet, which is why loaded checks for null first.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Pulls the list down to refresh, as a finger does. */
    private static void refresh(Activity a, int id) {
        // Touch events go to the wrapper view itself, since that view is the one that handles the
        // pull gesture.
        View v = a.findViewById(id);
        // Each pair is an action and a y position, with x fixed at 100. The finger goes down at
        // 50, moves in short steps to 110, drags to 600 and lifts there, a pull of 550 pixels.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 110}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
        }
    }

    private static ListView loaded(ListView list, int rows) {
        // The null check comes first because the adapter is attached asynchronously and rows()
        // would throw without one. The wait ends at the given row count or more, so callers that
        // need an exact count assert it separately.
        waitUntil(rows + " rows", () -> list.getAdapter() != null && rows(list) >= rows);
        return list;
    }

    private static View row(ListView list, int i) {
        // Asks the adapter for a new view with no recycled view, offset past the headers. The
        // returned row is not attached to the list, but the listeners the adapter sets on it still
        // fire when tests call performClick.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String title(Activity a) {
        return text(a, R.id.action_title);
    }

    private static void toast(String expected) {
        // Only the latest toast is compared, so a later toast hides an earlier one. The wait
        // therefore has to start before anything else can show a toast.
        waitUntil("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the Friends page from the main screen's menu, as a user taps it; waits for its header. */
    private static MainActivity openFriends() {
        MainActivity main = launch(MainActivity.class);
        // Finds the menu entry by its visible label rather than by id. If the label is missing,
        // findText returns null and the next line throws.
        View item = findText(main.getResideMenu(), main.getString(R.string.friends));
        ((View) item.getParent()).performClick();
        // The header name stays empty until the user's data has loaded, so tests that read the
        // header counts right after this call see values from the server.
        waitUntil("the friends header", () -> main.findViewById(R.id.friends_user_list) != null
            && ((TextView) main.findViewById(R.id.userlist_header_name)).getText().length() > 0);
        return main;
    }

    private static View findText(View v, String s) {
        // Depth-first and in order, so the first matching TextView in the tree wins. Non-group
        // views end the loop at once because of the instanceof check in its condition.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findText(((ViewGroup) v).getChildAt(i), s);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void friendsFeedShowsFriendsRuns() throws Exception {
        // Counts expected on the Friends header below: one mark (me to bob), one fan (bob to me),
        // and two notices, namely bob's mark of me and bob's comment on my route.
        loginWithQQ();
        Client me = me();
        String mine = saveRoute("我的一圈", 30.25, 120.15);
        Client bob = client("阿明");
        String run = bob.route("西湖晨跑", 4.2, 1, 0);
        // This route is made with 0 where the first has 1, and it stays out of the feed, which the
        // single-row assertion checks.
        bob.route("没跑过的路线", 3, 0, 0);
        me.call("/user/mark", "username", bob.name);
        bob.call("/user/mark", "username", me.name);
        bob.call("/tour/comment", "tourid", mine, "comment", "加油");

        MainActivity main = openFriends();
        assertEquals(main.getString(R.string.friends_title), text(main, R.id.xrun_title_bar_txt));
        assertEquals("关注 1", text(main, R.id.userlist_header_markinfo));
        assertEquals("粉丝 1", text(main, R.id.userlist_header_fansinfo));
        assertEquals("消息 2", text(main, R.id.userlist_header_noticeinfo));
        ListView feed = loaded(list(main.getWindow().getDecorView(), R.id.friends_user_list), 1);
        // Exactly one row: only bob's first route appears, and nothing of my own.
        assertEquals(1, rows(feed));
        View row = row(feed, 0);
        assertEquals("阿明" + tag, text(row, R.id.userlist_item_username));
        assertEquals("西湖晨跑", text(row, R.id.userlist_item_route_name));
        assertEquals("4.20km", text(row, R.id.userlist_item_distance));

        row.findViewById(R.id.userlist_item_username).performClick();
        assertEquals(bob.name, nextStarted(UserInfoListActivity.class).getStringExtra("username"));
        // Tapping the name opens the user page, while tapping the rest of the row opens that
        // route's detail.
        row.findViewById(R.id.userlist_item_main).performClick();
        assertEquals(run, nextStarted(RouteDetailActivity.class).getStringExtra("tourID"));

        // After the server-side unmark, only a pull to refresh reloads the feed. The same ListView
        // object is watched until it has no rows left.
        me.call("/user/unmark", "username", bob.name);
        refresh(main, R.id.friends_user_list);
        waitUntil("the emptied feed", () -> rows(feed) == 0);
    }

    @Test
    public void userPageShowsTheirRoutes() throws Exception {
        loginWithQQ();
        Client bob = client("阿明");
        bob.route("钱塘江边", 5, 0, 0);
        bob.route("西湖晨跑", 4.2, 1, 0);
        Intent page = new Intent(RuntimeEnvironment.getApplication(), UserInfoListActivity.class).putExtra("username", bob.name);

        UserInfoListActivity user = launch(UserInfoListActivity.class, page);
        // Both routes have to load before the order is checked.
        ListView routes = loaded(list(user.getWindow().getDecorView(), R.id.userinfo_list), 2);
        assertEquals("阿明" + tag, text(user, R.id.userlist_header_name));
        assertEquals("动态 0", text(user, R.id.userlist_header_noticeinfo));
        // Row 0 holds the route created last, so the list runs newest first.
        View last = row(routes, 0);
        assertEquals("西湖晨跑", text(last, R.id.userlist_item_route_name));
        assertEquals("4.20km", text(last, R.id.userlist_item_distance));
        // Spaces are removed before comparing, so the check does not depend on how the label
        // spaces the number and the unit.
        assertEquals("10.0km/h", text(last, R.id.userlist_item_runningspeed).replace(" ", ""));
        assertEquals("钱塘江边", text(row(routes, 1), R.id.userlist_item_route_name));

        click(user, R.id.userlist_header_btnnotify);
        // The notify button passes both the username and the nickname in the intent. The activity
        // list later uses the nickname as its title.
        Intent notify = nextStarted(NotifyListActivity.class);
        assertEquals(bob.name, notify.getStringExtra("username"));
        assertEquals("阿明" + tag, notify.getStringExtra("nickname"));
    }

    @Test
    public void markAndUnmarkUser() throws Exception {
        loginWithQQ();
        Client bob = client("阿明");
        Intent page = new Intent(RuntimeEnvironment.getApplication(), UserInfoListActivity.class).putExtra("username", bob.name);
        UserInfoListActivity user = launch(UserInfoListActivity.class, page);
        // Waits for the header to load so that the fan count and the mark button reflect the
        // server's state.
        waitUntil("the header", () -> text(user, R.id.userlist_header_name).length() > 0);
        assertEquals("粉丝 0", text(user, R.id.userlist_header_fansinfo));

        // The same view toggles between mark and unmark. Each click is checked by its toast and by
        // bob's fan list fetched straight from the server.
        click(user, R.id.markinfo_view);
        toast(user.getString(R.string.mark_success));
        assertEquals(user.getString(R.string.marked), text(user, R.id.markinfo_text_view));
        assertTrue(has(bob.list("/user/getfans", bob.name), ownName()));
        click(user, R.id.markinfo_view);
        toast(user.getString(R.string.unmark_success));
        assertFalse(has(bob.list("/user/getfans", bob.name), ownName()));

        // A user gone from the server cannot be marked.
        server.api.users.remove(bob.name);
        click(user, R.id.markinfo_view);
        toast(user.getString(R.string.mark_fail));
        assertEquals(user.getString(R.string.mark), text(user, R.id.markinfo_text_view));

        // Your own page has no mark button.
        UserInfoListActivity own = launch(UserInfoListActivity.class, new Intent(page).putExtra("username", ownName()));
        waitUntil("the own header", () -> text(own, R.id.userlist_header_name).length() > 0);
        assertEquals(View.GONE, own.findViewById(R.id.userlist_header_mark).getVisibility());
        // The notice label on the own page differs from the one shown on another user's page in
        // the earlier test.
        assertEquals("消息 0", text(own, R.id.userlist_header_noticeinfo));
    }

    @Test
    public void marksAndFansLists() throws Exception {
        loginWithQQ();
        // Marks set up: me marks bob, carol marks me, bob marks carol, carol marks bob. Expected
        // lists: my marks hold bob only, my fans carol only, bob's marks carol only, and bob's
        // fans are me and carol.
        Client me = me(), bob = client("阿明"), carol = client("小芳");
        me.call("/user/mark", "username", bob.name);
        carol.call("/user/mark", "username", me.name);
        bob.call("/user/mark", "username", carol.name);
        carol.call("/user/mark", "username", bob.name);
        MainActivity main = openFriends();

        click(main, R.id.userlist_header_btnmark);
        // The same MarkListActivity serves all four lists, and its title tells which list it is
        // showing.
        MarkListActivity marks = follow(MarkListActivity.class);
        assertEquals("我的关注", title(marks));
        ListView l = loaded(list(marks.getWindow().getDecorView(), R.id.marks_list), 1);
        assertEquals(1, rows(l));
        View bobRow = row(l, 0);
        assertEquals("阿明" + tag, text(bobRow, R.id.marklist_item_name));
        // Every row in my own mark list shows the marked state.
        assertEquals(main.getString(R.string.marked), text(bobRow, R.id.mark_text_view));

        click(main, R.id.userlist_header_btnfans);
        MarkListActivity fans = follow(MarkListActivity.class);
        assertEquals("我的粉丝", title(fans));
        View carolRow = row(loaded(list(fans.getWindow().getDecorView(), R.id.marks_list), 1), 0);
        assertEquals("小芳" + tag, text(carolRow, R.id.marklist_item_name));
        carolRow.findViewById(R.id.marklist_item_main).performClick();
        assertEquals(carol.name, nextStarted(UserInfoListActivity.class).getStringExtra("username"));

        // Someone else's lists, from their page's header.
        UserInfoListActivity bobPage = launch(UserInfoListActivity.class,
            new Intent(main, UserInfoListActivity.class).putExtra("username", bob.name));
        waitUntil("bob's header", () -> text(bobPage, R.id.userlist_header_name).length() > 0);
        click(bobPage, R.id.userlist_header_btnmark);
        MarkListActivity his = follow(MarkListActivity.class);
        assertEquals("他的关注", title(his));
        // Bob's mark list, opened from his page's header, holds only carol.
        assertEquals("小芳" + tag, text(row(loaded(list(his.getWindow().getDecorView(), R.id.marks_list), 1), 0), R.id.marklist_item_name));
        click(bobPage, R.id.userlist_header_btnfans);
        MarkListActivity hisFans = follow(MarkListActivity.class);
        assertEquals("他的粉丝", title(hisFans));
        // Bob has two fans, me and carol, and the logged-in user's row comes first.
        ListView hl = loaded(list(hisFans.getWindow().getDecorView(), R.id.marks_list), 2);
        View meRow = row(hl, 0);
        assertEquals(UserInfo.getUser(main).getNickname(), text(meRow, R.id.marklist_item_name));
        // The logged-in user's own row hides its mark button, since no one can mark themselves.
        assertEquals(View.GONE, meRow.findViewById(R.id.marklist_item_mark).getVisibility());
        // the row recycled for the other fan has its mark button
        View carolFan = hl.getAdapter().getView(hl.getHeaderViewsCount() + 1, meRow, hl);
        assertEquals(View.VISIBLE, carolFan.findViewById(R.id.marklist_item_mark).getVisibility());

        // bob unmarked, a pull empties the own mark list
        me.call("/user/unmark", "username", bob.name);
        // The pull is sent to the first mark list. l still refers to that list's ListView, so it
        // empties once the reload comes back.
        refresh(marks, R.id.marks_list);
        waitUntil("the emptied list", () -> rows(l) == 0);
    }

    @Test
    public void addFriendByNickname() throws Exception {
        loginWithQQ();
        Client bob = client("跑者");
        MainActivity main = openFriends();
        click(main, R.id.xrun_add_route);
        AddFriendsActivity add = follow(AddFriendsActivity.class);
        // After a QQ login the Weibo option is hidden. The Weibo test later opens it after a Weibo
        // login.
        assertEquals(View.GONE, add.findViewById(R.id.add_friends_by_weibo).getVisibility());
        click(add, R.id.add_friends_by_nick);
        AddFriendsByNickActivity search = follow(AddFriendsByNickActivity.class);

        // Drains the queue of started activities, so the check below sees only what the empty
        // search starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        click(search, R.id.add_friends_search);
        // An empty nickname only shows a toast and opens no list.
        toast("请输入昵称");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ((EditText) search.findViewById(R.id.add_friends_nick_text)).setText("者" + tag);
        click(search, R.id.add_friends_search);
        MarkListActivity found = follow(MarkListActivity.class);
        assertEquals("跑友列表", title(found));
        View row = row(loaded(list(found.getWindow().getDecorView(), R.id.marks_list), 1), 0);
        assertEquals("跑者" + tag, text(row, R.id.marklist_item_name));
        // Marking straight from a search row makes the server list the logged-in user among bob's
        // fans.
        row.findViewById(R.id.mark_view).performClick();
        toast(main.getString(R.string.mark_success));
        assertTrue(has(bob.list("/user/getfans", bob.name), ownName()));
    }

    @Test
    public void weiboFriendsWhoUseTheApp() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.weibo_login);
        UserInfo user = UserInfo.getUser(login);
        waitUntil("Weibo login", user::isLogin);
        // A random id of 3,000,000,000 or more, beyond the int range, so it is held as a long.
        // Each run then adds a Weibo user the server does not yet know.
        long id = 3000000000L + (long) (Math.random() * 1e9);
        Client friend = new Client(String.valueOf(id), "Weibo", "微博友" + tag);

        MainActivity main = openFriends();
        click(main, R.id.xrun_add_route);
        AddFriendsActivity add = follow(AddFriendsActivity.class);
        click(add, R.id.add_friends_by_weibo);
        MarkListActivity weibo = follow(MarkListActivity.class);
        assertEquals("微博好友", title(weibo));
        // the Weibo users the server knows, the newest last
        ListView l = loaded(list(weibo.getWindow().getDecorView(), R.id.marks_list), 1);
        // The last row is the Weibo user created just above.
        View row = row(l, rows(l) - 1);
        assertEquals("微博友" + tag, text(row, R.id.marklist_item_name));
        row.findViewById(R.id.mark_view).performClick();
        toast(main.getString(R.string.mark_success));
        assertTrue(has(friend.list("/user/getfans", friend.name), ownName()));
        // a pull reloads the friends, one more now, and ends
        new Client(String.valueOf(id + 1), "Weibo", "新微博友" + tag);
        int before = rows(l);
        refresh(weibo, R.id.marks_list);
        // The wait also needs the pull-to-refresh view to finish refreshing, so the spinner is
        // shown to stop after the reload.
        waitUntil("the reloaded friends", () -> rows(l) > before
            && !((PullToRefreshListView) weibo.findViewById(R.id.marks_list)).isRefreshing());

        // An expired Weibo token: the friends call fails with a toast.
        user.setExpires("0");
        launch(MarkListActivity.class, new Intent(main, MarkListActivity.class).putExtra("type", "weibo"));
        toast(main.getString(R.string.weibo_error));
    }

    @Test
    public void notificationsAndUserActivity() throws Exception {
        loginWithQQ();
        Client me = me(), bob = client("阿明");
        // Four notices follow: bob marks me, comments on the route about to be deleted, comments
        // on mine, and joins mine. The route is then removed from the server, so one comment
        // points at a route that no longer exists.
        String mine = me.route("我的一圈", 5, 2, 0), gone = me.route("删掉的路线", 3, 1, 0);
        bob.call("/user/mark", "username", me.name);
        bob.call("/tour/comment", "tourid", gone, "comment", "路线不错");
        bob.call("/tour/comment", "tourid", mine, "comment", "加油");
        bob.call("/tour/follow", "tourid", mine);
        server.api.tours.remove(gone);
        MainActivity main = openFriends();
        assertEquals("消息 4", text(main, R.id.userlist_header_noticeinfo));

        click(main, R.id.userlist_header_btnnotify);
        NotifyListActivity notify = follow(NotifyListActivity.class);
        // Rows come newest first: the join, the comment on mine, the comment on the removed route,
        // then the mark.
        ListView l = loaded(list(notify.getWindow().getDecorView(), R.id.notify_list), 4);
        View joined = row(l, 0), comment = row(l, 1), badComment = row(l, 2), marked = row(l, 3);
        assertEquals("阿明" + tag, text(joined, R.id.notifylist_item_username));
        assertEquals(notify.getString(R.string.notify_desc_followed), text(joined, R.id.notifylist_item_notifyevent));
        assertEquals("我的一圈", text(joined, R.id.notifylist_tour_name));
        assertEquals("加油", text(comment, R.id.notifylist_item_notifyevent));
        assertEquals(notify.getString(R.string.notify_desc_marked), text(marked, R.id.notifylist_item_notifyevent));
        // A mark notice has no run part, so that view is hidden.
        assertEquals(View.GONE, marked.findViewById(R.id.notifylist_item_run).getVisibility());

        // Item clicks take the adapter position, so header views are counted in it. A comment
        // opens its route at work unit 1.
        l.performItemClick(comment, l.getHeaderViewsCount() + 1, 0);
        Intent detail = nextStarted(RouteDetailActivity.class);
        assertEquals(mine, detail.getStringExtra("tourID"));
        assertEquals(1, detail.getIntExtra("workUnitIndex", 0));
        l.performItemClick(joined, l.getHeaderViewsCount(), 0);
        assertEquals(mine, nextStarted(RouteDetailActivity.class).getStringExtra("tourID"));
        // A mark notice opens the marking user's page instead of a route.
        l.performItemClick(marked, l.getHeaderViewsCount() + 3, 0);
        assertEquals(bob.name, nextStarted(UserInfoListActivity.class).getStringExtra("username"));
        // The comment on a route since removed has no route in its content: it opens "" at 0.
        l.performItemClick(badComment, l.getHeaderViewsCount() + 2, 0);
        detail = nextStarted(RouteDetailActivity.class);
        assertEquals("", detail.getStringExtra("tourID"));
        assertFalse(detail.hasExtra("workUnitIndex"));
        // The avatar on any notice row opens the page of the user who sent it.
        comment.findViewById(R.id.notifylist_item_header).performClick();
        assertEquals(bob.name, nextStarted(UserInfoListActivity.class).getStringExtra("username"));

        // Bob's activity, as his page's header opens it.
        NotifyListActivity acts = launch(NotifyListActivity.class, new Intent(main, NotifyListActivity.class)
            .putExtra("username", bob.name).putExtra("nickname", "阿明" + tag));
        assertEquals("阿明" + tag, title(acts));
        View act = row(loaded(list(acts.getWindow().getDecorView(), R.id.notify_list), 4), 1);
        // In the activity view, the second row holds bob's comment as a labelled action line.
        assertEquals("评论：加油", text(act, R.id.notifylist_action_text));
        assertEquals(View.VISIBLE, act.findViewById(R.id.notifylist_action).getVisibility());
    }

    @Test
    public void distanceRank() throws Exception {
        loginWithQQ();
        // Only bob and carol are marked. Dave shows up only in the rank of all users.
        Client me = me(), bob = client("阿明"), carol = client("小芳"), dave = client("大卫");
        bob.route("西湖晨跑", 4.2, 1, 0);
        // Carol's route, made with 10 as its last argument, is left out of the first rank and
        // leads once the month is chosen.
        carol.route("月初长跑", 8, 1, 10);
        dave.route("超级马拉松", 999, 1, 0);
        me.call("/user/mark", "username", bob.name);
        me.call("/user/mark", "username", carol.name);
        MainActivity main = openFriends();
        click(main, R.id.userlist_header_btnmark);
        MarkListActivity marks = follow(MarkListActivity.class);
        click(marks, R.id.action_right_label);
        RankActivity rank = follow(RankActivity.class);

        ListView l = loaded(list(rank.getWindow().getDecorView(), R.id.rank_listview), 3);
        // Three rows: the logged-in user, bob and carol. The unmarked dave is not listed.
        assertEquals(3, rows(l));
        assertEquals("阿明" + tag, text(row(l, 0), R.id.ranklist_item_username));
        // Distances show two decimals: 4.2 becomes 4.20 followed by the unit.
        assertEquals("4.20公里", text(row(l, 0), R.id.ranklist_item_distance));
        assertEquals("1", text(row(l, 0), R.id.ranklist_item_rank));

        // The title opens a popup of time periods. Item 2 past any headers is the month, which the
        // title then shows.
        click(rank, R.id.action_title);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView times = pop.getContentView().findViewById(R.id.dropdown_list_view);
        times.getAdapter().getView(times.getHeaderViewsCount() + 2, null, times).findViewById(R.id.dropdown_list_item_content).performClick();
        assertEquals(rank.getString(R.string.rank_time_month), title(rank));
        // The rows reload asynchronously after the period changes, so the test waits for carol's
        // name to reach the top.
        waitUntil("the month rank", () -> text(row(l, 0), R.id.ranklist_item_username).equals("小芳" + tag));
        assertEquals("8.00公里", text(row(l, 0), R.id.ranklist_item_distance));

        ((TabHost) rank.findViewById(R.id.ranks_tabhost)).setCurrentTabByTag("tab_all");
        waitUntil("the rank of all", () -> text(row(l, 0), R.id.ranklist_item_username).equals("大卫" + tag));
        assertEquals("999.00公里", text(row(l, 0), R.id.ranklist_item_distance));
        row(l, 0).findViewById(R.id.ranklist_item_main).performClick();
        assertEquals(dave.name, nextStarted(UserInfoListActivity.class).getStringExtra("username"));
    }
}
