/*
 * Shows one user's profile header above a pull-to-refresh list of their runs, plugged into
 * BaseListResultActivity through its hook methods. A load result arrives in result(): the extra
 * object fills the header, and each item is turned into a RunFriendsCircle by parseJsonResult
 * before the base class stores it in mItems. getView renders rows from mItems through recycled
 * view holders and tags each clickable child with its row position, which onClick and
 * reloadChildView read back. A row's map thumbnail is fetched at once only when isLoaded is true;
 * otherwise reloadChildView fetches it later, once per holder.
 */
package com.bravenix.xrun.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.xrun.R;
import com.bravenix.xrun.model.RunFriendsCircle;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.model.UserListItem;
import com.bravenix.xrun.model.UserLoader;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import java.util.List;

import org.json.JSONObject;

public class UserInfoListActivity extends BaseListResultActivity implements View.OnClickListener{
    
    private String username;
    private UserListItem userItem;
    private UIUtils.UserListHeaderViewHolder mHeader;
    
    
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.userinfo_activity);
        // Read before super.onCreate, so the username is already set if the base class builds the
        // loader during that call.
        username = getIntent().getStringExtra("username");
        super.onCreate(savedInstanceState);
    }
    
    public void initListView() {
        pullListView = (PullToRefreshListView)findViewById(R.id.userinfo_list);
        mHeader = UIUtils.generateUserListHeader(this, true);
        pullListView.getRefreshableView().addHeaderView(mHeader.view);
    }
    
    public void initLoader() {
        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            // The loader gets the user name and a false run-circle flag as its request parameters.
            params.put("isruncicle", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loader = new UserLoader(this, params);
    }
    
    public ViewGroup initProgressParentView() {
        return (ViewGroup)findViewById(R.id.userinfo_main);
    }
    
    
    public void onClick(View view) {
        RunFriendsCircle friend = new RunFriendsCircle();
        int pos;              
        switch (view.getId()) {
            case R.id.userlist_item_main:
                // The tag is the row position set in setFriendItem, used as an index into mItems.
                pos = (Integer) view.getTag();
                friend = (RunFriendsCircle) mItems.get(pos);
                UIUtils.startRouteDetailActivity(getApplicationContext(), friend.getmTourId());
                break;
            case R.id.userlist_item_comment:
                // Remembers which row's comment box is open; getView reopens it when that row is
                // redrawn.
                mCommentPos = (Integer) view.getTag();
                showCommentView(null, true);
                break;
        
        }
    }
    
    private void setFriendItem(UIUtils.UserListRouteViewHolder holder, RunFriendsCircle friend, int pos, boolean isLoaded) {

        String daysStr = Utils.pastTimeToDayStr(friend.getmLastTime());
        Spannable WordtoSpan = new SpannableString(daysStr);
        int rankSize = getResources().getDimensionPixelSize(R.dimen.userinfo_time_day_size);
        int fixSize = getResources().getDimensionPixelSize(R.dimen.userinfo_time_hour_size);
        // Expects daysStr to have at least two characters: for a 6-character string, characters
        // 0–1 get the day size and 2–5 the hour size.
        WordtoSpan.setSpan(
                new AbsoluteSizeSpan(rankSize), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordtoSpan.setSpan(
                new AbsoluteSizeSpan(fixSize), 2, daysStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.timeInfo.setText(WordtoSpan);
    
        holder.mainView.setTag(pos);
        holder.routeName.setText(friend.getmTourName());      
        holder.comment.setText(Integer.toString(friend.getmCommentNum()));
        holder.follow.setItem(friend, pos);
        holder.mapView.setTag(pos);
        holder.isLoaded = isLoaded;
        holder.distance.setText(friend.getDistance());
        holder.runningSpeed.setText(friend.getSpeed());
        holder.runningTime.setText(Utils.secondToDurationEng(friend.getTime()));
        // When isLoaded is false the map keeps the placeholder set in getView until
        // reloadChildView fetches it.
        if (isLoaded) {
            AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(friend.getmTourImage(), 1), holder.mapView);
        }
    }
    
    private void setFriendItem(UIUtils.UserListRouteViewHolder holder, RunFriendsCircle friend) {
        
        // The isLoaded flag stops the same thumbnail from being fetched twice for a holder.
        if(!holder.isLoaded) {
            holder.isLoaded = true;
            AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(friend.getmTourImage(), 1), holder.mapView);        
        }
    }    
    
    @Override
    public View getView(int pos, View convertView, boolean isLoaded) {
    
        final UIUtils.UserListRouteViewHolder holder;
    
        // A fresh holder gets this activity as click listener and hides the user view; a recycled
        // one reuses the holder stored in the view's tag.
        if (convertView == null) {
            holder = UIUtils.generateUserListItem(getApplicationContext(), false);
            convertView = holder.view;
            holder.mainView.setOnClickListener(this);
            holder.follow.setOnClickListener(this);
            holder.comment.setOnClickListener(this);
            holder.userView.setVisibility(View.GONE);
        } else {
            holder = (UIUtils.UserListRouteViewHolder) convertView.getTag();
        }
        convertView.setTag(holder);
    
        // A recycled view may now show the row whose comment box is open, so the box is shown
        // again here.
        if (mCommentPos == pos) {
            showCommentView(holder, false);
        }
    
        // Resets the map and avatar to placeholders so a recycled row never shows the previous
        // row's images while the new thumbnail loads.
        holder.mapView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        holder.mapView.setImageResource(R.drawable.item_pic_load);
        holder.headerImage.setImageResource(R.drawable.ic_launcher);
        
        RunFriendsCircle friend = (RunFriendsCircle) mItems.get(pos);
        setFriendItem(holder, friend, pos, isLoaded);
    
        // reloadChildView reads the follow tag to find this row's item, so these tags must stay in
        // step with pos.
        holder.follow.setTag(pos);
        holder.comment.setTag(pos);
        holder.headerImage.setTag(pos);
        
        return convertView;
    }

    @Override
    public void reloadChildView(View view) {
    
        // Only views whose tag is exactly a route holder are handled; any other view is left
        // alone.
        if (view.getTag().getClass() == UIUtils.UserListRouteViewHolder.class) {
            UIUtils.UserListRouteViewHolder holder = (UIUtils.UserListRouteViewHolder) view.getTag();
            RunFriendsCircle friend = (RunFriendsCircle) mItems.get((Integer) holder.follow.getTag());
            setFriendItem(holder, friend);
        }
    }
    
    @Override
    public void scrolling() {
        // Each scroll checks the comment box against the rows now on screen.
        checkCommentView();
    }
    
    @Override
    public void result(JSONObject extraObj, List<JSONObject> items, int pageno, Object obj) {
        // The extra object carries the profile data; it fills the header together with the
        // signed-in user before the rows are passed on.
        userItem = new UserListItem(extraObj);
        UIUtils.fillUserListHeaderInfo(mHeader, 
                userItem, UserInfo.getUser(getApplicationContext()));
        result(items, pageno, obj);
    }
    
    @Override
    public Object parseJsonResult(JSONObject item) {
        return new RunFriendsCircle(item);
    }
    
}
