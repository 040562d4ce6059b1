/*
 * Checks the first start for a new user: the splash screen opens the survey, and its try-out
 * button opens the main screen. That screen's home list then loads the routes the server marks as
 * recommended. The test saves a route with a logged-in user, flags every tour as recommended, then
 * clears the user so the splash runs as it does on a first start.
 */
package com.bravenix.xrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.bravenix.xrun.activity.MainActivity;
import com.bravenix.xrun.activity.SplashActivity;
import com.bravenix.xrun.activity.UserStatsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

/** The app's start: splash, the first-run survey, try-out, and the main screen with its home list. */
public class StartTest extends AppTest {

    @Test
    public void tryOutOpensHomeList() {
        loginWithQQ();
        saveRoute("西湖一圈", 30.25, 120.15);
        // Every stored tour is flagged as recommended, so the home list has at least the route
        // saved above to show.
        server.api.tours.values().forEach(t -> t.recommend = true);
        // Clears the login that saved the route, so the splash treats the device as having no
        // user.
        com.bravenix.xrun.model.UserInfo.getUser(org.robolectric.RuntimeEnvironment.getApplication()).clear();

        SplashActivity splash = launch(SplashActivity.class);
        // The splash starts the survey before the try-out button is used.
        nextStarted(UserStatsActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tryout).getVisibility());
        click(splash, R.id.tryout);
        MainActivity main = follow(MainActivity.class);
        assertTrue(splash.isFinishing());
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.home_route_list)).getRefreshableView();
        // The list is loaded once its adapter has more than one item.
        waitUntil("the home list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
    }
}
