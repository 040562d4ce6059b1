/*
 * Shows a pull-to-refresh list of notifications, either the signed-in user's own or, when the
 * intent names another user, that user's activity. The isNotify flag is set in onCreate and then
 * steers three things: whether initLoader sends a username, which time and description views
 * setNotifyItem fills, and whether the action row is shown. Each JSON row becomes a NotifyListItem
 * in parseJsonResult, and getView binds it to a recycled holder. Images load in getView when
 * isLoaded is true, or later through reloadChildView. The integer type selects both the row layout
 * and the screen a tap opens: 2 opens a user, 4 and 6 open a route.
 */
package com.bravenix.xrun.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.model.CommonLoaderFactory;
import com.bravenix.xrun.model.NotifyListItem;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyListActivity extends BaseListResultActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	ActionBarController bar;
	private String username;
	private String ownUsername;
	private boolean isNotify;

	@Override
	public void onCreate(Bundle paramBundle) {
		setContentView(R.layout.notify_list_activity);
		username = getIntent().getStringExtra("username");
		ownUsername = UserInfo.getUser(this).getUsername();
		String title = "通知";
		// An empty or missing username, or the user's own name, means the own notification list.
		// Any other name switches to that user's activity view, which changes both the loader
		// parameters and the row layout.
		if (TextUtils.isEmpty(username) || username.equals(ownUsername)){
			isNotify = true;
		}else{
			title = getIntent().getStringExtra("nickname");
			isNotify = false;
		}

		String right = null;
		bar = new ActionBarController(getApplicationContext(), getSupportActionBar(), ActionBarController.BarConfig.generate(title, right));
		// A non-empty nickname extra replaces the title in both cases, including the default title
		// of the own list.
		String nickname = getIntent().getStringExtra("nickname");
		if (!TextUtils.isEmpty(nickname)){
			title = nickname;
		}
		bar.setTitle(title);
		// The layout is set at the top of this method, before super.onCreate, and the init hooks
		// below look up their views in it by id.
		super.onCreate(paramBundle);
		bar.setBackListener(mBackLsn);

	}
	@Override
	public void initListView() {
		pullListView = (PullToRefreshListView) findViewById(R.id.notify_list);
		pullListView.setOnItemClickListener(this);
		
	}
	@Override
	public void initLoader() {
		JSONObject params = new JSONObject();
		// The username goes into the request only when it is non-null and differs from the user's
		// own. A null username therefore sends empty parameters.
		if (username != null && !username.equals(ownUsername)){
			try {
				params.put("username", username);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mDataLoaderFactory = new CommonLoaderFactory();
		loader = mDataLoaderFactory.createLoader("notifylist", this, params, null);		
	}
	
	@Override
	public ViewGroup initProgressParentView() {
		return (ViewGroup) findViewById(R.id.notify_list_main);

	}
	@Override
	public void onClick(View arg0) {
		OtzLog.i("click "+ arg0.getTag());
		switch (arg0.getId()) {
		case R.id.notifylist_item_header:
		{
			// The tag holds the row position that setNotifyItem stored, so a tap on the header
			// opens that row's target user.
			NotifyListItem notifyItem = (NotifyListItem)mItems.get((Integer)arg0.getTag());
			UIUtils.startUserActivity(this.getApplicationContext(), notifyItem.getTarget());

		}
		break;
		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		OtzLog.i("notify pos:"+arg2);
		// list position is offset by one for the pull-to-refresh header
		NotifyListItem notifyItem = (NotifyListItem)mItems.get(arg2-1);
		// If the content JSON has no "tourid" or "workindex", the route screen is still opened,
		// with tourId "" and index 0.
		if (notifyItem.getType() == 4){//评论
			String tourId ="";
			int workUnitIndex = 0;
			try {
				JSONObject contentJSON = new JSONObject(notifyItem.getContent());
				tourId = contentJSON.getString("tourid");
				workUnitIndex = contentJSON.getInt("workindex");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			UIUtils.startRouteDetailActivity(this.getApplicationContext(), tourId, workUnitIndex);
		}else if (notifyItem.getType() == 6){
			String tourId = "";
			try {
				tourId = new JSONObject(notifyItem.getContent()).getString("tourid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			UIUtils.startRouteDetailActivity(this.getApplicationContext(), tourId);

		}else if (notifyItem.getType() == 2){//mark
			UIUtils.startUserActivity(this.getApplicationContext(), notifyItem.getTarget());
		}
		
	}
	
	/**
	 * Binds one row in full. pos is stored as a tag on the clickable views so that onClick and
	 * reloadChildView can map back to mItems. Images are requested only when isLoaded is true, and
	 * the flag is recorded on the holder for the deferred pass.
	 */
	private void setNotifyItem(UIUtils.NotifyListItemViewHolder holder, NotifyListItem notifyItem, int pos, boolean isLoaded){
		holder.nickname.setText(notifyItem.getTargetNickname());
		holder.nickname.setTag(pos);
		holder.userHeader.setTag(pos);
		if (isLoaded && !TextUtils.isEmpty(notifyItem.getTargetHeader())){
			AsyncImageDownloader.asyncHeader(notifyItem.getTargetHeader(), holder.userHeader);
		}
		// The own list puts the time in eventTime and hides the action row. The other-user view
		// puts the time in actionTime and shows the action row.
		if (isNotify){
			holder.eventTime.setText(Utils.pastTimeToStr(notifyItem.getTime()));
			holder.actionLayout.setVisibility(View.GONE);
		}else{
			holder.actionTime.setText(Utils.pastTimeToStr(notifyItem.getTime()));
			holder.actionLayout.setVisibility(View.VISIBLE);
		}
		holder.isLoaded = isLoaded;
		if (notifyItem.getType() == 2){
			if (isNotify){
				holder.eventDesc.setTextColor(getResources().getColor(R.color.notify_desc_color));
				holder.eventDesc.setText(R.string.notify_desc_marked);
			}else {
				holder.eventDesc.setText("");
				holder.actionText.setText(R.string.notify_desc_mark);
			}			
			holder.runLayout.setVisibility(View.GONE);
		}else if (notifyItem.getType() == 6){
			int duration=0;
			String content = notifyItem.getContent();
			String tourName="";
			Long time = 0l;
			float distance = 0;
			String thumb = "";
			try {
				JSONObject contentJSON = new JSONObject(content);
				JSONObject tourInfoJSON = contentJSON.getJSONObject("tourInfo");
				if (tourInfoJSON.has("tour_name")){
					tourName = tourInfoJSON.getString("tour_name");
				}else{
					tourName = "";
				}
				if (tourInfoJSON.has("duration")){
					duration = tourInfoJSON.getInt("duration");
				}else{
					duration = 0;
				}
				if (tourInfoJSON.has("distance")){
					// distance is read as an int in metres and divided by 1000 below. For example,
					// 5230 becomes 5.23 before fixDoubleDistance formats it.
					distance = tourInfoJSON.getInt("distance");
				}else{
					distance = 0;
				}
				if (tourInfoJSON.has("start_time")){
					time = tourInfoJSON.getLong("start_time");
				}else{
					time = 0l;
				}
				if (tourInfoJSON.has("thumb")){
					thumb = tourInfoJSON.getString("thumb");
				}else{
					thumb = "";
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (isNotify){
				holder.eventDesc.setTextColor(getResources().getColor(R.color.notify_desc_color));
				holder.eventDesc.setText(R.string.notify_desc_followed);
			}else {
				holder.eventDesc.setText("");
				holder.actionText.setText(R.string.notify_desc_follow);
			}	
			holder.tourName.setText(tourName);
			holder.runDistance.setText(UIUtils.fixDoubleDistance(distance/1000));
			holder.runTime.setText(String.format(getString(R.string.notify_desc_commented_time), Utils.pastTimeToStr(time)));
			holder.spendTime.setText(String.format(getString(R.string.notify_desc_commented_duration), Utils.secondToDuration(duration)));					
			holder.runLayout.setVisibility(View.VISIBLE);
			holder.mapView.setTag(pos);
			if (isLoaded){
				AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(thumb, 4), holder.mapView);					
			}
			
			
		}else if (notifyItem.getType() == 4){
			int duration=0;
			String content = notifyItem.getContent();
			String comment="";
			String tourName="";
			Long time=0l;
			float distance = 0;
			String thumb = "";
			try {
				JSONObject contentJSON = new JSONObject(content);
				if (contentJSON.has("comment")){
					comment = contentJSON.getString("comment");
				}else{
					comment = "";
				}
				JSONObject tourInfoJSON = contentJSON.getJSONObject("tourInfo");
				if (tourInfoJSON.has("tour_name")){
					tourName = tourInfoJSON.getString("tour_name");
				}else{
					tourName = "";
				}
				if (tourInfoJSON.has("duration")){
					duration = tourInfoJSON.getInt("duration");
				}else{
					duration = 0;
				}
				if (tourInfoJSON.has("distance")){
					distance = tourInfoJSON.getInt("distance");
				}else{
					distance = 0;
				}
				if (tourInfoJSON.has("start_time")){
					time = tourInfoJSON.getLong("start_time");
				}else{
					time = 0l;
				}
				if (tourInfoJSON.has("thumb")){
					thumb = tourInfoJSON.getString("thumb");
				}else{
					thumb = "";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (isNotify){
				holder.eventDesc.setTextColor(getResources().getColor(R.color.marklist_text_color));
				holder.eventDesc.setText(comment);
			}else {
				holder.eventDesc.setText("");
				holder.actionText.setText(String.format(getString(R.string.notify_desc_comment), comment));
			}			
			holder.tourName.setText(tourName);
			holder.runDistance.setText(UIUtils.fixDoubleDistance(distance/1000));
			holder.runTime.setText(String.format(getString(R.string.notify_desc_commented_time), Utils.pastTimeToStr(time)));
			holder.spendTime.setText(String.format(getString(R.string.notify_desc_commented_duration), Utils.secondToDuration(duration)));					
			holder.runLayout.setVisibility(View.VISIBLE);
			holder.mapView.setTag(pos);
			if (isLoaded){
				AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(thumb, 4), holder.mapView);					
			}
		}
		
	}
	
	/**
	 * Deferred image pass for a row bound with isLoaded false. Setting holder.isLoaded to true
	 * first means each binding downloads its images at most once.
	 */
	private void setNotifyItem(UIUtils.NotifyListItemViewHolder holder, NotifyListItem notifyItem){
		if (!holder.isLoaded){
			holder.isLoaded = true;
			if (!TextUtils.isEmpty(notifyItem.getTargetHeader())){
				AsyncImageDownloader.asyncHeader(notifyItem.getTargetHeader(), holder.userHeader);
			}
			
			if (notifyItem.getType() == 4){
				try {
					String content = notifyItem.getContent();
					// Here "thumb" is read with getString, with no default. A missing thumb
					// throws, and the map image is skipped for type 4.
					AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(new JSONObject(content).getJSONObject("tourInfo").getString("thumb") , 4), holder.mapView);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if (notifyItem.getType() == 6){
				try {
					String content = notifyItem.getContent();
					JSONObject tourInfoJSON = new JSONObject(content).getJSONObject("tourInfo");
					String thumb = "";
					if (tourInfoJSON.has("thumb")){
						thumb = tourInfoJSON.getString("thumb");
					}else{
						thumb = "";
					}
					AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(thumb , 4), holder.mapView);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	@Override
	public View getView(int pos, View convertView, boolean isLoaded) {
		UIUtils.NotifyListItemViewHolder holder;
		if (convertView == null) 
        {
			holder = UIUtils.generateNotifyListItem(this.getApplicationContext());
			convertView = holder.view;
			holder.userHeader.setOnClickListener(this);
			holder.nickname.setOnClickListener(this);
        }else{
        	holder = (UIUtils.NotifyListItemViewHolder) convertView.getTag();
        }
		// Placeholder images are reset before binding so a recycled row never shows the previous
		// item's header or map.
		holder.mapView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		holder.mapView.setImageResource(R.drawable.item_pic_load);
		holder.userHeader.setImageResource(R.drawable.default_user_header);
		NotifyListItem notifyItem = (NotifyListItem)mItems.get(pos);
		setNotifyItem(holder, notifyItem, pos, isLoaded);
		
		convertView.setTag(holder);
		return convertView;

	}
	@Override
	public void reloadChildView(View v) {
		// The exact class check skips rows whose tag is missing or is another type. The position
		// comes from the tag that setNotifyItem put on userHeader.
		if(v.getTag()!=null && v.getTag().getClass() == UIUtils.NotifyListItemViewHolder.class){
			UIUtils.NotifyListItemViewHolder holder = (UIUtils.NotifyListItemViewHolder)v.getTag();
			NotifyListItem notifyItem = (NotifyListItem)mItems.get((Integer)holder.userHeader.getTag());
			setNotifyItem(holder, notifyItem);
		}
	}
	@Override
	public Object parseJsonResult(JSONObject item) {
		// Any missing or mistyped field drops the whole row to an empty NotifyListItem, so one bad
		// entry does not stop the list from parsing.
		NotifyListItem item1;
		try {
			JSONObject targetInfo = item.getJSONObject("targetInfo");
			String nickname = targetInfo.getString("nickname");
			String target = targetInfo.getString("username");
			String header = targetInfo.getString("header");
			boolean marked = targetInfo.getBoolean("marked");
			int type = item.getInt("type");
			Long time = item.getLong("time");
			String content = item.getJSONObject("content").toString();
			item1 = new NotifyListItem(type, target, nickname, header, marked, content, time);
		} catch (JSONException e) {
			e.printStackTrace();
			item1 = new NotifyListItem();
		}		
		return item1;
	}

}
