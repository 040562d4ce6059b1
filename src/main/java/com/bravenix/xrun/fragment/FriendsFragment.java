/*
 * Shows a pull-to-refresh feed of friends' runs with a user summary header above it. initListView
 * finds the list, adds the header and reads the current username, and initLoader builds a
 * UserLoader keyed on that username. loadData asks the loader for page 1, and parseJsonResult
 * turns each item into a RunFriendsCircle. Each result fills the header from the extra object,
 * then hands the items to the superclass. getView binds rows from mItems and tags their clickable
 * views with the row position, which onClick and reloadChildView use to find the item again.
 */
package com.bravenix.xrun.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.activity.NotifyListActivity;
import com.bravenix.xrun.model.RunFriendsCircle;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.model.UserListItem;
import com.bravenix.xrun.model.UserLoader;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FriendsFragment extends XrunListFragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	private UIUtils.UserListHeaderViewHolder header;
	private String username;
	
	/**
	 * When true, onActivityCreated skips the first load, and page 1 is fetched only when loadData
	 * is called from elsewhere.
	 */
	private boolean loadLater = false;

	public FriendsFragment() {
		super("FriendsFragment");
	}
	
	public FriendsFragment(boolean loaderLater){
		this.loadLater = loaderLater;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		parentView = inflater.inflate(R.layout.friends_fragment, container, false);
		
		// Inflation comes first so parentView is already set when the superclass hook runs; the
		// superclass return value is ignored.
		super.onCreateView(inflater, container,savedInstanceState);
		
		return parentView;
	}
	
	@Override
	public Object parseJsonResult(JSONObject item){
		RunFriendsCircle friend = new RunFriendsCircle(item);
		return friend;
	}

	@Override
	public void initListView() {
		pullListView = (PullToRefreshListView) parentView.findViewById(R.id.friends_user_list);
		
		header = UIUtils.generateUserListHeader(getActivity());
		pullListView.getRefreshableView().addHeaderView(header.view);
		
		UserInfo userInfo = UserInfo.getUser(getActivity().getApplicationContext());
		// Stored for initLoader and the header button clicks, so both depend on this hook having
		// run.
		username = userInfo.getUsername();
	}

	@Override
	public void initLoader() {
		JSONObject params = new JSONObject();
		try {
			params.put("username", username);
		} catch (Exception e) {
			e.printStackTrace();
		}
		loader = new UserLoader(this, params);
	}

	@Override
	public ViewGroup initProgressParentView() {
		return (ViewGroup) parentView;
	}

	@Override
	public void reloadChildView(View v) {
		// Only rows built by getView carry a UserListRouteViewHolder tag, so other views are
		// ignored. The position comes from the follow view's tag, which is set on every bind.
		if(v.getTag() != null && v.getTag().getClass() == UIUtils.UserListRouteViewHolder.class){
			UIUtils.UserListRouteViewHolder holder = (UIUtils.UserListRouteViewHolder)v.getTag();
			RunFriendsCircle friend = (RunFriendsCircle)mItems.get((Integer)holder.follow.getTag());
			setFriendItem(holder,friend);
		}		
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!this.loadLater){
			loadData();
		}
	}

	@Override
	public void loadData() {
		loader.getItems(1);
		
	}	
	

	
	private void setFriendItem(UIUtils.UserListRouteViewHolder holder,RunFriendsCircle friend,int pos,boolean isLoaded){
		holder.username.setText(friend.getUserItem().getNickname());
		holder.lastTime.setText(Utils.pastTimeToStr(friend.getmLastTime()));
		holder.routeName.setText(friend.getmTourName());
		holder.markView.setUserItem(friend.getUserItem(), pos);
		holder.comment.setText(Integer.toString(friend.getmCommentNum()));
		
		holder.follow.setItem(friend, pos);
		holder.mapView.setTag(pos);
	
		holder.isLoaded = isLoaded;
		
		holder.distance.setText(friend.getDistance());
		holder.runningSpeed.setText(friend.getSpeed());
		holder.runningTime.setText(Utils.secondToDurationEng(friend.getTime()));
		
		
		// The avatar is fetched on every bind when a header URL exists. The map thumbnail is
		// fetched only when the row counts as loaded, so unloaded rows keep the placeholder set in
		// getView.
		if(!friend.getUserItem().getHeader().equals("")){
			AsyncImageDownloader.asyncHeader(friend.getUserItem().getHeader(), holder.headerImage);
		}
		
		if(isLoaded){
			AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(friend.getmTourImage(),1), holder.mapView);
		}
	}
	
	private void setFriendItem(UIUtils.UserListRouteViewHolder holder,RunFriendsCircle friend){
		// Fetches a deferred row's images at most once per holder; the flag is set first so later
		// reload calls skip the downloads.
		if(!holder.isLoaded){
			holder.isLoaded = true;
			AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(friend.getmTourImage(),1), holder.mapView);
			if(!friend.getUserItem().getHeader().equals("")){
				AsyncImageDownloader.asyncHeader(friend.getUserItem().getHeader(), holder.headerImage);
			}
		}
	}

	@Override
	public View getView(int pos, View convertView,boolean isLoaded) {
		OtzLog.i("getView",String.format("%d:%s:%d",pos,String.valueOf(isLoaded),mCommentPos));
		UIUtils.UserListRouteViewHolder holder;
		// Click listeners are attached only when a row view is first created. The position tags
		// set below are refreshed on each bind, so clicks on a recycled view resolve to its
		// current item.
		if(convertView == null){
			holder = UIUtils.generateUserListItem(getActivity().getApplicationContext());
			convertView = holder.view;
			convertView.setTag(holder);
			holder.follow.setOnClickListener(this);
			holder.comment.setOnClickListener(this);
			holder.headerImage.setOnClickListener(this);
			holder.username.setOnClickListener(this);
			holder.mainView.setOnClickListener(this);
			holder.userInfo.setOnClickListener(this);
			holder.lastTime.setOnClickListener(this);
			
		}else{
			holder = (UIUtils.UserListRouteViewHolder)convertView.getTag();
		}
		
		// A recycled view may have shown another row's comment box, so the box is hidden unless
		// this row is at mCommentPos.
		if(mCommentPos == pos){
			showCommentView(holder,false);
		}else{
			holder.commentHolder.view.setVisibility(View.GONE);
		}
		// Placeholders are reset before binding so a recycled row does not show the previous
		// item's images while new downloads are pending.
		holder.mapView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		holder.mapView.setImageResource(R.drawable.item_pic_load);
		holder.headerImage.setImageResource(R.drawable.default_user_header);

		RunFriendsCircle friend = (RunFriendsCircle)mItems.get(pos);
		// Once a holder has loaded, it stays loaded. A reused holder with isLoaded true fetches
		// the map even when the caller passes false.
		setFriendItem(holder, friend, pos, holder.isLoaded || isLoaded ? true:false);
		
		holder.comment.setTag(pos);
		holder.follow.setTag(pos);
		holder.headerImage.setTag(pos);
		holder.username.setTag(pos);
		holder.lastTime.setTag(pos);
		holder.userInfo.setTag(pos);
		// The main view is tagged with the item itself rather than its position, which the
		// userlist_item_main case relies on.
		holder.mainView.setTag(friend);
		return convertView;
	}

	@Override
	public void scrolling(){
		OtzLog.d("start scrolling ....");
		checkCommentView();
		
	}

	@Override
	public void onClick(View view) {
		RunFriendsCircle friend = new RunFriendsCircle();
		
		switch(view.getId()){
		case R.id.userlist_item_main:
			RunFriendsCircle f = (RunFriendsCircle)view.getTag();
			UIUtils.startRouteDetailActivity(getActivity().getApplicationContext(), f.getmTourId());
			break;
		case R.id.route_user_info:
		case R.id.userlist_item_image:
		case R.id.userlist_item_username:
		case R.id.userlist_item_time:
			// These four views carry their row position as an Integer tag, which is used to look
			// up the item and open its user.
			friend = (RunFriendsCircle)mItems.get((Integer)view.getTag());
			UIUtils.startUserInfoActivity(getActivity().getApplicationContext(), friend.getUserItem());
			break;
		case R.id.userlist_item_comment:
			// The tapped position is stored first, so getView keeps the comment box on that row
			// when it rebinds.
			mCommentPos = (Integer)view.getTag();
			showCommentView(null,true);
			break;
		case R.id.userlist_header_btnmark:
			Map<String,String> p = new HashMap<String,String>();
			OtzLog.d("markusername:"+username);
			p.put("username", username);
			UIUtils.startUserListActivity(getActivity().getApplicationContext(), "mark",p);
			break;
		case R.id.userlist_header_btnfans:
			Map<String,String> pa = new HashMap<String,String>();
			pa.put("username", username);
			UIUtils.startUserListActivity(getActivity().getApplicationContext(), "fans",pa);
			break;
		case R.id.userlist_header_btnnotify:
			Intent i = new Intent(getActivity().getApplicationContext(),NotifyListActivity.class);
			startActivity(i);
			break;
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos,long arg3) {
		RunFriendsCircle friend = (RunFriendsCircle)mItems.get(pos);
		UIUtils.startRouteDetailActivity(getActivity().getApplicationContext(),friend.getmTourId());
	}
	
	@Override
	public void result(JSONObject extraObj,List<JSONObject> items,int pageno,Object obj){
		UserInfo userInfo = UserInfo.getUser(getActivity().getApplicationContext());
		UserListItem userItem = new UserListItem(extraObj);
		// The header is refilled from the extra object on every result page, before the superclass
		// handles the items.
		UIUtils.fillUserListHeaderInfo(this.header, userItem,userInfo);
		super.result(extraObj, items, pageno, obj);
	}
	
}
