/*
 * Shows the current user's route list in a pull-to-refresh list, built on the list base class
 * through its hooks. initLoader builds a route_list loader with the user name and runned set to
 * false, and each loaded JSON item becomes a RunFriendsCircle in mItems. getView binds a row and
 * may defer its map thumbnail, which reloadChildView later fetches once. Row taps are matched by a
 * fixed view id and resolved to a list position through a tag on the map image, then open the
 * route detail screen.
 */
package com.bravenix.xrun.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.model.CommonLoaderFactory;
import com.bravenix.xrun.model.RunFriendsCircle;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import org.json.JSONObject;

public class MyRouteFragment extends XrunListFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	private String username;
	/**
	 * Given to every row view so onClick can tell row taps apart by id.
	 */
	private final int ITEM_ID = 1001;
	/**
	 * When true, onActivityCreated skips the first fetch and the owner must call loadData itself.
	 */
	private boolean loadLater = false;
	
	public MyRouteFragment() {
		super("MyRouteFragment");
	}
	
	/**
	 * This constructor passes no name to the base class, so fragmentName keeps the base default
	 * for analytics.
	 */
	public MyRouteFragment(boolean loaderLater) {
		loadLater = loaderLater;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// parentView must be set before initListView and initProgressParentView run, since both
		// read it.
		parentView = inflater.inflate(R.layout.my_route_fragment, container,false);
		super.onCreateView(inflater, container, savedInstanceState);
		return parentView;
	}

	@Override
	public Object parseJsonResult(JSONObject item) {
		return new RunFriendsCircle(item);
	}
	
	@Override
	public void initListView() {
		pullListView = (PullToRefreshListView) parentView.findViewById(R.id.my_route_list);
	}

	@Override
	public void initLoader() {
		JSONObject params = new JSONObject();
		// If fetching the user throws, the trace is printed and the loader is still created with
		// whatever params were added.
		try {
			params.put("username", UserInfo.getUser(getActivity().getApplicationContext()).getUsername());
			params.put("runned", "false");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mDataLoaderFactory = new CommonLoaderFactory();
		loader = mDataLoaderFactory.createLoader("route_list",
				MyRouteFragment.this, params, "");
	}

	@Override
	public ViewGroup initProgressParentView() {
		return (ViewGroup)parentView;
	}

	@Override
	public void reloadChildView(View v) {
		UIUtils.RouteViewHolder holder = (UIUtils.RouteViewHolder) v.getTag();
		// The row's list position comes from the map view tag written in getView.
		RunFriendsCircle route = (RunFriendsCircle) mItems.get((Integer) holder.mapView.getTag());
		setRoute(holder, route);
	}
	
	private void setRoute(UIUtils.RouteViewHolder holder, RunFriendsCircle route) {
		// isLoaded limits the download to once per bind, because getView resets it.
		if (holder.isLoaded == false) {
			holder.isLoaded = true;
			String thumb = route.getmTourImage();
			AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(thumb, 1), holder.mapView);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!loadLater) {
			loadData();			
		}
	}

	@Override
	public void loadData() {
		OtzLog.i("loadData");
		loader.getItems(1);
	}

	@Override
	public void datareload() {
		OtzLog.i("datareload");
		// Same request as loadData: a reload starts again from page 1.
		loader.getItems(1);
	}

	@Override
	public View getView(int pos, View convertView, boolean but) {
        UIUtils.RouteViewHolder holder;
        if (convertView == null) {
            holder = UIUtils.generateRouteViewItem(getActivity()
					.getApplicationContext());
            convertView = holder.view;
            holder.view.setId(ITEM_ID);
            holder.view.setOnClickListener(this);
        } else {
        	holder = (UIUtils.RouteViewHolder)convertView.getTag();
        }
        
        // The placeholder is reset on every bind, so a recycled row never shows the previous row's
        // map while the new one downloads.
        holder.mapView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		holder.mapView.setImageResource(R.drawable.item_pic_load);
		
		final RunFriendsCircle route = (RunFriendsCircle) mItems.get(pos);
		holder.routeName.setText(route.getmTourName());
		holder.routeDistance.setText(String.format(getString(R.string.route_list_whole), route.getDistance()));
		holder.routeTimes.setText(String.format(getString(R.string.route_list_finish), route.getTimes()));
		holder.routeLess.setText(String.format(getString(R.string.route_list_left), route.getRouteLess()));
		// This position tag is what onClick and reloadChildView use to find the route.
		holder.mapView.setTag(pos);
		
		// When but is false the thumbnail is deferred and isLoaded stays false. Such a row shows
		// the placeholder until a later reloadChildView fetches the thumbnail.
		if (but) {
			String thumb = route.getmTourImage();
			AsyncImageDownloader.asyncMap(Utils.makeThumbUrl(thumb, 1), holder.mapView);
		}
		holder.isLoaded = but;
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public void onClick(View view) {
        switch (view.getId()) {
		case ITEM_ID: {
			final UIUtils.RouteViewHolder holder = (UIUtils.RouteViewHolder)view.getTag();
			int pos = (Integer)holder.mapView.getTag();
			// A tag of -1 marks no route, and the tap is ignored.
			if (pos != -1) {
				RunFriendsCircle route = (RunFriendsCircle) mItems.get(pos);
				UIUtils.startRouteDetailActivity((getActivity()
						.getApplicationContext()), route.getmTourId(), -1, false);
			}
			break;
		}
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
