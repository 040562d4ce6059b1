/*
 * Tests how the app responds when the system or another app starts it: taps on IM push
 * notifications, the start of the IM service after boot, and WeChat's answers to share and login
 * requests. loginToMain logs in a user with a full profile and brings up the main screen. Push
 * tests then make a second client act on that user, wait for the matching notification, and launch
 * its saved intent. They check which screen MainActivity starts from the push extras. The WeChat
 * tests build WXEntryActivity and pass it an answer through onNewIntent.
 */
package com.bravenix.xrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.bravenix.stub.OwnApi;
import com.bravenix.xrun.activity.LoginActivity;
import com.bravenix.xrun.activity.MainActivity;
import com.bravenix.xrun.activity.RouteDetailActivity;
import com.bravenix.xrun.activity.UserInfoListActivity;
import com.bravenix.xrun.im.EMInstance;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the system and other apps start: IM pushes, the IM autostart, WeChat's answers. */
public class SystemJobsTest extends AppTest {

    /** Logs in a new QQ user with a complete profile and opens the main screen, which logs in to IM. */
    private ActivityController<MainActivity> loginToMain() {
        // A new device first, so the QQ login below creates a user the server has not seen.
        SettingsJobsTest.newDevice();
        loginWithQQ();
        // The profile fields are written straight into the server's user record before the second
        // login.
        OwnApi.User u = server.api.users.get(UserInfo.getUser(RuntimeEnvironment.getApplication()).getUsername());
        u.gender = "男";
        u.height = "175";
        u.weight = "65";
        u.birthday = "1990-05-01";
        // The second login runs once the profile is filled in. Its returned intent builds a main
        // screen that is set up through its whole start.
        return Robolectric.buildActivity(MainActivity.class, loginWithQQ()).setup();
    }

