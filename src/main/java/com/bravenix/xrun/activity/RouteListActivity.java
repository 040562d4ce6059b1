/*
 * Lists routes of one of four kinds, chosen by the "route_type" extra, as rows inside the base
 * list activity. The kind sets the title, the loader's query parameters, the row layout built in
 * getView and the divider spacing. getView stores each row's position in its holder's mapView tag,
 * and onClick and reloadChildView read it back to find the RunFriendsCircle in mItems. Map
 * thumbnails and headers are fetched in getView when isLoaded is true; otherwise reloadChildView
 * fetches them later, and the holder's isLoaded flag keeps each bound row from fetching twice.
 */
package com.bravenix.xrun.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.utils.DensityUtil;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.model.CommonLoaderFactory;
import com.bravenix.xrun.model.RunFriendsCircle;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import org.json.JSONObject;

public class RouteListActivity extends BaseListResultActivity implements
		View.OnClickListener {
	/**
	 * Values of the "route_type" extra; the title falls back to saved routes for any other value,
	 * while initLoader then adds only the username.
	 */
	public static String RECOMMEND_ROUTE = "recommend";
	public static String SIMILAR_ROUTE = "similar";
	public static String RUNNING_ROUTE = "running";
	public static String SAVED_ROUTE = "saved";

	private String username;
	/**
	 * The default is replaced in onCreate by the extra, so the default never reaches the other
	 * methods.
	 */
	private String route_type = RECOMMEND_ROUTE;

	/**
	 * Id given to every row root view, so onClick can tell a tap on a whole row from a tap on its
	 * comment button.
	 */
	private final int ITEM_ID = 0x03e9;

	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.route_list_activity);
		username = getIntent().getStringExtra("username");
		route_type = getIntent().getStringExtra("route_type");
		String title;
		// Only the first three kinds are tested; every other value gets the saved-routes title.
		if (route_type.equals(RECOMMEND_ROUTE))
			title = "推荐线路";
		else if (route_type.equals(SIMILAR_ROUTE))
			title = "相似线路";
		else if (route_type.equals(RUNNING_ROUTE))
			title = "跑过的线路";
		else
			title = "保存的线路";
		ActionBarController bar = new ActionBarController(getApplicationContext(),
				getSupportActionBar(),
				ActionBarController.BarConfig.generate(title, null));
		super.onCreate(savedInstanceState);
		bar.setBackListener(mBackLsn);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case ITEM_ID:
			int pos;
			// The cast must match the holder type getView built for this kind: recommended and
			// similar rows use UserListRouteViewHolder, the rest use RouteViewHolder.
			if (route_type.equals(RECOMMEND_ROUTE) || route_type.equals(SIMILAR_ROUTE)) {
				UIUtils.UserListRouteViewHolder holder = (UIUtils.UserListRouteViewHolder) v.getTag();
				pos = (Integer) holder.mapView.getTag();
			} else {
				UIUtils.RouteViewHolder holder = (UIUtils.RouteViewHolder) v.getTag();
				pos = (Integer) holder.mapView.getTag();
			}
			// A position of -1 opens nothing.
			if (pos != -1) {
				RunFriendsCircle route = (RunFriendsCircle) mItems.get(pos);
				// The last argument is true only for recommended routes.
				UIUtils.startRouteDetailActivity(
						getApplicationContext(), route.getmTourId(), -1, 
						route_type.equals(RECOMMEND_ROUTE));
			}
			break;
		case R.id.userlist_item_comment:
			// The comment button's tag holds the row position; keeping it in mCommentPos lets
			// getView reopen the comment view when that row is bound again.
			mCommentPos = (Integer) v.getTag();
			showCommentView(null, true);
			break;
		default:
			break;
		}
	}

	public View getView(int pos, View convertView, boolean isLoaded) {
		OtzLog.d("getView",
				String.format("%d:%s:%d", pos, String.valueOf(isLoaded),
						mCommentPos));

		
		if (route_type.equals(RECOMMEND_ROUTE) || route_type.equals(SIMILAR_ROUTE)) {
			UIUtils.UserListRouteViewHolder holder;

			// Listeners and the row id are set only when a row is first inflated; a recycled row
			// brings its holder back through its tag.
			if (convertView == null) {
				holder = UIUtils.generateUserListItem(getApplicationContext());
				convertView = holder.view;
				holder.follow.setOnClickListener(this);
				holder.comment.setOnClickListener(this);
				holder.view.setId(ITEM_ID);
				holder.view.setOnClickListener(this);
			} else {
				holder = (UIUtils.UserListRouteViewHolder) convertView.getTag();
			}

			if (mCommentPos == pos) {
				showCommentView(holder, false);
			}
			RunFriendsCircle route = (RunFriendsCircle) mItems.get(pos);
			holder.mapView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.mapView.setImageResource(R.drawable.item_pic_load);
			holder.headerImage.setImageResource(R.drawable.default_user_header);
			holder.routeName.setText(route.getmTourName());
			holder.distance.setText("全程" + route.getDistance());
			// Recommended rows carry no runner data, so time and speed show "0" and the user area
			// is hidden; similar rows show the runner's time and speed.
			if (route_type.equals(RECOMMEND_ROUTE)) {
				holder.runningTime.setText("0");
				holder.runningSpeed.setText("0");
				holder.userView.setVisibility(View.GONE);
			} else if (route_type.equals(SIMILAR_ROUTE)) {
				holder.runningTime.setText(
						Utils.secondToDurationEng(route.getTime()));
				holder.runningSpeed.setText(route.getSpeed());
			}
			
			holder.follow.setItem(route, pos);
			holder.comment.setText("" + route.getmCommentNum());
			// mapView holds the position read by onClick and reloadChildView, follow holds the
			// tour id, and comment holds the position for the comment handler.
			holder.mapView.setTag(pos);
			holder.follow.setTag(route.getmTourId());
			holder.comment.setTag(pos);
			if (route_type.equals(RECOMMEND_ROUTE))
				holder.markView.hidden();
			if (route_type.equals(SIMILAR_ROUTE)) {
				holder.markView.setUserItem(route.getUserItem(), pos);
				holder.username.setText(route.getUserItem().getNickname());
				AsyncImageDownloader.asyncHeader(route.getUserItem().getHeader(),
						holder.headerImage);
			}
			// When isLoaded is false the map keeps the placeholder image until reloadChildView
			// fetches it.
			if (isLoaded == true) {
				AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(
						route.getmTourImage(), 1), holder.mapView);
			}
			holder.isLoaded = isLoaded;
			convertView.setTag(holder);

		} else {
			UIUtils.RouteViewHolder holder;

			if (convertView == null) {
				holder = UIUtils.generateRouteViewItem(getApplicationContext());
				convertView = holder.view;
				holder.view.setId(ITEM_ID);
				holder.view.setOnClickListener(this);
			} else {
				holder = (UIUtils.RouteViewHolder) convertView.getTag();
			}
			holder.mapView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.mapView.setImageResource(R.drawable.item_pic_load);
			RunFriendsCircle route = (RunFriendsCircle) mItems.get(pos);
			holder.routeName.setText(route.getmTourName());
			holder.routeDistance.setText(String.format(
					getString(R.string.route_list_whole), route.getDistance()));
			holder.routeTimes.setText(String.format(
					getString(R.string.route_list_finish), route.getTimes()));
			holder.routeLess.setText(String.format(
					getString(R.string.route_list_left), route.getRouteLess()));
			holder.mapView.setTag(pos);
			if (isLoaded == true) {
				String thumb = route.getmTourImage();
				AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(thumb, 1),
						holder.mapView);
			}
			holder.isLoaded = isLoaded;
			convertView.setTag(holder);

		}
		return convertView;
	}

	public void reloadChildView(View v) {
		// The exact class is compared, so a view whose tag is null or of another type is left
		// alone.
		if (v.getTag() != null && v.getTag().getClass() == UIUtils.RouteViewHolder.class) {
			UIUtils.RouteViewHolder holder = (UIUtils.RouteViewHolder) v.getTag();
			RunFriendsCircle friend = (RunFriendsCircle) mItems.get((Integer) holder.mapView
					.getTag());
			setRoute(holder, friend);
		} else if (v.getTag() != null 
				&& v.getTag().getClass() == UIUtils.UserListRouteViewHolder.class) {
			UIUtils.UserListRouteViewHolder holder = (UIUtils.UserListRouteViewHolder) v.getTag();
			RunFriendsCircle friend = (RunFriendsCircle) mItems.get((Integer) holder.mapView
					.getTag());
			setUserListRoute(holder, friend);
		}
	}
	
	private void setUserListRoute(UIUtils.UserListRouteViewHolder holder,
			RunFriendsCircle circle) {
		// The flag is set before the fetch, so a second reload of the same binding starts no new
		// download.
		if (holder.isLoaded == false) {
			holder.isLoaded = true;
			if (route_type.equals(SIMILAR_ROUTE))
				AsyncImageDownloader.asyncHeader(circle.getUserItem().getHeader(),
						holder.headerImage);
			AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(circle.getmTourImage(), 1),
					holder.mapView);
		}
	}
	
	private void setRoute(UIUtils.RouteViewHolder holder, RunFriendsCircle circle) {
		if (holder.isLoaded == false) {
			holder.isLoaded = true;
			String thumb = circle.getmTourImage();
			AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(thumb, 1),
					holder.mapView);
		}
	}

	@Override
	public Object parseJsonResult(JSONObject item) {
		return new RunFriendsCircle(item);
	}

	@Override
	public void initListView() {
		pullListView = (PullToRefreshListView) findViewById(R.id.route_list);
		// Running and saved lists get a 10dp gap between rows; the other kinds keep the default
		// divider.
		if (route_type.equals(RUNNING_ROUTE)
				|| route_type.equals(SAVED_ROUTE)) {
			pullListView.getRefreshableView().setDividerHeight(
					DensityUtil.dip2px(getApplicationContext(), 10));
		}
	}

	@Override
	public void initLoader() {
		// The query always carries the username plus one filter for the kind; if a put fails, the
		// loader is still created with the parameters set so far.
		JSONObject params = new JSONObject();
		try {
			params.put("username", username);
			if (route_type.equals(RUNNING_ROUTE)) {
				params.put("runned", "true");
			} else if (route_type.equals(SAVED_ROUTE)) {
				params.put("runned", "false");
			} else if (route_type.equals(RECOMMEND_ROUTE)) {
				params.put("isrecommend", "true");
			} else if (route_type.equals(SIMILAR_ROUTE)) {
				params.put("issimilar", "true");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mDataLoaderFactory = new CommonLoaderFactory();
		loader = mDataLoaderFactory.createLoader("route_list", this, params,
				"");
	}

	@Override
	public ViewGroup initProgressParentView() {
		return (ViewGroup) findViewById(R.id.route_list_main);
	}
}
