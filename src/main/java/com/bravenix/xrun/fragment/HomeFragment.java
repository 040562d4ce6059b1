/*
 * Shows a pull-to-refresh list of routes, with a header above it for a route to continue.
 * initLoader builds a HomeLoader, loadData and datareload both request page 1, and parseJsonResult
 * builds a Route for each row. On the first result only, setHomeHeader reads the extra object and
 * adds the header if it names a tour. Row and header button clicks go to onClick, which starts the
 * detail or run activities or asks a SwitchFragmentListener to change page.
 */
package com.bravenix.xrun.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.activity.MainActivity;
import com.bravenix.xrun.model.HomeLoader;
import com.bravenix.xrun.model.Route;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import java.util.List;

import org.json.JSONObject;

public class HomeFragment extends XrunListFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	private UIUtils.HomeHeaderViewHolder header;
	private String username;
	
	/**
	 * When true, onActivityCreated skips the first load and leaves it to a later loadData call.
	 */
	private boolean loadLater = false;
	/**
	 * Set after the first result whether or not a header was added, so setHomeHeader runs at most
	 * once per instance.
	 */
	private boolean headerInited = false;
	private SwitchFragmentListener switchListener;

	public HomeFragment() {
		super("HomeFragment");
	}
	
	public HomeFragment(boolean loaderLater){
		this.loadLater = loaderLater;
	}
	
	/**
	 * Only this constructor sets switchListener; otherwise the header's more button uses the host activity.
	 */
	public HomeFragment(boolean loaderLater,SwitchFragmentListener listener){
		super("HomeFragment");
		switchListener = listener;
		this.loadLater = loaderLater;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		parentView = inflater.inflate(R.layout.home_fragment, container, false);
		
		// parentView is set before the superclass hook runs; the inflated layout is returned, not
		// the superclass result.
		super.onCreateView(inflater, container,savedInstanceState);
		
		return parentView;
	}
	
	@Override
	public Object parseJsonResult(JSONObject item){
		Route r = new Route();
		try{
			// getBoolean and getJSONObject throw when the key is missing or has the wrong type.
			// The catch then reports a load failure but still returns the partly filled Route.
			r.setRecommend(item.getBoolean("recommend"));
			r.setTourId(Utils.getStringValue(item, "tourID"));
			r.setName(Utils.getStringValue(item, "tour_name"));
			r.setModifyTimeStamp(Utils.getLongValue(item, "modify_time"));
			
			JSONObject summary = item.getJSONObject("summary");
			r.setDistance(Utils.getDoubleValue(summary, "distance"));
			r.setCost(Utils.getIntValue(summary, "cost"));
			String StreetPic;
			StreetPic = Utils.getStringValue(item, "pic_name");
			
			r.setPicUrl(StreetPic);
			
			r.setLocation(Utils.getStringValue(item, "location"));
		}catch(Exception e){
			e.printStackTrace();
			progress.loadFailure();
		}
		return r;
	}

	@Override
	public void initListView() {
		pullListView = (PullToRefreshListView) parentView.findViewById(R.id.home_route_list);
	}

	@Override
	public void initLoader() {
		JSONObject params = new JSONObject();
		try {
			params.put("username", username);
		} catch (Exception e) {
			e.printStackTrace();
		}
		loader = new HomeLoader(this, params);
	}

	@Override
	public ViewGroup initProgressParentView() {
		return (ViewGroup) parentView;
	}

	@Override
	public void reloadChildView(View v) {
		OtzLog.i("reloadChildView");
		// Only route rows carry a HomeRouteListViewHolder tag, and the street image's Integer tag
		// gives the row position.
		if(v.getTag() != null && v.getTag().getClass() == UIUtils.HomeRouteListViewHolder.class){
			UIUtils.HomeRouteListViewHolder holder = (UIUtils.HomeRouteListViewHolder)v.getTag();
			Route route = (Route)mItems.get((Integer)holder.streetImage.getTag());
			setRouteItem(holder,route);
		}		
	}
	
	private void setRouteItem(UIUtils.HomeRouteListViewHolder holder,Route route,int pos,boolean isLoaded){
		holder.routeName.setText(route.getName());
		holder.cost.setText(UIUtils.fixIntCost(route.getCost()));
		holder.time.setText(Utils.pastTimeToStr(route.getModifyTimeStamp()));
		// Distance is divided by 1000 before formatting, so 5200 is passed as 5.2. The pos and
		// isLoaded arguments are not used, and the picture is requested on every bind.
		holder.distance.setText(UIUtils.fixDoubleDistance(route.getDistance()/1000));
		holder.location.setText(route.getLocation());
		
		AsyncImageDownloader.asyncMap(route.getPicUrl(), holder.streetImage,10);
	}
	
	
	private void setRouteItem(UIUtils.HomeRouteListViewHolder holder,Route route){
		// Requests the picture at most once per holder; the flag is set first so later reloads
		// skip it.
		if(!holder.isLoaded){
			holder.isLoaded = true;
			AsyncImageDownloader.asyncMap(route.getPicUrl(), holder.streetImage,10);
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
		OtzLog.i("loadData");
		loader.getItems(1);
		
	}
	
	@Override
	public void datareload(){
		OtzLog.i("datareload");
		loader.getItems(1);
	}

	@Override
	public View getView(int pos, View convertView,boolean isLoaded) {
		OtzLog.i("getView",String.format("%d:%s:%d",pos,String.valueOf(isLoaded),mCommentPos));
		UIUtils.HomeRouteListViewHolder holder;
		if(convertView == null){
			holder = UIUtils.generateHomeRouteListItem(getActivity().getApplicationContext());
			convertView = holder.view;
			convertView.setTag(holder);
			
		}else{
			holder = (UIUtils.HomeRouteListViewHolder)convertView.getTag();
		}
		
		Route route = (Route)mItems.get(pos);
		setRouteItem(holder,route,pos, holder.isLoaded || isLoaded ? true:false);
		
		// Tags and listeners are set on every bind, so a recycled row always resolves to its
		// current position in mItems.
		holder.runButton.setTag(pos);
		holder.streetImage.setTag(pos);
		holder.streetImage.setOnClickListener(this);
		holder.runButton.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View view) {
		String tourId;
		Route route;
		switch(view.getId()){
		case R.id.continue_btn:
			// The continue button's tag is the tour id string set in setHomeHeader, not a
			// position.
			tourId = (String)view.getTag();
			UIUtils.startRunRouteActivityUseTourID(getActivity().getApplicationContext(), tourId,false);
			break;
			
		case R.id.more_btn:
			// If neither a constructor listener nor a listening activity exists, the tap is
			// ignored. Once found, the activity is kept for later taps.
			if(switchListener == null && getActivity() instanceof SwitchFragmentListener){
				switchListener = (SwitchFragmentListener)getActivity();
			}
			if(switchListener != null){
				switchListener.changeFragmentAndSet(MainActivity.Page_Route);
			}
			break;
			
		case R.id.home_route_picture:
			route = (Route)mItems.get((Integer)view.getTag());
			// The -1 argument and the route's recommend flag are passed through to the detail
			// activity.
			UIUtils.startRouteDetailActivity(getActivity().getApplicationContext(), route.getTourId(),-1,route.isRecommend());
			break;
			
		case R.id.home_route_start:
			Route r = (Route)mItems.get((Integer)view.getTag());
			UIUtils.startRunRouteActivityUseTourID(getActivity().getApplicationContext(), r.getTourId(),r.isRecommend());
			break;

		}		
	}
	
	private void setHomeHeader(JSONObject extraObj){
		
		String tourId = UIUtils.getStringFromJson(extraObj, "tour_id");
		// The header is added only when the extra object names a tour; otherwise the list shows
		// its rows alone.
		if(!tourId.equals("")){
			header = UIUtils.generateHomeHeader(getActivity().getApplicationContext());
			String   tourName = UIUtils.getStringFromJson(extraObj, "tour_name");
			int distance = UIUtils.getIntFromJson(extraObj, "remaining");
			
			header.desc.setText(tourName);
			
			// remaining is divided by 1000 and shown with one decimal, so 12345 becomes "12.3km".
			String distanceStr = String.format(getString(R.string.route_list_left),UIUtils.fixDoubleDistance((double)distance*1.0/1000.0));
			Spannable WordtoSpan = new SpannableString(distanceStr);
			int small = this.getResources().getDimensionPixelSize(R.dimen.textsize_medium_small);
			int large = this.getResources().getDimensionPixelSize(R.dimen.textsize_large);
			 
			// The first two characters use the small text size and the rest the large one, so the
			// formatted string must be at least two characters long.
			WordtoSpan.setSpan(new AbsoluteSizeSpan(small), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        
			WordtoSpan.setSpan(new AbsoluteSizeSpan(large), 2, distanceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        
			
			// continueBtn and moreBtn share this fragment's onClick, which tells them apart by id.
			header.continueBtn.setTag(tourId);
			header.distance.setText(WordtoSpan);
			header.continueBtn.setOnClickListener(this);
			header.moreBtn.setOnClickListener(this);
			pullListView.getRefreshableView().addHeaderView(header.view);
			
		}
		headerInited = true;
	}


	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos,long arg3) {
	}
	
	@Override
	public void result(JSONObject extraObj,List<JSONObject> items,int pageno,Object obj){
		// The header is built from the first result only, before the superclass handles its items.
		if(!headerInited){
		 setHomeHeader(extraObj);
		}
		super.result(extraObj, items, pageno, obj);
	}
	
	public interface SwitchFragmentListener{
		/**
		 * Receives a page index; onClick passes MainActivity.Page_Route.
		 */
		public void changeFragmentAndSet(int pos);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