    /** The push notification once one shows the given text. */
    private static Notification notification(String text) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-slot array, because the lambda can only capture variables that are effectively
        // final. If several notifications show the same text, the last one found is returned.
        Notification[] found = new Notification[1];
        waitUntil("the push " + text, () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (text.equals(shadowOf(n).getContentText().toString())) found[0] = n;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void pushOpensItsOwnScreen() throws Exception {
        loginToMain();
        String tour = saveRoute("江边", 30.25, 120.15);
        Client friend = new Client("friend55", "QQ", "跑友");
        assertEquals("ok", friend.call("/tour/comment", "tourid", tour, "comment", "好路线").getString("status"));
        // The notification's text names the commenter, the route and the comment. Its tap intent
        // is read from the shadowed PendingIntent without sending it.
        Intent tap = shadowOf(notification("跑友 评论了你的路线《江边》：好路线").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("true", tap.getStringExtra("push"));
        // Launching the tap intent makes MainActivity open the route named in the push.
        launch(MainActivity.class, tap);
        Intent detail = nextStarted(RouteDetailActivity.class);
        assertEquals(tour, detail.getStringExtra("tourID"));

        // the next push opens its own screen
        friend.call("/user/mark", "username", UserInfo.getUser(RuntimeEnvironment.getApplication()).getUsername());
        launch(MainActivity.class, shadowOf(notification("跑友 关注了你").contentIntent).getSavedIntent());
        assertEquals(friend.name, nextStarted(UserInfoListActivity.class).getStringExtra("username"));
    }

    @Test
    public void pushExtrasKeepNumbersAndUnknownScreensAreIgnored() throws Exception {
        loginToMain();
        // A hand-made push: the activity extra names the screen to open, and activity_extra holds
        // its extras as JSON.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("push", "true")
            .putExtra("activity", RouteDetailActivity.class.getName())
            .putExtra("activity_extra", "{\"tourID\":\"1001\",\"workUnitIndex\":2,\"push\":\"true\"}");
        launch(MainActivity.class, push);
        Intent detail = nextStarted(RouteDetailActivity.class);
        // The JSON number comes through as an int extra, not a string.
        assertEquals(2, detail.getIntExtra("workUnitIndex", -1));
        assertEquals("1001", detail.getStringExtra("tourID"));
        // The push flag in the JSON is set to "false" on the opened screen, so the route screen
        // does not handle the push again.
        assertEquals("false", detail.getStringExtra("push"));

        launch(MainActivity.class, push.putExtra("activity_extra", "{bad"));
        // Broken JSON still opens the named screen, only without extras.
        assertNull(nextStarted(RouteDetailActivity.class).getStringExtra("tourID"));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what was started before
        }
        // A class name that does not exist starts nothing. settle gives the app time before the
        // empty queue is checked.
        launch(MainActivity.class, push.putExtra("activity", "com.bravenix.xrun.activity.NoSuchActivity"));
        settle(300);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void bootStartsImService() throws Exception {
        // The main screen is torn down and IM logged out, so only the boot broadcast can bring IM
        // back.
        loginToMain().pause().stop().destroy();
        EMInstance.getInstance().logout();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(100);
        // Android starts the service that the manifest declares for the app's intent
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0);
        Robolectric.buildService(Class.forName(found.serviceInfo.name).asSubclass(Service.class), service).create().startCommand(0, 1);

        // no screen is in front, so the IM SDK shows the push with the app's options
        Client friend = new Client("friend56", "QQ", "跑友");
        friend.call("/user/mark", "username", UserInfo.getUser(RuntimeEnvironment.getApplication()).getUsername());
        Notification n = notification("跑友 关注了你");
        // The notification title comes from the IM SDK's options.
        assertEquals("通知", shadowOf(n).getContentTitle().toString());
        launch(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(friend.name, nextStarted(UserInfoListActivity.class).getStringExtra("username"));
    }

    /** The answer the WeChat app sends back to WXEntryActivity, delivered as onNewIntent. */
    private static WXEntryActivity answer(ActivityController<WXEntryActivity> wx, int errCode) {
        // The intent WeChat sends back, addressed to WXEntryActivity. No error code extra is added
        // for ERR_OK, so that case relies on the activity treating a missing code as success.
        Intent back = nextStarted(WXEntryActivity.class);
        if (errCode != BaseResp.ErrCode.ERR_OK) back.putExtra("_wxapi_resp_errcode", errCode);
        wx.newIntent(back);
        return wx.get();
    }

    /**
     * A share request with a one-byte thumbnail and the Wechat type, set up through its whole
     * start. answer then completes it.
     */
    private static ActivityController<WXEntryActivity> share() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtra("isshare", "true")
            .putExtra("url", "http://server.example/").putExtra("title", "t").putExtra("content", "c")
            .putExtra("typ", "Wechat").putExtra("thumb", new byte[] {1});
        return Robolectric.buildActivity(WXEntryActivity.class, i).setup();
    }

    @Test
    public void wechatAnswersShareAndAuth() {
        WXEntryActivity wx = answer(share(), BaseResp.ErrCode.ERR_OK);
        assertEquals(wx.getString(R.string.wechat_share), ShadowToast.getTextOfLatestToast());
        // A successful share shows its toast and closes the screen.
        assertTrue(wx.isFinishing());

        // a cancelled share closes quietly
        wx = answer(share(), BaseResp.ErrCode.ERR_USER_CANCEL);
        assertTrue(wx.isFinishing());
        // A cancelled share shows no toast and starts no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Intent auth = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtra("isauth", "true");
        wx = answer(Robolectric.buildActivity(WXEntryActivity.class, auth).setup(), BaseResp.ErrCode.ERR_OK);
        // A successful auth hands the code to LoginActivity. The test only checks the code's
        // prefix.
        assertTrue(nextStarted(LoginActivity.class).getStringExtra("wechat_code").startsWith("code_"));
        wx = answer(Robolectric.buildActivity(WXEntryActivity.class, auth).setup(), BaseResp.ErrCode.ERR_AUTH_DENIED);
        // A denied auth reaches LoginActivity with the error extra instead of a code, and the
        // WeChat screen closes.
        assertEquals("wechat_error", nextStarted(LoginActivity.class).getStringExtra("wechat_error"));
        assertTrue(wx.isFinishing());
    }
}
