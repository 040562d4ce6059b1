/*
 * Shows a ranking list that the user filters in two ways: two tabs choose the scope ("mark" for
 * friends, "all" for everyone), and an action-bar dropdown chooses the period (day, week or
 * month). rankScope and rankTime hold the current choices. Both the tab listener and click rebuild
 * the loader parameters from the pair and call getItems(1), so changing one filter keeps the
 * other. The starting values "mark" and "day" match the parameters that initLoader first sends.
 * Rows are bound in getView, and header images may be deferred to reloadChildView.
 */
package com.bravenix.xrun.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.model.CommonLoaderFactory;
import com.bravenix.xrun.model.RankListItem;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RankActivity extends BaseListResultActivity implements View.OnClickListener,
ActionBarController.OnItemClickListener{
	private ActionBarController mBar;
	private TabHost tabHost;
	private String rankScope = "mark";
	private String rankTime = "day";
	@Override
	public void onCreate(Bundle paramBundle) {
		setContentView(R.layout.rank_activity);
		// The action bar and tabs are built before super.onCreate. The listeners are attached
		// after it, and click depends on setItemClickListener(this).
		initActionBar();
		super.onCreate(paramBundle);
		mBar.setBackListener(mBackLsn);
		mBar.setItemClickListener(this);
	}
	private void initActionBar(){
		tabHost = (TabHost)findViewById(R.id.ranks_tabhost);
		tabHost.setup();
		initTabHost();
		String title = "排行榜";
		String right = null;
		List<ActionBarController.PopupItem> items = new ArrayList<ActionBarController.PopupItem>();
		ActionBarController.PopupItem item = new ActionBarController.PopupItem();
		item.content= getString(R.string.rank_time_day);
		// The tag "today" maps to the request value "day" in click; "week" and "month" are sent
		// unchanged.
		item.tag = "today";
		items.add(item);
		ActionBarController.PopupItem item1 = new ActionBarController.PopupItem();
		item1.content= getString(R.string.rank_time_week);
		item1.tag = "week";
		items.add(item1);
		ActionBarController.PopupItem item2 = new ActionBarController.PopupItem();
		item2.content= getString(R.string.rank_time_month);
		item2.tag = "month";
		items.add(item2);
		ActionBarController.BarConfig config = ActionBarController.BarConfig.generate(title, right);
		config.setTyp(ActionBarController.BarConfig.BarType.DROPDOWN);
		config.setPopItems(items);
		mBar = new ActionBarController(getApplicationContext(), getSupportActionBar(), config);

	}
	
	private void initTabHost(){
		final UIUtils.TabBarItemViewHolder holder = UIUtils.generateTabBarItem(this.getApplicationContext());
		holder.title.setText(getString(R.string.friend_rank));
		// Both tabs use the same content view, R.id.ranklist_text. Switching tabs only changes the
		// request parameters and reloads the shared list.
		TabHost.TabSpec tabSpec = tabHost
				.newTabSpec("tab_friends")
				.setIndicator(holder.view)
				.setContent(R.id.ranklist_text);
		tabHost.addTab(tabSpec);
		final UIUtils.TabBarItemViewHolder holderall = UIUtils.generateTabBarItem(this.getApplicationContext());
		holderall.title.setText(getString(R.string.app_rank));
		tabHost.addTab(tabHost
		        .newTabSpec("tab_all")
		        .setIndicator(holderall.view)
		        .setContent(R.id.ranklist_text));
		tabHost.setCurrentTab(0);
		// The listener is attached after setCurrentTab(0), so that call starts no reload. The
		// first tab's selected styling is applied by hand below.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String arg0) {
				// Any tab id other than "tab_friends" is treated as the "all" scope.
				if (arg0.equals("tab_friends")){
					holder.bottom.setVisibility(View.VISIBLE);
					holder.title.setTextColor(getResources().getColor(R.color.tab_item_color));
					holderall.bottom.setVisibility(View.GONE);
					holderall.title.setTextColor(getResources().getColor(R.color.tab_unselect_color));
					rankScope = "mark";
					
				}else{
					holderall.bottom.setVisibility(View.VISIBLE);
					holderall.title.setTextColor(getResources().getColor(R.color.tab_item_color));
					holder.bottom.setVisibility(View.GONE);
					holder.title.setTextColor(getResources().getColor(R.color.tab_unselect_color));
					rankScope = "all";
					
				}
				
				JSONObject paramsJson = new JSONObject();
				try {
					paramsJson.put("scope", rankScope);
					paramsJson.put("time", rankTime);
				} catch (JSONException e) {
					e.printStackTrace();
					OtzLog.e(e.toString());
				}
				loader.setmParams(paramsJson);
				loader.getItems(1);
				
			}
			
		});
		holder.bottom.setVisibility(View.VISIBLE);
		holder.title.setTextColor(getResources().getColor(R.color.tab_item_color));
		
		
	}
	@Override
	public void onClick(View arg0) {
		OtzLog.d("ranklist_item_main "+arg0.getId());
		switch (arg0.getId()) {
		case R.id.ranklist_item_main:	
			// mainView's tag is the RankListItem that setRankListItem stores, not a position.
			RankListItem user = (RankListItem)arg0.getTag();
			UIUtils.startUserActivity(getApplicationContext(), user.getUsername());
		break;
		default:
			break;
		}
	}
	
	private void setRankListItem(UIUtils.RankListItemViewHolder holder, RankListItem userItem, int pos, boolean isLoaded){
		OtzLog.d("scrolling: getview "+isLoaded);
		holder.username.setText(userItem.getNickname());
		holder.headerView.setTag(pos);
		// The displayed rank is the list position plus one. For example, pos 0 shows "1" in the
		// highlight color, and every other rank uses the normal color.
		String rankstr = String.valueOf(pos+1);
		holder.rankLabel.setText(rankstr);
		if (pos == 0){
			holder.rankLabel.setTextColor(getResources().getColor(R.color.marklist_text_highlight));
		}else{
			holder.rankLabel.setTextColor(getResources().getColor(R.color.rank_num_color));
		}
		String distance = String.format(getString(R.string.rank_distance), userItem.getDistance());
		Spannable WordtoSpan = new SpannableString( distance);
		int rankSize = getResources().getDimensionPixelSize(R.dimen.ranklist_rank_size);
		int fixSize = getResources().getDimensionPixelSize(R.dimen.ranklist_nick_size);

		// The last two characters of the formatted distance get the smaller nickname size, and the
		// rest gets the rank size. For a 6-character string, 0–4 is large and 4–6 is small. The
		// text must be at least two characters long, or the span bounds go negative.
		WordtoSpan.setSpan(new AbsoluteSizeSpan(rankSize), 0, distance.length() - 2,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		WordtoSpan.setSpan(new AbsoluteSizeSpan(fixSize), distance.length() - 2, distance.length(),
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		OtzLog.d(rankSize+"  "+fixSize+" distance "+distance.length());
		holder.distanceLbl.setText(WordtoSpan);
		holder.isLoaded = isLoaded;
		if (!TextUtils.isEmpty(userItem.getHeader())){
			AsyncImageDownloader.asyncHeader(userItem.getHeader(), holder.headerView);
		}
		holder.mainView.setTag(userItem);		
	}
	
	/**
	 * Deferred header load for a row first bound with isLoaded false. It leaves holder.isLoaded
	 * unchanged.
	 */
	private void setRankListItem(UIUtils.RankListItemViewHolder holder, RankListItem userItem){
		
		if (!holder.isLoaded){
			if (!TextUtils.isEmpty(userItem.getHeader())){
				AsyncImageDownloader.asyncHeader(userItem.getHeader(), holder.headerView);
			}					
		}			
		
	}
	@Override
	public View getView(int pos, View convertView, boolean isLoaded) {
		UIUtils.RankListItemViewHolder holder;
		if (convertView == null) 
        {
			holder = UIUtils.generateRankListItem(this.getApplicationContext());
			convertView = holder.view;
			holder.mainView.setOnClickListener(this);
        }else{
        	holder = (UIUtils.RankListItemViewHolder) convertView.getTag();
        }
		// The header is reset to the default image before binding, so a recycled row does not keep
		// the previous user's picture.
		holder.headerView.setImageResource(R.drawable.default_user_header);
		RankListItem userItem = (RankListItem)mItems.get(pos);
		setRankListItem(holder, userItem, pos, isLoaded);
		convertView.setTag(holder);
		return convertView;
	}
	@Override
	public void reloadChildView(View v) {
		if(v.getTag()!=null && v.getTag().getClass() == UIUtils.RankListItemViewHolder.class){
			UIUtils.RankListItemViewHolder holder = (UIUtils.RankListItemViewHolder)v.getTag();
			// The position is read from headerView's tag, which setRankListItem sets to pos.
			RankListItem userItem = (RankListItem)mItems.get((Integer)holder.headerView.getTag());
			setRankListItem(holder, userItem);
		}
	}

	@Override
	public void click(Object tag) {
		OtzLog.i("dropdownitem click",tag.toString());
		mBar.hidePopView();
		// An unknown tag leaves rankTime as it was, but the list still reloads with the current
		// pair.
		if (tag.equals("today")){
			mBar.setTitle(getString(R.string.rank_time_day));
			rankTime = "day";
		}else if (tag.equals("week")){
			mBar.setTitle(getString(R.string.rank_time_week));
			rankTime = "week";
		}else if (tag.equals("month")){
			mBar.setTitle(getString(R.string.rank_time_month));
			rankTime = "month";
		}
		JSONObject paramsJson = new JSONObject();
		try {
			paramsJson.put("scope", rankScope);
			paramsJson.put("time", rankTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		loader.setmParams(paramsJson);
		loader.getItems(1);
	}
	@Override
	public Object parseJsonResult(JSONObject item) {
		RankListItem user;
		try {
			String username = item.getString("username");
			String nickname = item.getString("nickname");
			// distance is kept as a string and formatted into R.string.rank_distance when the row
			// is bound. Any missing field yields an empty RankListItem.
			String distance = item.getString("distance");
			boolean own = item.getBoolean("own");
			boolean marked = item.getBoolean("marked");
			String header = item.getString("header");

			user = new RankListItem(username, nickname, header, distance, own, marked);
		} catch (JSONException e) {
			e.printStackTrace();
			user = new RankListItem();
		}
		return user;
	}
	@Override
	public void initListView() {
		pullListView = (PullToRefreshListView) findViewById(R.id.rank_listview);
	}
	@Override
	public void initLoader() {
		mDataLoaderFactory = new CommonLoaderFactory();
		JSONObject paramsJson = new JSONObject();
		
		try {
			// These initial values must match the rankScope and rankTime defaults, because later
			// reloads rebuild the parameters from those fields.
			paramsJson.put("scope", "mark");
			paramsJson.put("time", "day");			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		loader = mDataLoaderFactory.createLoader("ranklist_user", this, paramsJson, null);		
	}
	@Override
	public ViewGroup initProgressParentView() {
		return (ViewGroup) findViewById(R.id.rank_main);

	}
	
}
