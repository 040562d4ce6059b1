/*
 * Shows a list of users whose kind comes from the "type" extra: follows, fans, a runner list,
 * people met, or social-network friends. For most types the base class's pull-to-refresh list is
 * filled by a loader from CommonLoaderFactory, chosen by loaderType and given a username payload.
 * For "nicks" a plain ListView is filled once from a JSON array in the "userList" extra. getView
 * binds rows through a view holder, reload and reloadChildView fetch avatars again for visible
 * rows not yet marked loaded, and tapping a row opens that user's page.
 */
package com.bravenix.xrun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.adapter.ListAdapter;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.model.CommonLoaderFactory;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.model.UserListItem;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkListActivity extends BaseListResultActivity implements View.OnClickListener {

	/**
	 * Values compared with the "type" extra; initActionBar maps each to a title and a loader key.
	 */
	public static final String Type_nicks = "nicks";

	public static final String Type_nicklist = "nicklist";

	public static final String Type_mark = "mark";

	public static final String Type_follow = "follow";

	public static final String Type_fans = "fans";

	public static final String Type_comments = "comments";

	public static final String Type_qqfriends = "qq";

	public static final String Type_wechatfriends = "wechat";

	public static final String Type_weibofriends = "weibo";

	/**
	 * The user whose list is shown; compared with ownUsername to choose between the own-list and
	 * other-user titles.
	 */
	private String username;

	private String type;

	private ListView listView;

	private String ownUsername;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// type, username and the action bar are set before super.onCreate, because initListView,
		// initLoader and initProgressParentView all read type.
		setContentView(R.layout.mark_activity);

		ownUsername = UserInfo.getUser(this).getUsername();
		username = getIntent().getStringExtra("username");
		type = getIntent().getStringExtra("type");

		initActionBar();

		super.onCreate(savedInstanceState);

		// mBar exists only after initActionBar, so its listeners can be set only from here on.
		mBar.setBackListener(mBackLsn);

		mBar.setRightListener(new ActionBarController.OnRightClickListener() {
			@Override
			public void onClick() {
				Intent i = new Intent(getApplicationContext(), RankActivity.class);
				startActivity(i);
			}
		});

		// listView is assigned only in initListView, so this branch relies on that having run
		// during super.onCreate.
		if (type.equals("nicks")) {
			String userItemListStr = getIntent().getStringExtra("userList");
			OtzLog.d("userItemListStr " + userItemListStr);
			JSONArray userItemListArray;
			// A parse error stops at the failing element; items added before it are kept.
			try {
				userItemListArray = new JSONArray(userItemListStr);
				for (int i = 0; i < userItemListArray.length(); i++) {
					mItems.add(new UserListItem(userItemListArray.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				adapter = new ListAdapter(null, null, 0, this);
				listView.setAdapter(adapter);
				// The adapter's size is set from mItems, which is filled once above and never
				// reloaded for this type.
				adapter.setSize(mItems.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loader key for CommonLoaderFactory; it is set for mark, fans, nicklist, nicks and weibo, and
	 * stays null for qq, wechat and unknown types.
	 */
	private String loaderType;

	private ActionBarController mBar;

	private void initActionBar() {

		String right = null;
		String title;
		// The right-button icon is set only when viewing one's own follow list; the right listener
		// opens RankActivity.
		int resourceId = 0;

		if (type.equals(Type_mark)) {
			loaderType = "marklist_user";
			if (username.equals(ownUsername)) {
				title = "我的关注";
				resourceId = R.drawable.ranking_list;
			} else {
				title = "他的关注";
			}
		} else if (type.equals(Type_fans)) {
			loaderType = "marklist_user";
			if (username.equals(ownUsername)) {
				title = "我的粉丝";
			} else {
				title = "他的粉丝";
			}
		} else if (type.equals(Type_nicklist)) {
			loaderType = "marklist_user";
			title = "跑友列表";
		} else if (type.equals(Type_nicks)) {
			loaderType = "marklist_user";
			title = "遇到的人";
		} else if (type.equals(Type_qqfriends)) {
			title = "qq好友";
		} else if (type.equals(Type_wechatfriends)) {
			title = "微信好友";
		} else if (type.equals(Type_weibofriends)) {
			loaderType = "weibo_user";
			title = "微博好友";
		} else {
			title = "";
		}
		ActionBarController.BarConfig config = ActionBarController.BarConfig.generate(title, right);
		if (resourceId > 0)
			config.setRightResourceId(resourceId);
		mBar = new ActionBarController(getApplicationContext(), getSupportActionBar(), config);
	}

	@Override
	public void initListView() {

		// The layout holds two lists and exactly one stays visible: the plain marks_list2 for
		// nicks, the pull-to-refresh marks_list otherwise.
		if (!type.equals(Type_nicks)) {
			findViewById(R.id.marks_list2).setVisibility(View.GONE);
			pullListView = (PullToRefreshListView) findViewById(R.id.marks_list);
		} else {
			findViewById(R.id.marks_list).setVisibility(View.GONE);
			listView = (ListView) findViewById(R.id.marks_list2);
		}
	}

	@Override
	public void initLoader() {
		// The loader payload is {"username": username}; the raw type goes along as a separate
		// argument.
		JSONObject jo = new JSONObject();
		try {
			jo.put("username", username);
		} catch (JSONException e) {
			e.printStackTrace();
			OtzLog.e(e.toString());
		}
		mDataLoaderFactory = new CommonLoaderFactory();
		this.loader = mDataLoaderFactory.createLoader(loaderType, this, jo, type);
	}

	@Override
	public ViewGroup initProgressParentView() {
		// The nicks list gets no progress parent and returns null.
		return !type.equals(Type_nicks) ? (ViewGroup) findViewById(R.id.mark_main) : null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.marklist_item_main: {
			// The row's main view carries its UserListItem as a tag, set in setUserItem.
			UserListItem userInfo = (UserListItem) v.getTag();
			UIUtils.startUserActivity(getApplicationContext(), userInfo.getUsername());
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The row position is stored as a tag on the name and header views; reloadChildView reads the
	 * name tag to find the item again.
	 */
	private void setUserItem(UIUtils.MarkListUserViewHolder holder, UserListItem userItem, int pos, boolean isLoaded) {
		holder.name.setText(userItem.getNickname());
		holder.userHeader.setTag(pos);
		if (!TextUtils.isEmpty(userItem.getHeader()))
			AsyncImageDownloader.asyncHeader(userItem.getHeader(), holder.userHeader);
		holder.isLoaded = isLoaded;
		holder.name.setTag(pos);
		holder.markView.setUserItem(userItem, pos);
		holder.mainView.setTag(userItem);
	}

	/**
	 * Starts the avatar download only if the holder was not marked loaded and the item has a
	 * header value.
	 */
	private void setUserItem(UIUtils.MarkListUserViewHolder holder, UserListItem userItem) {
		if (!holder.isLoaded) {
			if (!TextUtils.isEmpty(userItem.getHeader())) {
				AsyncImageDownloader.asyncHeader(userItem.getHeader(), holder.userHeader);
			}
		}
	}

	@Override
	public View getView(int pos, View convertView, boolean isLoaded) {
		UIUtils.MarkListUserViewHolder holder;
		if (convertView == null) {
			holder = UIUtils.generateMarkListUser(getApplicationContext());
			convertView = holder.view;
			holder.markView.setOnClickListener(MarkListActivity.this);
			holder.mainView.setOnClickListener(MarkListActivity.this);
		} else {
			holder = (UIUtils.MarkListUserViewHolder) convertView.getTag();
		}
		// Resetting to the default avatar first keeps a recycled row from showing the previous
		// user's image.
		holder.userHeader.setImageResource(R.drawable.default_user_header);
		UserListItem userItem = (UserListItem) mItems.get(pos);
		// Plain-list rows are always marked loaded, so reload never fetches their avatars again.
		if (listView != null)
			setUserItem(holder, userItem, pos, true);
		else
			setUserItem(holder, userItem, pos, isLoaded);
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public void reload() {
		int count;
		// Walks only the child views currently attached, so only visible rows are refreshed.
		if (type.equals(Type_nicks)) {
			count = listView.getChildCount();
		} else {
			count = pullListView.getRefreshableView().getChildCount();
		}
		OtzLog.d("pulllistview count :" + count);
		OtzLog.d("items count :" + mItems.size() + " " + mItems.toString());
		for (int i = 0; i < count; i++) {
			View v;
			if (type.equals(Type_nicks)) {
				v = listView.getChildAt(i);
			} else {
				v = pullListView.getRefreshableView().getChildAt(i);
			}
			MarkListActivity.this.reloadChildView(v);
		}
	}

	@Override
	public void reloadChildView(View v) {
		// The exact class check skips child views with no tag or a tag of another type.
		if (v.getTag() != null && v.getTag().getClass() == UIUtils.MarkListUserViewHolder.class) {
			UIUtils.MarkListUserViewHolder holder = (UIUtils.MarkListUserViewHolder) v.getTag();
			UserListItem userItem = (UserListItem) mItems.get((Integer) holder.name.getTag());
			setUserItem(holder, userItem);
		}
	}

	@Override
	public Object parseJsonResult(JSONObject json) {
		return new UserListItem(json);
	}

}
