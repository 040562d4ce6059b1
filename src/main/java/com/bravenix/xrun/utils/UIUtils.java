/*
 * Builds and wires the app's screens: it inflates layouts into view-holder objects, starts the
 * app's activities with the intent extras they read, shows input, date and login dialogs, formats
 * distances, energy and durations, and reads typed values out of JSON. Each generate factory
 * inflates one layout, finds its child views by ID and stores them in public holder fields, and
 * most also store the holder as the root view's tag, so adapters can reuse recycled rows by
 * reading the tag back. initGalleryPoints works with StepOnPageChangeListener to keep indicator
 * dots in step with a ViewPager. initialLoaderProgress works with LoaderProgress to switch a
 * loading panel between spinner, retry text and hidden. Apart from parseUserInfo and
 * startLoginActivity, which change the object returned by UserInfo.getUser, the static helpers
 * keep no state of their own.
 */
package com.bravenix.xrun.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.makeramen.RoundedImageView;
import com.bravenix.applib.utils.DensityUtil;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.activity.LoginActivity;
import com.bravenix.xrun.activity.MainActivity;
import com.bravenix.xrun.activity.MarkListActivity;
import com.bravenix.xrun.activity.NewRunRouteActivity;
import com.bravenix.xrun.activity.RouteDetailActivity;
import com.bravenix.xrun.activity.RouteListActivity;
import com.bravenix.xrun.activity.UserInfoListActivity;
import com.bravenix.xrun.component.EditTextPreIme;
import com.bravenix.xrun.component.FollowView;
import com.bravenix.xrun.component.MarkView;
import com.bravenix.xrun.listener.EditTextBackListener;
import com.bravenix.xrun.listener.UserListHeaderClickListener;
import com.bravenix.xrun.map.ILoadTourCallback;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.map.XMapView;
import com.bravenix.xrun.model.Event;
import com.bravenix.xrun.model.IDataLoader;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.model.UserListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All members are static methods, constants, interfaces or nested holder types, so the class
 * carries no per-instance state.
 */
public class UIUtils {
    /**
     * Intent extra key that carries an action string to MainActivity and LoginActivity. The other
     * Action_ constants are plain string values offered to callers; none of them is referenced
     * inside this class.
     */
    public static final String Action_Field = "action";
    public static final String Action_Find = "find";
    public static final String Action_Friends = "friends";
    public static final String Action_New_Route = "new_route";
    public static final String Action_Route = "route";
    public static final String Action_RunRoute = "run_route";
    public static final String Action_Setting = "setting";

    /**
     * Calls the five-argument overload with split set to true.
     */
    public static void initGalleryPoints(Context ctx, ViewGroup vgroup, int size, ViewPager stepView) {
        initGalleryPoints(ctx, vgroup, size, stepView, true);
    }

