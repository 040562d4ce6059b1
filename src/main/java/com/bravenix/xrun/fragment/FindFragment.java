/*
 * Shows four route categories and opens RouteListActivity for the one tapped. The recommended and
 * similar entries use their own anonymous listeners and pass only the list type. The running and
 * saved entries share the fragment's onClick, which also passes the current user's username from
 * UserInfo so the list is scoped to that user.
 */
package com.bravenix.xrun.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.activity.RouteListActivity;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.UIUtils;

public class FindFragment extends XrunFragment implements View.OnClickListener {

	public FindFragment() {
		super("FindFragment");
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		parentView = inflater.inflate(R.layout.find_fragment, container,false);
		
		// Each launch goes through UIUtils with the application context, so getActivity() must be
		// non-null when the tap arrives.
		parentView.findViewById(R.id.find_recommend_route).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OtzLog.i("find", "recommend");
				UIUtils.startRouteListActivity(getActivity().getApplicationContext(), RouteListActivity.RECOMMEND_ROUTE);
			}
		});
		
		parentView.findViewById(R.id.find_analogy_route).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OtzLog.i("find", "analogy");
				UIUtils.startRouteListActivity(getActivity().getApplicationContext(), RouteListActivity.SIMILAR_ROUTE);
			}
		});
		
		parentView.findViewById(R.id.find_run_route).setOnClickListener(this);
		parentView.findViewById(R.id.find_saved_route).setOnClickListener(this);
		
		return parentView;
	}

	@Override
	public void onClick(View v) {
		// Only the two ids registered with this listener are handled; any other id falls through
		// the switch and does nothing.
		switch(v.getId()){
		case R.id.find_run_route:
			UIUtils.startRouteListActivity(getActivity().getApplicationContext(), RouteListActivity.RUNNING_ROUTE,UserInfo.getUser(getActivity().getApplicationContext()).getUsername());
			break;
		case R.id.find_saved_route:
			UIUtils.startRouteListActivity(getActivity().getApplicationContext(), RouteListActivity.SAVED_ROUTE, UserInfo.getUser(getActivity().getApplicationContext()).getUsername());
			break;
		}
		
	}

}