    /**
     * Builds one indicator dot per page in vgroup, marks the first as focused, and gives the
     * ViewPager a StepOnPageChangeListener that moves the focus as pages change. The listener gets
     * the same ArrayList, so dot i in the list is dot i on screen. Calling it again with a new
     * size rebuilds the row from scratch.
     */
    public static void initGalleryPoints(Context ctx, ViewGroup vgroup, int size, ViewPager stepView, boolean split) {
        // Kept in page order, because the listener indexes this list by page position.
        final ArrayList<ImageView> groupViews = new ArrayList<ImageView>();
        // Clears dots from any earlier call first, so rebuilding after the page count changes
        // leaves no stale dots.
        vgroup.removeAllViews();
        for (int ii = 0; ii < size; ii++) {
            // Each dot needs its own params object, because a child keeps the params it is added
            // with. The 10 is in pixels, not dp, so the gap looks narrower on denser screens.
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            margin.setMargins(10, 0, 0, 0);

            ImageView imageView = new ImageView(ctx);
            // These params are replaced by the margin params passed to addView below, which then
            // decide the dot's layout.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // A fresh ViewPager starts on item 0, so only the first dot starts in the focused
            // state.
            if (ii == 0) {
                imageView.setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                imageView.setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
            vgroup.addView(imageView, margin);
            groupViews.add(imageView);
        }

        // setOnPageChangeListener keeps a single listener, so this replaces any listener stepView
        // had before.
        stepView.setOnPageChangeListener(new StepOnPageChangeListener(groupViews, stepView, split));
    }

    /**
     * Sets up a pull-to-refresh list so that a pull from the top stamps the last-updated label
     * with the current time and asks the loader for page 1. Pulling from the end is not enabled
     * here.
     */
    public static void initialPullListView(PullToRefreshListView listView, final IDataLoader loader) {
        // Only the start edge can be pulled, so onRefresh below sees PULL_FROM_START unless the
        // mode is widened later.
        listView.setMode(Mode.PULL_FROM_START);
        // Final copies let the anonymous listener below capture the arguments.
        final PullToRefreshListView listview = listView;
        final IDataLoader floader = loader;
        listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // If the mode is widened elsewhere, refreshes from the end edge fall through this
                // check and do nothing here.
                if (listview.getCurrentMode() == Mode.PULL_FROM_START) {
                    // Builds the label from the current time, with date and time shown and
                    // abbreviated in the device's locale format.
                    String label = DateUtils.formatDateTime(listview.getContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // Asks for page number 1 and hands over the list view along with the request.
                    floader.getItems(1, listview);
                }
            }

        });

    }

    /**
     * Calls the two-argument overload with showUser true.
     */
    public static HomeRouteListViewHolder generateHomeRouteListItem(Context context) {
        return generateHomeRouteListItem(context, true);
    }

    /**
     * Inflates the home-route card and fills a holder with its child views. The result is tagged
     * on the root view for reuse.
     */
    public static HomeRouteListViewHolder generateHomeRouteListItem(Context context, boolean showUser) {
        HomeRouteListViewHolder holder = new HomeRouteListViewHolder();
        // Because the parent is null, the root element's layout_ attributes are not turned into
        // LayoutParams at inflation time.
        holder.view = LayoutInflater.from(context).inflate(R.layout.home_route, null);
        holder.routeName = (TextView) holder.view.findViewById(R.id.home_route_name);
        holder.streetImage = (ImageView) holder.view.findViewById(R.id.home_route_picture);
        holder.distance = (TextView) holder.view.findViewById(R.id.home_route_distance);
        holder.cost = (TextView) holder.view.findViewById(R.id.home_route_cost);
        holder.location = (TextView) holder.view.findViewById(R.id.home_route_location);
        holder.time = (TextView) holder.view.findViewById(R.id.home_route_time);
        holder.nickname = (TextView) holder.view.findViewById(R.id.home_route_nickname);
        holder.headerImage = (ImageView) holder.view.findViewById(R.id.home_route_header);
        holder.runButton = (Button) holder.view.findViewById(R.id.home_route_start);

        // 0x66 is 102 of 255, about 40% opaque. The route name TextView must have a background in
        // the layout, because getBackground() is dereferenced directly.
        holder.routeName.getBackground().setAlpha(0x66);
        // Storing the holder as the tag lets an adapter reuse a recycled row by calling getTag()
        // instead of repeating every findViewById lookup.
        holder.view.setTag(holder);

        return holder;
    }

    /**
     * Calls the two-argument overload with showUser true.
     */
    public static UserListRouteViewHolder generateUserListItem(Context context) {
        return generateUserListItem(context, true);
    }

    /**
     * Builds the route row used in user lists. showUser chooses exactly one of two panels: the
     * user-info block when true, the time-info block when false. It also wraps the comment box
     * that is part of the same row.
     */
    public static UserListRouteViewHolder generateUserListItem(Context context, boolean showUser) {
        UserListRouteViewHolder holder = new UserListRouteViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.userlist_routeinfo, null);
        holder.mainView = holder.view.findViewById(R.id.userlist_item_main);
        holder.userView = holder.view.findViewById(R.id.route_user_info);
        holder.timeView = holder.view.findViewById(R.id.route_time_info);
        holder.timeInfo = (TextView) holder.view.findViewById(R.id.userlist_item_timeinfo);
        // The two visibilities are always opposite, so exactly one panel takes space. GONE, unlike
        // INVISIBLE, removes the hidden panel from the layout.
        holder.userView.setVisibility(showUser ? View.VISIBLE : View.GONE);
        holder.timeView.setVisibility(showUser ? View.GONE : View.VISIBLE);
        holder.headerImage = (ImageView) holder.view.findViewById(R.id.userlist_item_image);
        holder.username = (TextView) holder.view.findViewById(R.id.userlist_item_username);
        holder.lastTime = (TextView) holder.view.findViewById(R.id.userlist_item_time);
        // This is the same view as userView, looked up again with a RelativeLayout cast, so the
        // XML element must be a RelativeLayout or the cast throws ClassCastException.
        holder.userInfo = (RelativeLayout) holder.view.findViewById(R.id.route_user_info);
        holder.routeName = (TextView) holder.view.findViewById(R.id.userlist_item_route_name);
        holder.follow = (FollowView) holder.view.findViewById(R.id.userlist_item_follow);
        holder.comment = (TextView) holder.view.findViewById(R.id.userlist_item_comment);
        holder.markView = (MarkView) holder.view.findViewById(R.id.userlist_item_mark);
        holder.mapView = (ImageView) holder.view.findViewById(R.id.userlist_item_route);
        holder.mainView = holder.view.findViewById(R.id.userlist_item_main);
        holder.distance = (TextView) holder.view.findViewById(R.id.userlist_item_distance);
        holder.runningTime = (TextView) holder.view.findViewById(R.id.userlist_item_runningtime);
        holder.runningSpeed = (TextView) holder.view.findViewById(R.id.userlist_item_runningspeed);

        // The comment box is part of this row's own layout, so it is wrapped in place rather than
        // inflated. includeCommentView also registers the back-key handler that hides it.
        holder.commentHolder = includeCommentView(holder.view);

        holder.view.setTag(holder);
        // 127 of 255 makes the basic-info strip roughly half opaque; that view must have a
        // background drawable.
        View v = holder.view.findViewById(R.id.userlist_item_basic);
        v.getBackground().setAlpha(127);

        return holder;
    }

    /**
     * Builds a route card with map image, name, distance, run count and a fourth text field. The
     * card is tagged on its root view for reuse.
     */
    public static RouteViewHolder generateRouteViewItem(Context context) {
        RouteViewHolder holder = new RouteViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.route_item, null);
        holder.mapView = (ImageView) holder.view.findViewById(R.id.route_item_map);
        holder.routeName = (TextView) holder.view.findViewById(R.id.route_item_name);
        holder.routeDistance = (TextView) holder.view.findViewById(R.id.route_item_distance);
        holder.routeTimes = (TextView) holder.view.findViewById(R.id.route_item_times);
        holder.routeLess = (TextView) holder.view.findViewById(R.id.route_item_less);

        // Gives the info panel the same half-opaque (127) background as user-list rows.
        View v = holder.view.findViewById(R.id.route_info);
        v.getBackground().setAlpha(127);

        holder.view.setTag(holder);
        return holder;
    }

    /**
     * Builds the home list header. Unlike most factories here, it does not store the holder as the
     * view's tag, so the caller must keep the holder itself.
     */
    public static HomeHeaderViewHolder generateHomeHeader(Context context) {
        HomeHeaderViewHolder holder = new HomeHeaderViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.home_header, null);
        holder.continueBtn = (Button) holder.view.findViewById(R.id.continue_btn);
        holder.moreBtn = (Button) holder.view.findViewById(R.id.more_btn);
        holder.desc = (TextView) holder.view.findViewById(R.id.desc);
        holder.distance = (TextView) holder.view.findViewById(R.id.distance);

        return holder;
    }


    /**
     * Calls the two-argument overload with the back and home controls hidden.
     */
    public static UserListHeaderViewHolder generateUserListHeader(Activity activity) {
        return generateUserListHeader(activity, false);
    }

    /**
     * Builds the profile header. It keeps the activity and also its application context on the
     * holder: fillUserListHeaderInfo reads strings through mContext, and the click listener
     * created there receives the whole holder, including mActivity.
     */
    public static UserListHeaderViewHolder generateUserListHeader(Activity activity, boolean showBack) {
        UserListHeaderViewHolder holder = new UserListHeaderViewHolder();
        holder.mActivity = activity;
        holder.mContext = activity.getApplicationContext();
        holder.view = LayoutInflater.from(activity).inflate(R.layout.userlist_userheader, null);
        holder.backImage = (ImageView) holder.view.findViewById(R.id.userlist_header_back_image);
        holder.homeImage = (ImageView) holder.view.findViewById(R.id.userlist_header_home_image);
        holder.backView = holder.view.findViewById(R.id.userlist_header_back_view);
        holder.homeView = holder.view.findViewById(R.id.userlist_header_home_view);
        // showBack shows or hides the back and home views together; neither appears without the
        // other.
        holder.backView.setVisibility(showBack ? View.VISIBLE : View.GONE);
        holder.homeView.setVisibility(showBack ? View.VISIBLE : View.GONE);
        holder.headerImage = (ImageView) holder.view.findViewById(R.id.userlist_header_image);
        holder.userName = (TextView) holder.view.findViewById(R.id.userlist_header_name);
        holder.markView = (MarkView) holder.view.findViewById(R.id.userlist_header_mark);
        holder.notifyTxt = (TextView) holder.view.findViewById(R.id.userlist_header_noticeinfo);
        holder.markTxt = (TextView) holder.view.findViewById(R.id.userlist_header_markinfo);
        holder.fansTxt = (TextView) holder.view.findViewById(R.id.userlist_header_fansinfo);
        holder.notifyInfo = holder.view.findViewById(R.id.userlist_header_btnnotify);
        holder.markInfo = holder.view.findViewById(R.id.userlist_header_btnmark);
        holder.fansInfo = holder.view.findViewById(R.id.userlist_header_btnfans);
        holder.view.setTag(holder);

        return holder;
    }

    /**
     * Fills a header built by generateUserListHeader, which must run first because this reads
     * mContext and the child views it sets. It compares the shown user's username with the
     * signed-in user's to choose the notice text. It sets the name, mark and fans counts from
     * their string formats and then attaches the item and a new click listener to the holder.
     */
    public static void fillUserListHeaderInfo(UserListHeaderViewHolder holder, UserListItem userItem, UserInfo userInfo) {
        String userimage = userItem.getHeader();
        // userItem.getHeader() must not return null, because equals is called on it. An empty
        // string skips the download and leaves the layout's default image in place.
        if (!userimage.equals("")) {
            AsyncImageDownloader.asyncHeader(userimage, holder.headerImage);
        }
        // On the user's own profile the noticeInfo format is used; on anyone else's the changeInfo
        // format is used. Both get the same notify count; for example, a count of 3 goes into
        // whichever format's placeholder.
        if (userInfo.getUsername().equals(userItem.getUsername())) {
            holder.notifyTxt.setText(String.format(holder.mContext.getString(R.string.noticeInfo), userItem.getNotifyCount()));
        } else {
            holder.notifyTxt.setText(String.format(holder.mContext.getString(R.string.changeInfo), userItem.getNotifyCount()));
        }
        holder.markView.setUserItem(userItem, -1);
        holder.userName.setText(userItem.getNickname());
        holder.markTxt.setText(String.format(holder.mContext.getString(R.string.markInfo), userItem.getMarkCount()));
        holder.fansTxt.setText(String.format(holder.mContext.getString(R.string.fansInfo), userItem.getFansCount()));
        // The item is stored before the listener is built, so the listener reaches the current
        // item through the holder.
        holder.userItem = userItem;

        // Each call creates a new listener and stores it only on the holder; this method does not
        // attach it to any view.
        holder.mLsn = new UserListHeaderClickListener(holder);
    }

    /**
     * Calls the two-argument overload with no existing view, so a new header layout is inflated.
     */
    public static RouteDetailHeaderViewHolder generateRouteDetailHeader(Context context) {
        return generateRouteDetailHeader(context, null);
    }

    /**
     * Binds the route-detail holder either to a newly inflated route_detail_header or to a view
     * that already exists, so the same holder can wrap a header that is part of another layout. A
     * view that is passed in must contain every ID looked up below.
     */
    public static RouteDetailHeaderViewHolder generateRouteDetailHeader(Context context, View view) {
        RouteDetailHeaderViewHolder holder = new RouteDetailHeaderViewHolder();
        if (view == null) {
            holder.view = LayoutInflater.from(context).inflate(R.layout.route_detail_header, null);
        } else {
            holder.view = view;
        }
        // These three unit IDs share their names with the user-list row layout, so the header XML
        // must declare the same IDs for the lookups to succeed.
        holder.unitDistance = (TextView) holder.view.findViewById(R.id.userlist_item_distance);
        holder.unitDuration = (TextView) holder.view.findViewById(R.id.userlist_item_runningtime);
        holder.unitSpeed = (TextView) holder.view.findViewById(R.id.userlist_item_runningspeed);
        holder.meetUser = (TextView) holder.view.findViewById(R.id.route_detail_meetuser);
        holder.headerView = (ImageView) holder.view.findViewById(R.id.route_detail_headerview);
        holder.username = (TextView) holder.view.findViewById(R.id.route_detail_username);
        holder.lastTime = (TextView) holder.view.findViewById(R.id.route_detail_lasttime);
        holder.markView = (MarkView) holder.view.findViewById(R.id.route_detail_markview);
        holder.mapView = (XMapView) holder.view.findViewById(R.id.route_detail_route);
        holder.workunitList = (LinearLayout) holder.view.findViewById(R.id.route_detail_unitlist);
        holder.userCount = (TextView) holder.view.findViewById(R.id.route_detail_usercount);
        holder.followTxt = (TextView) holder.view.findViewById(R.id.route_detail_follow_count);
        holder.commentTxt = (TextView) holder.view.findViewById(R.id.route_detail_comment_count);
        holder.meetLayout = (LinearLayout) holder.view.findViewById(R.id.route_detail_meet_view);
        holder.unitLayout = (LinearLayout) holder.view.findViewById(R.id.route_detail_uint_view);
        holder.unitInfoLayout = (LinearLayout) holder.view.findViewById(R.id.route_detail_unit_info);
        holder.userList = (LinearLayout) holder.view.findViewById(R.id.route_detail_userlist);
        holder.view.setTag(holder);
        // The unit-info panel gets a half-opaque background (127); the layout must give it a
        // background drawable.
        holder.unitInfoLayout.getBackground().setAlpha(127);

        return holder;
    }

    /**
     * Builds a mark-list row with a rounded avatar, name and mark view. The row is tagged on its
     * root view for reuse.
     */
    public static MarkListUserViewHolder generateMarkListUser(Context context) {
        MarkListUserViewHolder holder = new MarkListUserViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.marklist_item, null);
        holder.mainView = holder.view.findViewById(R.id.marklist_item_main);
        holder.userHeader = (RoundedImageView) holder.view.findViewById(R.id.marklist_item_userheader);
        holder.name = (TextView) holder.view.findViewById(R.id.marklist_item_name);
        holder.markView = (MarkView) holder.view.findViewById(R.id.marklist_item_mark);
        holder.view.setTag(holder);
        return holder;
    }

    /**
     * Builds a notification row. It has an action strip, a user block and a run block with map,
     * tour name, time, distance and spent time. Callers choose which blocks to show; the row is
     * tagged on its root view.
     */
    public static NotifyListItemViewHolder generateNotifyListItem(Context context) {
        NotifyListItemViewHolder holder = new NotifyListItemViewHolder();

        holder.view = LayoutInflater.from(context).inflate(R.layout.notifylist_item, null);
        holder.actionLayout = (RelativeLayout) holder.view.findViewById(R.id.notifylist_action);
        holder.actionText = (TextView) holder.view.findViewById(R.id.notifylist_action_text);
        holder.userHeader = (RoundedImageView) holder.view.findViewById(R.id.notifylist_item_header);
        holder.nickname = (TextView) holder.view.findViewById(R.id.notifylist_item_username);
        holder.actionTime = (TextView) holder.view.findViewById(R.id.notifylist_action_time);
        holder.eventTime = (TextView) holder.view.findViewById(R.id.notifylist_item_time);
        holder.eventDesc = (TextView) holder.view.findViewById(R.id.notifylist_item_notifyevent);
        holder.userLayout = (RelativeLayout) holder.view.findViewById(R.id.notifylist_item_user);
        holder.runLayout = (RelativeLayout) holder.view.findViewById(R.id.notifylist_item_run);
        holder.mapView = (ImageView) holder.view.findViewById(R.id.notifylist_item_route);
        holder.tourName = (TextView) holder.view.findViewById(R.id.notifylist_tour_name);
        holder.runTime = (TextView) holder.view.findViewById(R.id.notifylist_item_runtime);
        holder.runDistance = (TextView) holder.view.findViewById(R.id.notifylist_item_rundistance);
        holder.spendTime = (TextView) holder.view.findViewById(R.id.notifylist_item_spendtime);
        holder.view.setTag(holder);
        return holder;
    }

    /**
     * Builds one tab of the rank tab bar, with a title and a bottom text view, tagged for lookup.
     */
    public static TabBarItemViewHolder generateTabBarItem(Context context) {
        TabBarItemViewHolder holder = new TabBarItemViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.rank_tab_item_widget, null);
        holder.title = (TextView) holder.view.findViewById(R.id.tab_title);
        holder.bottom = (TextView) holder.view.findViewById(R.id.tab_bottom);
        holder.view.setTag(holder);
        return holder;
    }

    /**
     * Builds a ranking row with avatar, name, distance and rank label, tagged for reuse.
     */
    public static RankListItemViewHolder generateRankListItem(Context context) {
        RankListItemViewHolder holder = new RankListItemViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.ranklist_item, null);
        holder.mainView = holder.view.findViewById(R.id.ranklist_item_main);
        holder.headerView = (RoundedImageView) holder.view.findViewById(R.id.ranklist_item_headerview);
        holder.username = (TextView) holder.view.findViewById(R.id.ranklist_item_username);
        holder.distanceLbl = (TextView) holder.view.findViewById(R.id.ranklist_item_distance);
        holder.rankLabel = (TextView) holder.view.findViewById(R.id.ranklist_item_rank);
        holder.view.setTag(holder);
        return holder;
    }

    /**
     * Builds the follow pop-up. Its root background is set to 0x99, which is 153 of 255 or about
     * 60% opaque, and the holder is tagged on the root view.
     */
    public static FollowViewHolder generateFollowView(Context context) {
        FollowViewHolder holder = new FollowViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.follow_pop_window, null);
        holder.addFollow = (Button) holder.view.findViewById(R.id.follow_add_route);
        holder.cancelFollow = holder.view.findViewById(R.id.follow_cancel);
        holder.totalView = holder.view.findViewById(R.id.follow_total_window);
        holder.view.getBackground().setAlpha(0x99);
        holder.view.setTag(holder);
        return holder;
    }

    /**
     * Builds the running control pop-up. viewSpeed1 to viewSpeed4 map in order to the IDs ending
     * in 4, 6, 8 and 12. The root gets the 0x99 (about 60%) background alpha, and this holder is
     * not stored as a tag.
     */
    public static RunningPopViewHolder generateRunningPopView(Context context) {
        RunningPopViewHolder holder = new RunningPopViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.running_pop_window, null);
        holder.switchView = (TextView) holder.view.findViewById(R.id.running_switch_street);
        holder.totalView = holder.view.findViewById(R.id.running_total_window);
        holder.stopView = holder.view.findViewById(R.id.running_route_stop);
        holder.consoleView = holder.view.findViewById(R.id.running_manual_console);
        holder.switchMode = (TextView) holder.view.findViewById(R.id.running_auto_switch);
        holder.viewSpeed1 = holder.view.findViewById(R.id.running_pop_speed4);
        holder.viewSpeed2 = holder.view.findViewById(R.id.running_pop_speed6);
        holder.viewSpeed3 = holder.view.findViewById(R.id.running_pop_speed8);
        holder.viewSpeed4 = holder.view.findViewById(R.id.running_pop_speed12);
        holder.viewSpeedAdd = holder.view.findViewById(R.id.running_add_speed);
        holder.viewSpeedReduce = holder.view.findViewById(R.id.running_reduce_speed);
        holder.txtCurrent = (TextView) holder.view.findViewById(R.id.running_current_speed);
        holder.view.getBackground().setAlpha(0x99);
        return holder;
    }

    /**
     * Builds the dropdown pop-up with its list and footer text. The holder is not tagged, so the
     * caller keeps the reference.
     */
    public static DropdownPopViewHolder generateDropdownPopView(Context context) {
        DropdownPopViewHolder holder = new DropdownPopViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.dropdown_list_view, null);

        holder.listView = (ListView) holder.view.findViewById(R.id.dropdown_list_view);
        holder.footerView = (TextView) holder.view.findViewById(R.id.dropdown_list_footer);

        return holder;
    }

    /**
     * Builds one dropdown entry with content and location text, tagged so a list adapter can reuse
     * it.
     */
    public static DropdownItemViewHolder generateDropdownItemView(Context context) {
        DropdownItemViewHolder holder = new DropdownItemViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.dropdown_list_item, null);

        holder.contentView = (TextView) holder.view.findViewById(R.id.dropdown_list_item_content);
        holder.locationView = (TextView) holder.view.findViewById(R.id.dropdown_list_item_location);
        holder.view.setTag(holder);
        return holder;
    }

    /**
     * Reuses DropdownItemViewHolder for the header. Only contentView is set, so locationView stays
     * null, and the holder is not tagged.
     */
    public static DropdownItemViewHolder generateDropDownHeaderView(Context context) {
        DropdownItemViewHolder holder = new DropdownItemViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.dropdown_list_header, null);

        holder.contentView = (TextView) holder.view.findViewById(R.id.dropdown_list_item_header);
        return holder;
    }

    /**
     * Builds the footer with the same holder type. Only contentView is set, and unlike the header
     * this holder is tagged on its view.
     */
    public static DropdownItemViewHolder generateDropDownFooterView(Context context) {
        DropdownItemViewHolder holder = new DropdownItemViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.dropdown_list_footer, null);

        holder.contentView = (TextView) holder.view.findViewById(R.id.dropdown_list_item_footer);
        holder.view.setTag(holder);
        return holder;
    }

    /**
     * Finds the platform dimension resource status_bar_height by name. getIdentifier returns 0
     * when no such resource exists, and the method then returns 0 pixels.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts it to pixels. If the theme does
     * not define it, it falls back to 48dp converted by DensityUtil.dip2px.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // complexToDimensionPixelSize unpacks the dimension stored in tv.data and converts it
            // to whole pixels using the display metrics.
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, context.getResources().getDisplayMetrics());
            return actionBarHeight;
        }
        return DensityUtil.dip2px(context, 48);
    }

    /**
     * Builds a standalone comment box for a pop-up window. Unlike includeCommentView, it does not
     * register the holder as the edit text's back-key listener.
     */
    public static CommentViewHolder generateCommentView(Context context) {
        CommentViewHolder holder = new CommentViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.comment_pop_window, null);
        holder.editText = (EditTextPreIme) holder.view.findViewById(R.id.comment_text_edit);
        holder.sendView = (Button) holder.view.findViewById(R.id.send_comment_btn);
        holder.view.setTag(holder);
        return holder;
    }

    /**
     * Wraps the comment box that is part of a list row, without inflating anything. view must
     * contain the container and both child IDs. The holder becomes the EditTextPreIme back
     * listener, so a back press while typing hides the box through onEditTextBackPress.
     */
    public static CommentViewHolder includeCommentView(View view) {
        CommentViewHolder holder = new CommentViewHolder();
        holder.view = view.findViewById(R.id.userlist_item_comment_view);
        holder.editText = (EditTextPreIme) view.findViewById(R.id.comment_text_edit);
        holder.sendView = (Button) view.findViewById(R.id.send_comment_btn);
        // editText must already be set, as it is on the line above, because the listener is
        // registered on it directly.
        holder.editText.setEditTextBackListener(holder);
        holder.view.setTag(holder);
        return holder;
    }

    /**
     * Width in pixels for the current orientation, read from the resources' display metrics.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * Height in pixels for the current orientation, from the same display metrics as
     * getScreenWidth.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Builds one comment row with avatar, name, time and text, tagged for reuse.
     */
    public static CommentItemViewHolder generateCommentItemView(Context context) {
        CommentItemViewHolder holder = new CommentItemViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.comment_item, null);
        holder.headerView = (ImageView) holder.view.findViewById(R.id.comment_item_headerview);
        holder.username = (TextView) holder.view.findViewById(R.id.comment_item_username);
        holder.time = (TextView) holder.view.findViewById(R.id.comment_item_lasttime);
        holder.comment = (TextView) holder.view.findViewById(R.id.comment_item_comment);
        holder.view.setTag(holder);
        return holder;
    }

    /**
     * Builds one follower row with a user block, avatar, name and time, tagged for reuse.
     */
    public static FollowItemViewHolder generateFollowItemView(Context context) {
        FollowItemViewHolder holder = new FollowItemViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.follow_item, null);
        holder.userView = holder.view.findViewById(R.id.follow_detail_user);
        holder.headerView = (ImageView) holder.view.findViewById(R.id.follow_item_headerview);
        holder.username = (TextView) holder.view.findViewById(R.id.follow_item_username);
        holder.time = (TextView) holder.view.findViewById(R.id.follow_item_lasttime);
        holder.view.setTag(holder);
        return holder;
    }

    /**
     * Builds, but does not show, a one-field text dialog pre-filled with dft. When OK is pressed
     * with non-empty text, the dialog closes and i.result receives the text and the typ code. The
     * cancel button only dismisses and never calls i.cancel().
     */
    public static AlertDialog generateInputAlertDialog(final Activity context, String title, String dft, final IInputDialog i, final int typ) {
        Builder builder = new Builder(context);
        final View v = LayoutInflater.from(context).inflate(R.layout.dialog_layout_edit, null);
        builder.setTitle(title);
        builder.setView(v);
        final EditText input = (EditText)v.findViewById(R.id.dialog_layout_edit_input);
        input.setText(dft);
        // Only type codes 1 and 2 switch the field to a numeric keyboard. Every other code keeps
        // the layout's input type and is still passed back to result unchanged.
        if (typ == 1 || typ == 2) input.setInputType(InputType.TYPE_CLASS_NUMBER);
        final IInputDialog ii = i;
        final int type = typ;
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
            
        });
        // The positive button is the only path that reports a value to the IInputDialog.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With empty text nothing is reported. The framework still dismisses an
                // AlertDialog after a button handler returns, so the dialog closes without a
                // result.
                if (!input.getText().toString().equals("")) {
                    dialog.dismiss();
                    // The text is read again and passed as it is. Input made only of spaces counts
                    // as non-empty here and is not trimmed.
                    ii.result(input.getText().toString(), type);
                }
            }
            
        });

        AlertDialog dialog = builder.create();
        
        return dialog;
    }
    
    /**
     * Builds, but does not show, a date-picker dialog. month is 1-based for callers, while
     * DatePicker counts months from 0, so the code subtracts 1 going in and adds 1 coming out. For
     * example, year 1990, month 5, day 7 opens on May 7, and if it is confirmed unchanged it
     * reports "1990-05-07" with the typ code.
     */
    public static AlertDialog generateDateAlertDialog(Activity context, String title, int year, int month, int day, final IInputDialog i, final int typ) {
        Builder builder = new Builder(context);
        final View v = LayoutInflater.from(context).inflate(R.layout.dialog_layout_date, null);
        builder.setTitle(title);
        builder.setView(v);
        final DatePicker picker = (DatePicker) v.findViewById(R.id.dialog_layout_date_birthday);
        // A null change listener means the picked date is read only when the positive button is
        // pressed.
        picker.init(year, month - 1, day, null);
        final IInputDialog ii = i;
        final int type = typ;
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
            
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Zero-padded year-month-day. %04d keeps four year digits and %02d two for month
                // and day; for example, March 9 of 2001 becomes "2001-03-09".
                String date = String.format("%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
                ii.result(date, type);
            }
            
        });
        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Builds the share sheet. Each share target and the back and cancel controls are plain Views,
     * and no click listeners are set here. The root background is set to 0x99 (about 60% opaque),
     * and the holder is not tagged.
     */
    public static ShareViewHolder generateShareView(Context context) {
        ShareViewHolder holder = new ShareViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.share_pop_view, null);
        holder.totalView = holder.view.findViewById(R.id.share_total_window);
        holder.wechat = holder.view.findViewById(R.id.share_popview_wechat);
        holder.wechatmoments = holder.view.findViewById(R.id.share_popview_wechat_moments);
        holder.weibo = holder.view.findViewById(R.id.share_popview_weibo);
        holder.qq = holder.view.findViewById(R.id.share_popview_qq);
        holder.backMain = holder.view.findViewById(R.id.share_pop_back_main);
        holder.back = holder.view.findViewById(R.id.share_pop_view_back);
        holder.cancel = holder.view.findViewById(R.id.share_pop_view_cancel);
        holder.view.getBackground().setAlpha(0x99);
        return holder;
    }

    /**
     * Opens MainActivity with no action and isTrial false.
     */
    public static void startMainActivity(Context context) {
        startMainActivity(context, null);
    }

    /**
     * Opens MainActivity with the given action and isTrial false.
     */
    public static void startMainActivity(Context context, String action) {
        startMainActivity(context, action, false);
    }
    
    /**
     * Opens MainActivity. CLEAR_TOP removes the activities above an existing MainActivity in the
     * task, and NEW_TASK lets this start from a non-activity context. The isTrial extra is always
     * sent; the action goes under Action_Field only when it is non-empty.
     */
    public static void startMainActivity(Context context, String action, boolean isTrial) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isTrial", isTrial);
        if (!TextUtils.isEmpty(action)) {
            intent.putExtra(Action_Field, action);
        }
        
        context.startActivity(intent);

    }
    
    /**
     * Calls the three-argument overload with no username.
     */
    public static void startRouteListActivity(Context context, String type) {
        startRouteListActivity(context, type, null);
    }
    
    /**
     * Both extras are optional. A null or empty type or username leaves that key out of the intent
     * entirely, instead of sending an empty value.
     */
    public static void startRouteListActivity(Context context, String type, String username) {
        Intent i = new Intent(context, RouteListActivity.class);
        if (!TextUtils.isEmpty(type)) {
            i.putExtra("route_type", type);
        }
        if (!TextUtils.isEmpty(username)) {
            i.putExtra("username", username);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
    
    /**
     * Opens the profile screen for the username carried by the list item.
     */
    public static void startUserInfoActivity(Context context, UserListItem userItem) {
        startUserActivity(context, userItem.getUsername());
    }
    
    /**
     * Unlike startRouteListActivity, username is put on the intent even when it is null or empty.
     */
    public static void startUserActivity(Context context, String username) {
        Intent intent = new Intent(context, UserInfoListActivity.class);
        intent.putExtra("username", username);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    /**
     * Opens MarkListActivity with type plus every entry of params copied as a string extra; a null
     * map sends only type. A params key named "type" overwrites the type extra, because map
     * entries are put after it.
     */
    public static void startUserListActivity(Context context, String type, Map<String, String> params) {
        Intent i = new Intent(context, MarkListActivity.class);
        i.putExtra("type", type);
        if (params != null) {
            Set<String> set = params.keySet();
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = params.get(key);
                i.putExtra(key, value);
            }
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

    }

    /**
     * -1 means no work unit, and the next overload then leaves that extra out.
     */
    public static void startRouteDetailActivity(Context context, String tourID) {
        startRouteDetailActivity(context, tourID, -1);
    }

    public static void startRouteDetailActivity(Context context, String tourID, int workUnitIndex) {
        startRouteDetailActivity(context, tourID, workUnitIndex, false);
    }

    /**
     * workUnitIndex is sent only when it is greater than 0, so both -1 and 0 leave the extra out;
     * for example, 2 is sent and 0 is not. isRecommend is always sent.
     */
    public static void startRouteDetailActivity(Context context, String tourID, int workUnitIndex, boolean isRecommend) {
        Intent i = new Intent(context, RouteDetailActivity.class);
        i.putExtra("tourID", tourID);
        if (workUnitIndex > 0) {
            i.putExtra("workUnitIndex", workUnitIndex);
        }
        i.putExtra("isRecommend", isRecommend);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Starts a run from a tour already serialized as a string, passed under the extra "tour".
     */
    public static void startRunRouteActivity(Context context, String tour) {
        Intent i = new Intent(context, NewRunRouteActivity.class);
        i.putExtra("tour", tour);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
    
    /**
     * Calls the three-argument overload with isRecommend false.
     */
    public static void startRunRouteActivityUseTourID(Context context, String tourID) {
        startRunRouteActivityUseTourID(context, tourID, false);
    }
    
    /**
     * Unlike the tour-string variant, this sends no tour data: only the ID under "tour_id" and the
     * "recommend" flag.
     */
    public static void startRunRouteActivityUseTourID(Context context, String tourID, boolean isRecommend) {
        Intent i = new Intent(context, NewRunRouteActivity.class);
        i.putExtra("tour_id", tourID);
        i.putExtra("recommend", isRecommend);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * If isTourid is true, tour is an ID: Utils.loadTour fetches the tour and the callback starts
     * the run with the fetched tour string. Otherwise tour is already a serialized tour and the
     * activity starts at once. The callback is built on both paths but used only on the ID path.
     */
    public static void startRunRouteActivity(final Context context, String tour, boolean isTourid) {
        // Final copy of the context that the callback captures, because it may run after this
        // method returns.
        final Context ctxlocal = context;

        ILoadTourCallback callback = new ILoadTourCallback(){

            @Override
            public void onLoadSucess(JSONObject result) {
                String tourstr = null;
                try {
                    // The result must contain a "tour" field. If it is missing, getString throws a
                    // JSONException, which the catch below handles.
                    tourstr = result.getString("tour").toString();
                    // Validates that the loaded tour can be parsed before starting the run
                    Tour.fromString(tourstr);
                } catch (Exception e) {
                    // Any failure, whether a missing field or a string that Tour.fromString cannot
                    // parse, ends up here. The toast helper is called with code -2, and the method
                    // returns without starting anything.
                    e.printStackTrace();
                    Utils.toastMsgForInternet(-2, ctxlocal);
                    return;
                }
                Intent i = new Intent(ctxlocal, NewRunRouteActivity.class);
                i.putExtra("tour", tourstr);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctxlocal.startActivity(i);
            }

            @Override
            public void onLoadFailed(int code) {
                // A load failure passes its code straight to the same toast helper used for the
                // parse failure above.
                Utils.toastMsgForInternet(code, ctxlocal);
            }
            
        };

        if (isTourid) {
            // The string "tourdetail" is passed as the third argument to loadTour, along with the
            // ID and the callback.
            Utils.loadTour(tour, callback, "tourdetail");
        } else {
            startRunRouteActivity(context, tour);
        }
    }

    /**
     * Loads the image from url asynchronously into the compound-drawable slot pos of v through
     * AsyncTVImage. No placeholder is set first.
     */
    public static void setTextViewImage(TextView v, String url, int pos) {
        AsyncTVImage a = new AsyncTVImage(v.getContext(), url, v, pos, false);
        a.execute(url);
    }

    /**
     * Sets the local drawable defaultId at once, sized width by height, in slot pos. It then
     * starts an AsyncTVImage for url with the same slot and size, so a placeholder is already in
     * place before the download starts.
     */
    public static void setTextHeaderImage(TextView v, String url, int pos, int defaultId, int width, int height, int tvPos) {
        setTextViewImage(v, defaultId, pos, width, height);
        AsyncTVImage a = new AsyncTVImage(v.getContext(), url, v, pos, false, true, tvPos, width, height);
        a.execute(url);
    }

    /**
     * Puts d on one side of tv: 0 is top, 1 is left, 2 is right and 3 is bottom, and the other
     * three sides are cleared. Any other pos changes nothing. setCompoundDrawables uses the
     * drawable's existing bounds, so d must have bounds set first, as setTextViewImage does.
     */
    public static void setDrawable(TextView tv, int pos, Drawable d) {
        switch (pos) {
            case 0:
                tv.setCompoundDrawables(null, d, null, null);
                break;
            case 1:
                tv.setCompoundDrawables(d, null, null, null);
                break;
            case 2:
                tv.setCompoundDrawables(null, null, d, null);
                break;
            case 3:
                tv.setCompoundDrawables(null, null, null, d);
                break;
        }
    }

    /**
     * Uses the drawable's own size, because width and height 0 trigger the fallback in the
     * five-argument overload.
     */
    public static void setTextViewImage(TextView v, int resourceId, int pos) {
        setTextViewImage(v, resourceId, pos, 0, 0);
    }

    /**
     * If either width or height is 0, both fall back to the drawable's intrinsic size. For
     * example, (48, 0) uses the intrinsic width and height and does not keep the 48.
     */
    public static void setTextViewImage(TextView v, int resourceId, int pos, int width, int height) {
        Drawable imgicon = v.getContext().getResources().getDrawable(resourceId);
        if (width == 0 || height == 0) {
        width = imgicon.getIntrinsicWidth();
        height = imgicon.getIntrinsicHeight();

        }
        // Bounds must be set because setDrawable uses setCompoundDrawables, which draws a drawable
        // at exactly its bounds and shows nothing when they are empty.
        imgicon.setBounds(0, 0, width, height);
        setDrawable(v, pos, imgicon);
    }

    /**
     * Builds a divider line: a TextView whose height is the line_height dimension and whose
     * background is main_line. Width is left to the parent's layout params.
     */
    public static View generateSplitView(Context context) {
        TextView v = new TextView(context);
        v.setHeight(context.getResources().getDimensionPixelSize(R.dimen.line_height));
        v.setBackgroundResource(R.drawable.main_line);

        return v;

    }

    /**
     * Inflates one side-menu entry with its icon and label. The root's tag holds pos as an Integer
     * for callers to read back. The layout's root must be a LinearLayout, or the cast on return
     * throws.
     */
    public static LinearLayout generateResideMenuItem(Context context, int resourceId, int stringId, int pos) {
        View v = LayoutInflater.from(context).inflate(R.layout.reside_menu_item, null);
        ImageView image = (ImageView) v.findViewById(R.id.reside_menu_image);
        image.setImageResource(resourceId);
        TextView tv = (TextView) v.findViewById(R.id.reside_menu_content);
        tv.setText(context.getString(stringId));
        v.setTag(pos);
        return (LinearLayout) v;
    }

    /**
     * Builds the work-unit summary row with start, end, duration, distance, two speed fields and
     * cost, tagged for reuse.
     */
    public static WorkUnitViewHolder generateWorkUnitView(Context context) {
        WorkUnitViewHolder holder = new WorkUnitViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.run_route_workunit_info, null);
        holder.startTime = (TextView) holder.view.findViewById(R.id.run_workunit_starttime);
        holder.endTime = (TextView) holder.view.findViewById(R.id.run_workunit_endtime);
        holder.time = (TextView) holder.view.findViewById(R.id.run_workunit_time);
        holder.distance = (TextView) holder.view.findViewById(R.id.run_workunit_distance);
        holder.speed = (TextView) holder.view.findViewById(R.id.run_workunit_speed);
        holder.speed2 = (TextView) holder.view.findViewById(R.id.run_workunit_speed2);
        holder.cost = (TextView) holder.view.findViewById(R.id.run_workunit_cost);
        holder.view.setTag(holder);
        return holder;
    }

    /**
     * Returns true at once if the user is logged in. Otherwise it shows a two-button dialog and
     * returns false immediately, without waiting for the choice, so the caller must stop its own
     * action when it gets false. Choosing to log in opens LoginActivity with action under
     * Action_Field and records an analytics event.
     */
    public static boolean loginVerify(final Activity activity, String action) {
        UserInfo u = UserInfo.getUser(activity.getApplicationContext());
        if (!u.isLogin()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.login_dialog_title);
            builder.setMessage(R.string.login_dialog_content);
            final Activity act = activity;
            final String loginAction = action;
            // The log-in choice sits in the negative-button slot and cancel in the positive slot.
            // The slot only affects where each button is placed, not what it does.
            builder.setNegativeButton(R.string.login_now, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // The intent is built with the application context but started from the
                    // activity, so the NEW_TASK flag is not needed.
                    Intent i = new Intent(act.getApplicationContext(), LoginActivity.class);
                    i.putExtra(Action_Field, loginAction);
                    act.startActivity(i);

                    // The MobclickAgent event is recorded after LoginActivity is launched, so it
                    // counts each tap on the log-in button.
                    MobclickAgent.onEvent(act.getApplicationContext(), Event.EVENT_GUEST_LOGIN);
                }

            });

            builder.setPositiveButton(R.string.cancel_label, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });

            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Callback that the loader panel from initialLoaderProgress runs when the user taps to retry.
     */
    public interface LoaderOperation {
        public void datareload();
    }

    public static LoaderProgress initialLoaderProgress(Context context, LoaderOperation op) {
        return initialLoaderProgress(context, op, null);
    }

    /**
     * Builds a LoaderProgress over a new progress_layout, or over view if one is given. Such a
     * view must contain progress_icon and a TextView with load_content. The whole panel is
     * clickable, but a tap retries only in the state left by loadFailure or loadEmpty: spinner
     * gone and message visible.
     */
    public static LoaderProgress initialLoaderProgress(Context context, final LoaderOperation op, View view) {
        LoaderProgress p = new LoaderProgress();
        View v = null;
        if (view == null) {
            v = LayoutInflater.from(context).inflate(R.layout.progress_layout, null);
        } else {
            v = view;
        }
        p.setMainView(v);
        p.setLoaderView(v.findViewById(R.id.progress_icon));
        p.setContentView((TextView) v.findViewById(R.id.load_content));
        final LoaderOperation fop = op;
        final LoaderProgress fp = p;

        // Tapping the failure message shows the loader again and triggers a reload
        v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // This state check turns taps during loading into no-ops, so this listener cannot
                // start a second reload while one is already running.
                if (fp.getLoaderView().getVisibility() == View.GONE
                        && fp.getContentView().getVisibility() == View.VISIBLE) {
                    // The spinner is restored before data is requested, so if datareload finishes
                    // at once and calls loadSuccess or loadFailure, that later call decides the
                    // final state.
                    fp.getContentView().setVisibility(View.GONE);
                    fp.getLoaderView().setVisibility(View.VISIBLE);

                    // op may be null; a tap then only switches the panel back to the spinner.
                    if (fop != null) {
                        fop.datareload();
                    }

                }
            }

        });

        return p;
    }

    /**
     * Resolves R.color.route_new as a packed ARGB int.
     */
    public static int getRouteColor(Context context) {
        return context.getResources().getColor(R.color.route_new);
    }

    /**
     * Resolves R.color.route_running, not route_run; go by the resource, not the method name, when
     * choosing a color.
     */
    public static int getRouteRunnedColor(Context context) {
        return context.getResources().getColor(R.color.route_running);
    }

    /**
     * Resolves R.color.route_run, so this and getRouteRunnedColor return different resources than
     * their names suggest.
     */
    public static int getRouteRunningColor(Context context) {
        return context.getResources().getColor(R.color.route_run);
    }

    /**
     * Builds the street-image header. The caption's background is set to 0x7f (127 of 255, about
     * half opaque), and the holder is not tagged.
     */
    public static StreetHeaderHolder genereateStreetHeaderView(Context context) {
        StreetHeaderHolder holder = new StreetHeaderHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.street_header_item, null);
        holder.header = (ImageView) holder.view.findViewById(R.id.street_header_picture);
        holder.text = (TextView) holder.view.findViewById(R.id.street_header_text);
        holder.text.getBackground().setAlpha(0x7f);
        return holder;
    }

    /**
     * Builds the cache pop-up with a speed display, submit control and add and subtract controls.
     * No alpha is applied and the holder is not tagged.
     */
    public static CachePopViewHolder generateCachePopViewHolder(Context context) {
        CachePopViewHolder holder = new CachePopViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.cache_pop_window, null);
        holder.speed = (TextView) holder.view.findViewById(R.id.cache_speed);
        holder.submit = (TextView) holder.view.findViewById(R.id.cache_pop_submit);
        holder.add = (TextView) holder.view.findViewById(R.id.cache_add_speed);
        holder.sub = (TextView) holder.view.findViewById(R.id.cache_reduce_speed);
        return holder;
    }

    /**
     * Builds a label-and-value pair. The text is best changed through the holder's setters, which
     * skip empty strings.
     */
    public static RunRouteInfoViewHolder generateRunRouteInfoViewHolder(Context context) {
        RunRouteInfoViewHolder holder = new RunRouteInfoViewHolder();
        holder.view = LayoutInflater.from(context).inflate(R.layout.run_route_info, null);
        holder.data = (TextView) holder.view.findViewById(R.id.run_route_info_data);
        holder.name = (TextView) holder.view.findViewById(R.id.run_route_info_name);

        return holder;
    }

    /**
     * Builds a list item with image, title and price. The label strip's background gets alpha 0x66
     * (about 40% opaque), and the holder is not tagged.
     */
    public static ItemListViewHolder generateItemListViewHolder(Context context) {
        ItemListViewHolder holder = new ItemListViewHolder();

        holder.view = LayoutInflater.from(context).inflate(R.layout.item, null);
        holder.image = (ImageView) holder.view.findViewById(R.id.listitem_item_image);
        holder.title = (TextView) holder.view.findViewById(R.id.listitem_item_title);
        holder.price = (TextView) holder.view.findViewById(R.id.listitem_item_price);
        View v = holder.view.findViewById(R.id.listitem_item_label);
        v.getBackground().setAlpha(0x66);

        return holder;
    }

    /**
     * isLand chooses a horizontal layout when true and a vertical one when false. No layout params
     * are set.
     */
    public static LinearLayout generateLayout(Context context, boolean isLand) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(isLand ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Kilometers with one decimal; for example, 3.14159 gives "3.1km". String.format uses the
     * default locale, so some locales print a comma as the decimal separator.
     */
    public static String fixDoubleDistance(double d) {
        return String.format("%.1fkm", d);
    }

    /**
     * One decimal with the kCal suffix; for example, 250.06 gives "250.1kCal".
     */
    public static String fixDoubleCost(double d) {
        return String.format("%.1fkCal", d);
    }

    /**
     * Whole number with the kCal suffix; for example, 250 gives "250kCal".
     */
    public static String fixIntCost(int d) {
        return String.format("%dkCal", d);
    }

    /**
     * Formats a duration given in seconds as hours, then minutes and seconds padded to two digits.
     * For example, 3725 gives 1h02'05". Hours do not wrap at 24, so 90000 gives 25h00'00".
     */
    public static String fixTime(int time) {
        String timeFormat = "%dh%02d'%02d\"";
        int hour = time / 3600;
        // Takes the remainder after whole hours and then whole minutes within it; for 3725, 3725 %
        // 3600 = 125 and 125 / 60 = 2.
        int m = time % 3600;
        m = m/ 60;
        // Seconds need only time % 60, because whole hours and whole minutes are both multiples of
        // 60; for 3725 this gives 5.
        int s = time % 60;
        return String.format(timeFormat, hour, m, s);
    }

    /**
     * Clears the user object returned by UserInfo.getUser, then opens LoginActivity on top of
     * activity with no extra flags.
     */
    public static void startLoginActivity(Activity activity) {
        UserInfo.getUser(activity.getApplicationContext()).clear();
        Intent i = new Intent(activity, LoginActivity.class);
        activity.startActivity(i);
    }

    /**
     * Returns the value for key as text, or "" when the key is absent. getString also turns a
     * number value into its text, so 42 comes back as "42".
     */
    public static String getStringFromJson(JSONObject jsonObj, String key) {
        if (jsonObj.has(key)) {
            try {
                return jsonObj.getString(key);
            } catch (JSONException e) {
            }
        }
        return "";
    }

    /**
     * Returns false when the key is absent or its value cannot be read as a boolean. Android's
     * JSONObject also accepts the strings "true" and "false".
     */
    public static Boolean getBooleanFromJson(JSONObject jsonObj, String key) {
        if (jsonObj.has(key)) {
            try {
                return jsonObj.getBoolean(key);
            } catch (JSONException e) {
            }
        }
        return false;
    }

    /**
     * Returns 0 when the key is absent or its value is not numeric. Android's getInt also parses
     * numeric strings and cuts off fractions, so "12" gives 12 and 3.9 gives 3.
     */
    public static int getIntFromJson(JSONObject jsonObj, String key) {
        if (jsonObj.has(key)) {
            try {
                return jsonObj.getInt(key);
            } catch (JSONException e) {
            }
        }
        return 0;
    }

    /**
     * Loads a color state list, which lets a view's text color follow its state, for example
     * pressed or selected.
     */
    public static ColorStateList getColorByResourceId(Context context, int resourceId){
        ColorStateList csl = context.getResources().getColorStateList(resourceId);
        return csl;
    }

    /**
     * Moves the focused indicator among the dots built by initGalleryPoints, using the list it was
     * built with, whenever the pager settles on a new page.
     */
    public static class StepOnPageChangeListener implements OnPageChangeListener {

        private ArrayList<ImageView> mViews;
        private ViewPager viewPages;
        private boolean isSplit;

        public StepOnPageChangeListener(ArrayList<ImageView> view, ViewPager viewPage, boolean isSplit) {
            mViews = view;
            viewPages = viewPage;
            this.isSplit = isSplit;
        }

        /**
         * Scroll progress is ignored; the dots change only when a page is finally selected.
         */
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Maps the page to a dot with position modulo the dot count, so a pager with more pages
         * than dots still lands on a valid dot. For example, with 3 dots, page 7 focuses dot 1.
         * With no dots the method returns without changing anything.
         */
        @Override
        public void onPageSelected(int position) {
            int pos = 0;
            if (mViews.size() > 0) {
                pos = position % mViews.size();
            }
            if (mViews.size() == 0) {
                return;
            }
            // Exactly one dot ends up focused: the selected dot is set, then every other dot is
            // reset to unfocused.
            mViews.get(pos).setBackgroundResource(R.drawable.page_indicator_focused);
            for (int i = 0; i < mViews.size(); i ++) {
                if (pos != i) {
                    mViews.get(i).setBackgroundResource(R.drawable.page_indicator_unfocused);
                }
            }
        }
    }

    /**
     * Holder filled by generateItemListViewHolder.
     */
    public static class ItemListViewHolder {
        public View view;
        public ImageView image;
        public TextView title;
        public TextView price;
    }

    /**
     * Label-and-value holder. setText overwrites a field only when the new string is non-empty and
     * the TextView exists, so setData and setName each change one side without clearing the other.
     */
    public static class RunRouteInfoViewHolder {
        public View view;
        public TextView data;
        public TextView name;

        public void setData(String data) {
            setText(data, null);
        }

        /**
         * Styled text skips the emptiness check and is set directly, so an empty spannable clears
         * the value field.
         */
        public void setData(SpannableString data) {
            this.data.setText(data);
        }

        public void setName(String name) {
            setText(null, name);
        }

        /**
         * A null or empty argument leaves that TextView as it was. Passing null for both changes
         * nothing.
         */
        public void setText(String data, String name) {
            if (!TextUtils.isEmpty(data) && this.data != null) {
                this.data.setText(data);
            }
            if (!TextUtils.isEmpty(name) && this.name != null) {
                this.name.setText(name);
            }
        }
    }

    /**
     * Holder filled by generateCachePopViewHolder; the caller keeps it, because it is not tagged
     * on the view.
     */
    public static class CachePopViewHolder {
        public View view;
        public TextView speed;
        public TextView submit;
        public TextView add;
        public TextView sub;

    }

    public static class StreetHeaderHolder {
        public View view;
        public ImageView header;
        public TextView text;
    }

    /**
     * Holder for a work-unit row, filled by generateWorkUnitView; speed and speed2 are two
     * separate speed fields.
     */
    public static class WorkUnitViewHolder {
        public View view;
        public TextView startTime;
        public TextView endTime;
        public TextView time;
        public TextView distance;
        public TextView speed;
        public TextView speed2;
        public TextView cost;

    }

    /**
     * Loading panel with three states: mainView is the whole panel, loaderView the spinner and
     * contentView the message. loadSuccess hides the panel. loadFailure and loadEmpty swap the
     * spinner for a message, and the click handler from initialLoaderProgress treats that state as
     * its signal to retry.
     */
    public static class LoaderProgress {
        private View loaderView;
        private TextView contentView;
        private View mainView;

        public View getMainView() {
            return mainView;
        }

        public void setMainView(View mainView) {
            this.mainView = mainView;
        }

        public View getLoaderView() {
            return loaderView;
        }

        public void setLoaderView(View loaderView) {
            this.loaderView = loaderView;
        }

        /**
         * The stored TextView is returned typed as View, so callers must cast it to set text.
         */
        public View getContentView() {
            return contentView;
        }

        public void setContentView(TextView contentView) {
            this.contentView = contentView;
        }

        /**
         * Hides the panel only while it is visible; a second call has no further effect.
         */
        public void loadSuccess() {
            if (mainView.getVisibility() == View.VISIBLE) {
                mainView.setVisibility(View.GONE);
            }

        }

        /**
         * Does nothing once the panel is hidden, so a failure that arrives after loadSuccess
         * cannot bring the panel back.
         */
        public void loadFailure() {
            if (mainView.getVisibility() == View.VISIBLE) {
                contentView.setText(contentView.getContext().getResources().getString(R.string.data_reload));
                contentView.setVisibility(View.VISIBLE);
                loaderView.setVisibility(View.GONE);
            }
        }

        /**
         * Unlike loadFailure, this does not check visibility. After loadSuccess it still changes
         * the message and spinner, but the panel itself stays hidden.
         */
        public void loadEmpty() {
            contentView.setText(contentView.getContext().getResources().getString(R.string.data_empty));
            contentView.setVisibility(View.VISIBLE);
            loaderView.setVisibility(View.GONE);
        }

    }

    /**
     * Share-sheet holder filled by generateShareView.
     */
    public static class ShareViewHolder {
        public View view;
        public View totalView;
        public View wechat;
        public View wechatmoments;
        public View weibo;
        public View qq;
        public View back;
        public View backMain;

        public View cancel;
        /**
         * Hides only backMain; the back and cancel controls stay as they are.
         */
        public void hideBack() {
            backMain.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the results of generateInputAlertDialog and generateDateAlertDialog. type repeats
     * the typ code given when the dialog was built, so one receiver can tell several dialogs
     * apart. Neither dialog in this class calls cancel.
     */
    public interface IInputDialog {

        public void result(String content, int type);

        public void cancel();
    }

    /**
     * Follower-row holder; generateFollowItemView fills view, userView, headerView, username and
     * time.
     */
    public static class FollowItemViewHolder {

        public View view;
        public ImageView headerView;
        public TextView username;
        public TextView time;
        public TextView followtxt;

        public View userView;
    }

    /**
     * Comment-row holder; generateCommentItemView fills view, headerView, username, time and
     * comment.
     */
    public static class CommentItemViewHolder {
        public View view;
        public ImageView headerView;
        public TextView username;
        public TextView time;
        public TextView comment;

        public View userView;
    }

    /**
     * Comment-box holder that is also the back-key listener of its EditTextPreIme. pos is a public
     * field that the factories in this class do not set.
     */
    public static class CommentViewHolder implements EditTextBackListener {

        public View view;
        public EditTextPreIme editText;
        public Button sendView;
        public int pos;

        @Override
        public void onEditTextBackPress() {
            OtzLog.d("on back press " + view.toString());
            view.setVisibility(View.GONE);
        }


    }

    /**
     * Shared by dropdown entries, header and footer. Only entries get locationView; the header and
     * footer leave it null.
     */
    public static class DropdownItemViewHolder {
        public View view;
        public TextView contentView;
        public TextView locationView;
    }

    public static class DropdownPopViewHolder {
        public View view;
        public ListView listView;
        public TextView footerView;
    }

    /**
     * Running pop-up holder filled by generateRunningPopView; viewSpeed1 to viewSpeed4 follow the
     * 4, 6, 8, 12 ID order.
     */
    public static class RunningPopViewHolder {
        public View view;
        public TextView switchView;
        public View totalView;
        public View stopView;

        public View consoleView;

        public View viewSpeed1;
        public View viewSpeed2;
        public View viewSpeed3;
        public View viewSpeed4;
        public View viewSpeedAdd;
        public View viewSpeedReduce;
        public TextView txtCurrent;
        public TextView switchMode;

    }

    public static class FollowViewHolder {
        public View view;
        public Button addFollow;
        public View cancelFollow;
        public View totalView;
    }

    /**
     * Ranking-row holder. isLoaded starts false and is not changed anywhere in this class.
     */
    public static class RankListItemViewHolder {

        public View view;
        public View mainView;
        public RoundedImageView headerView;
        public TextView username;
        public TextView distanceLbl;
        public TextView rankLabel;

        public boolean isLoaded;
    }

    public static class TabBarItemViewHolder {

        public View view;
        public TextView title;
        public TextView bottom;
    }

    /**
     * Notification-row holder filled by generateNotifyListItem. Its three RelativeLayout fields
     * must be RelativeLayouts in the XML.
     */
    public static class NotifyListItemViewHolder {
        public View view;
        public RelativeLayout actionLayout;
        public TextView actionText;
        public RoundedImageView userHeader;
        public TextView nickname;
        public TextView actionTime;
        public TextView eventTime;
        public TextView eventDesc;
        public RelativeLayout userLayout;
        public RelativeLayout runLayout;
        public ImageView mapView;
        public TextView tourName;
        public TextView runTime;
        public TextView runDistance;
        public TextView spendTime;

        public boolean isLoaded;
    }

    /**
     * Mark-list row holder filled by generateMarkListUser.
     */
    public static class MarkListUserViewHolder {
        public View view;
        public View mainView;
        public RoundedImageView userHeader;
        public TextView name;
        public MarkView markView;

        public boolean isLoaded;
    }

    /**
     * Route-detail header holder filled by generateRouteDetailHeader, over a newly inflated or an
     * existing view.
     */
    public static class RouteDetailHeaderViewHolder {
        public View view;
        public TextView unitDistance;
        public TextView unitDuration;
        public TextView unitSpeed;
        public TextView meetUser;

        public ImageView headerView;
        public TextView username;
        public TextView lastTime;
        public MarkView markView;

        public XMapView mapView;

        public TextView followTxt;
        public TextView commentTxt;
        public LinearLayout workunitList;
        public TextView userCount;

        public LinearLayout userList;

        public LinearLayout meetLayout;
        public LinearLayout unitLayout;
        public LinearLayout unitInfoLayout;
    }

    /**
     * Home header holder. generateHomeHeader does not tag it on its view, so whoever builds it
     * must keep it.
     */
    public static class HomeHeaderViewHolder {
        public View view;
        public Button continueBtn;
        public Button moreBtn;
        public TextView desc;
        public TextView distance;
    }

    /**
     * Filled in two steps: generateUserListHeader sets the views and both contexts, then
     * fillUserListHeaderInfo sets userItem and mLsn.
     */
    public static class UserListHeaderViewHolder {
        public View view;
        public ImageView backImage;
        public ImageView homeImage;
        public View backView;
        public View homeView;
        public ImageView headerImage;
        public TextView userName;
        public MarkView markView;
        public TextView notifyTxt;
        public TextView markTxt;
        public TextView fansTxt;

        public View notifyInfo;
        public View markInfo;
        public View fansInfo;

        public UserListItem userItem;

        public Context mContext;
        public Activity mActivity;

        public UserListHeaderClickListener mLsn;
    }

    /**
     * Route-card holder filled by generateRouteViewItem. isLoaded starts false and is not changed
     * here.
     */
    public static class RouteViewHolder {
        public View view;
        public ImageView mapView;
        public TextView routeName;
        public TextView routeDistance;
        public TextView routeTimes;
        public TextView routeLess;

        public boolean isLoaded;
    }

    /**
     * Home-route card holder filled by generateHomeRouteListItem.
     */
    public static class HomeRouteListViewHolder {
        public View view;
        public View mainView;
        public ImageView streetImage;
        public TextView routeName;
        public TextView distance;
        public TextView cost;
        public TextView location;
        public TextView time;
        public TextView nickname;
        public ImageView headerImage;
        public Button runButton;

        public boolean isLoaded;
    }

    /**
     * User-list route row holder. getUserListRouteViewHolderByPos finds a visible row by the
     * Integer tag on its comment TextView, so adapters must set that tag.
     */
    public static class UserListRouteViewHolder {
        public View view;
        public View userView;
        public View timeView;
        public ImageView headerImage;

        public TextView username;
        public TextView lastTime;
        public RelativeLayout userInfo;
        public TextView routeName;
        public FollowView follow;
        public TextView comment;
        public MarkView markView;
        public ImageView mapView;

        public TextView distance;
        public TextView runningTime;
        public TextView runningSpeed;
        public TextView timeInfo;

        public View mainView;

        public boolean isLoaded;

        public CommentViewHolder commentHolder;
    }

    /**
     * Converts dp to pixels by display density, and the cast cuts off any fraction. For example,
     * 10.5dp at density 1.5 is 15.75, so 15 is returned.
     */
    public static int dpToPx(float dp, Resources resources) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        return (int) px;
    }

    // Reads an application meta-data value, dropping a leading "wb" prefix
    public static String getMetaData(Context mContext, String key) {
        // Starts as "" so that a package lookup failure returns an empty string.
        String string = "";
        try {
            ApplicationInfo appInfo;
            appInfo = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            string = appInfo.metaData.getString(key);
            // Android parses an all-digit manifest meta-data value as an integer, which getString
            // does not return, so a letter prefix keeps such a value a string. The prefix is
            // removed here; for example, "wb123" gives "123".
            if (string.startsWith("wb")) {
                string = string.substring(2);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return string;
    }
    
    /**
     * Looks only at the list's currently attached children, so it finds a row only while that row
     * is on screen. Each row's comment TextView must carry its position as an Integer tag. Returns
     * null for a negative position or when no visible row matches.
     */
    public static UserListRouteViewHolder getUserListRouteViewHolderByPos(int mCommentPos, PullToRefreshListView pullListView) {
        if (mCommentPos < 0) {
            return null;
        }
        
        int count = pullListView.getRefreshableView().getChildCount();
        View v;
        UserListRouteViewHolder holder;
        for (int i = 0; i < count; i++) {
             v = pullListView.getRefreshableView().getChildAt(i);
            // Views without a tag, or whose tag is not exactly a UserListRouteViewHolder, such as
            // list headers, are skipped. getClass() also rejects subclasses.
            if (v.getTag() == null || v.getTag().getClass() != UserListRouteViewHolder.class) {
                continue;
            }
            
            holder = (UserListRouteViewHolder)v.getTag();
            int pos = (Integer)holder.comment.getTag();
            
            // The first visible row whose comment tag equals mCommentPos wins, and the scan stops
            // there.
            if (pos == mCommentPos) {
                return holder;
            }
        }
        return null;
    }
    
    /**
     * Applies a server user-info reply to the object returned by UserInfo.getUser, only when
     * status is "ok". "summary" and "userrelation" hold JSON in string form: summary keys go into
     * the run summary, relation keys go through updateInfo. Every other top-level key goes
     * straight through updateInfo. A JSONException stops processing silently, and keys already
     * applied stay applied.
     */
    public static void parseUserInfo(Context context, JSONObject json) {
        try {
            String status = json.getString("status");
            if (status.equals("ok")) {
                JSONObject result = json.getJSONObject("result");
                Iterator<?> iter = result.keys();
                
                while(iter.hasNext()) {
                    String key = (String)iter.next();
                    if (key.equals("summary")) {
                        String value = result.getString(key);
                        // The summary arrives as JSON text, so it is parsed a second time. If it
                        // were a nested object, getString would return its JSON text and this
                        // parse would still succeed.
                        JSONTokener tokener = new JSONTokener(value);
                        JSONObject summary = new JSONObject(tokener);
                        Iterator<?> iterv = summary.keys();
                        while (iterv.hasNext()) {
                            String summaryKey = (String)iterv.next();
                            // String.valueOf turns numbers and booleans into text, so 12.5 becomes
                            // "12.5" before it is stored.
                            String summaryValue = String.valueOf(summary.get(summaryKey));
                            UserInfo.getUser(context).getRunSummary().updateSummary(summaryKey, summaryValue);
                        }
                    } else if (key.equals("userrelation")) {
                        // The relation value is parsed from text in the same way as the summary,
                        // but its keys are stored as ordinary user fields.
                        String relation = result.getString(key);
                        JSONTokener relationToken = new JSONTokener(relation);
                        JSONObject relationObj = new JSONObject(relationToken);
                        Iterator<?> iterr = relationObj.keys();
                        while (iterr.hasNext()) {
                            String relationKey = (String)iterr.next();
                            String relationValue = String.valueOf(relationObj.get(relationKey));
                            UserInfo.getUser(context).updateInfo(relationKey, relationValue);
                        }
                    } else {
                        String value = String.valueOf(result.get(key));
                        UserInfo.getUser(context).updateInfo(key, value);
                    }
                }
                // Checked once, after every key is applied, so the session flag reflects the fully
                // updated user; if the check fails, the flag is left as it was.
                if (UserInfo.getUser(context).isValidUserInfo()) {
                    UserInfo.getUser(context).setSessionOK(true);
                }
            }
        } catch (JSONException e) {
            
        }
    }
   
  // Top offset of the view relative to the android.R.id.content container
  public static int getRelativeTop(View myView) { 
      int top;
      // Walks up the parent chain, adding each view's top, until it reaches the content view,
      // whose own top is included. For example, a view at top 20 inside a parent at 100 that sits
      // directly in content at top 0 gives 120. The view must be attached below content, or the
      // walk reaches a parent that is not a View and the cast throws.
      if(myView.getId() == android.R.id.content)
          top = myView.getTop();
       else
           top = myView.getTop() + getRelativeTop((View) myView.getParent());
       return top; 
  } 
  
  /**
   * Same walk as getRelativeTop, adding left offsets instead of top offsets.
   */
  public static int getRelativeLeft(View myView) {
      int left;
      if(myView.getId() == android.R.id.content)
          left = myView.getLeft();
       else
           left = myView.getLeft() + getRelativeLeft((View) myView.getParent());
       return left; 
  }

}
