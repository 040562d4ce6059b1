/*
 * Base class for street-view loaders that keeps a small thumbnail map, an address line and a
 * nearby-runner badge in step with the runner; subclasses supply reload() and go(). running()
 * moves a marker and the camera on the thumbnail AMap and, in full-screen mode, looks up the
 * address to show in addressText. While no thumbnail map is set the point is only remembered, and
 * setThumbMap() centres on it later. nearBy() shows one animated badge for the closest nearby
 * user, while userHeaders holds per-user header views that clearNearBy() removes.
 */
package com.bravenix.xrun.map;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.bravenix.xrun.R;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SVLoader {
	
	public abstract void reload(View retry);
	
	public abstract void go(RunRouteInternal.PointResult p);
	
	RelativeLayout mLayout;
	double mHeading = 0;

	/**
	 * Picture URL per route point; the setter stores the caller's map reference as given.
	 */
	Map<RunRouteInternal.PointResult, String> pictureUrls = new HashMap<RunRouteInternal.PointResult, String> ();
	MixRunRoute.IUserClick userClick;
	
	private Marker mCurrentMarker;
	/**
	 * Zoom level used for every camera move on the thumbnail map.
	 */
	private int zoom = 18;
	AMap thumbMap = null;
	boolean isFullScreen = false;
	private LatLng currentPoint;
	private Map<String, UIUtils.StreetHeaderHolder> userHeaders = new  HashMap<String, UIUtils.StreetHeaderHolder>();
	TextView addressText;
	GoogleGeocodeSearch geocodeSearch;
	
	/**
	 * Null results, or results without a target point, are ignored.
	 */
	protected void running(RunRouteInternal.PointResult r) {
		if (r != null && r.getTargetPoint() != null) {
			// The geocoder and its listener are set up once; only address replies are used, and
			// only when the code is 0, an address was formatted and an address view is set.
			if (geocodeSearch == null) {
				geocodeSearch = new  GoogleGeocodeSearch();
				geocodeSearch.setResult(new  GoogleGeocodeSearch.IGeocodeResult() {
					
					@Override
					public void onLocationSearched(GoogleGeocodeSearch.Location result, int rCode) {
						
					}
					
					@Override
					public void onAddressSearched(GoogleGeocodeSearch.Address result, int rCode) {
						if (rCode == 0 && result.format_address != null && addressText != null) {
							addressText.setText(result.format_address);
						}
					}
				});
			}
			// A lookup is sent on every call while full screen; otherwise addressText is not
			// updated.
			if (isFullScreen) {
				GoogleGeocodeSearch.AddressQuery query = new  GoogleGeocodeSearch.AddressQuery();
				query.latLng = r.getTargetPoint();
				geocodeSearch.search(query);
			}
			
			// Without a map the point is stored for setThumbMap(); the marker itself is first
			// added on the next call after a map exists.
			if (thumbMap == null) {
				currentPoint = r.getTargetPoint();
			} else {
				if (mCurrentMarker == null) {
					MarkerOptions options = new MarkerOptions();
					options.position(r.getTargetPoint());
					options.icon(BitmapDescriptorFactory.fromResource(R.drawable.route_middle));
					mCurrentMarker = thumbMap.addMarker(options);
				} else {
					mCurrentMarker.setPosition(r.getTargetPoint());
				}
				thumbMap.moveCamera(CameraUpdateFactory.newLatLngZoom(r.getTargetPoint(), zoom));
			}
		}
	}
	
	/**
	 * Places a header in slot cursor along the bottom edge; the slot width is twice the small
	 * header size. With a 40 px header and 16 px padding, width is 80 and slot 2 starts at 8 + 2 *
	 * 80 = 168.
	 */
	private RelativeLayout.LayoutParams getParams(PositionRecoder.NearUser u, int cursor) {
		int width = mLayout.getResources().getDimensionPixelSize(R.dimen.headerview_small_size) * 2;
		int leftMargin = mLayout.getResources().getDimensionPixelSize(R.dimen.xrun_padding) / 2 + (cursor) * (width);
		int bottomMargin = mLayout.getResources().getDimensionPixelSize(R.dimen.xrun_padding);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(leftMargin, 0, 0, bottomMargin);
		layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		return layout;
	}
	
	private UIUtils.StreetHeaderHolder  addUserView(PositionRecoder.NearUser u, int cursor) {
			String label = getLabel(u);
			RelativeLayout.LayoutParams layout = getParams(u, cursor);
			UIUtils.StreetHeaderHolder holder = UIUtils.genereateStreetHeaderView(mLayout.getContext());
			holder.text.setText(label);
			AsyncImageDownloader.asyncHeader(u.headerPicture, holder.header);
			mLayout.addView(holder.view, layout);
			return holder;
	}

	/**
	 * Straight-line distance in metres between the user's point and source point, shown as whole
	 * metres under 1000 and as kilometres with one decimal otherwise, so 1530 becomes "1.5公里",
	 * after the 距我 prefix.
	 */
	private String getLabel(PositionRecoder.NearUser u) {
		int distance = (int) AMapUtils.calculateLineDistance(AMapServicesUtil.convertToLatLng(u.user.getPoint()), 
				AMapServicesUtil.convertToLatLng(u.user.getSrcPoint()));
		String distance_str;
		if (distance < 1000) {
			distance_str = String.format("%d米", distance);
		} else {
			distance_str = String.format("%.1f公里", distance / (double)1000);
		}
		String label = String.format("%s%s", "距我",distance_str); 
		return label;
	}
	
	/**
	 * Recomputes the same slot geometry as getParams() and refreshes the distance label.
	 */
	private void moveUserView(UIUtils.StreetHeaderHolder m, PositionRecoder.NearUser u, int cursor) {
		
		int width = mLayout.getResources().getDimensionPixelSize(R.dimen.headerview_small_size) * 2;
		int leftMargin = mLayout.getResources().getDimensionPixelSize(R.dimen.xrun_padding) / 2 + (cursor) * (width);
		int bottomMargin = mLayout.getResources().getDimensionPixelSize(R.dimen.xrun_padding);
		m.view.layout(leftMargin, 0, 0, bottomMargin);
		m.view.requestLayout();
		
		String label = getLabel(u);
		m.text.setText(label);
		
	}
	
	private void removeUserView(View v) {
		mLayout.removeView(v);
	}
	
	private  UIUtils.StreetHeaderHolder nearUserHolder;
	private PositionRecoder.NearUser lastUser;
	/**
	 * Stores each user's distance in u.distance and picks the smallest; on a tie the earlier user
	 * wins, and an empty list changes nothing.
	 */
	public void nearBy(List<PositionRecoder.NearUser> users) {
		PositionRecoder.NearUser currentUser = null;
		for (PositionRecoder.NearUser u : users) {
			u.distance = (int) AMapUtils.calculateLineDistance(AMapServicesUtil.convertToLatLng(u.user.getPoint()), 
					AMapServicesUtil.convertToLatLng(u.user.getSrcPoint()));
			if (currentUser == null || u.distance < currentUser.distance) {
				currentUser = u;
			}
		}
		// The badge is only refreshed when the closest user's username differs from the last one
		// shown, so a new distance for the same user is not displayed.
		if (currentUser != null && (lastUser == null || !lastUser.user.getUsername().equals(currentUser.user.getUsername()))) {
			lastUser = currentUser;
			// The badge view is created once and reused, placed at the right edge and vertically
			// centred, with the padding applied as its bottom margin.
			if (nearUserHolder == null) {
				nearUserHolder = UIUtils.genereateStreetHeaderView(mLayout.getContext());
				int width = mLayout.getResources().getDimensionPixelSize(R.dimen.headerview_small_size) * 2;
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
				int rightMargin = mLayout.getResources().getDimensionPixelSize(R.dimen.xrun_padding);
				layout.setMargins(0, 0, 0, rightMargin);
				layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layout.addRule(RelativeLayout.CENTER_VERTICAL);
				mLayout.addView(nearUserHolder.view, layout);
			}
			String distance_str;
			if (currentUser.distance < 1000) {
				distance_str = String.format("%d米", currentUser.distance);
			} else {
				distance_str = String.format("%.1f公里", currentUser.distance / (double)1000);
			}
			String label = String.format("%s%s", "距我",distance_str); 
			nearUserHolder.text.setText(label);
			AsyncImageDownloader.asyncHeader(currentUser.headerPicture, nearUserHolder.header);
			nearUserHolder.view.setTag(currentUser.nickName);
			nearUserHolder.view.setVisibility(View.VISIBLE);
			// The badge shows for the length of the near_user animation and is hidden when it
			// ends, until a different user becomes closest.
			Animation am = AnimationUtils.loadAnimation(mLayout.getContext(), R.anim.near_user);
			am.setAnimationListener(new  Animation.AnimationListener(){

				@Override
				public void onAnimationStart(Animation arg0) {
					
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					nearUserHolder.view.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}});
			nearUserHolder.view.startAnimation(am);
		}
	}
	
	/**
	 * Removes every header view held in userHeaders from the layout and empties the map; the
	 * nearest-user badge is left as it is.
	 */
	public void clearNearBy() {
		Iterator<Map.Entry<String,  UIUtils.StreetHeaderHolder>> itv = userHeaders.entrySet().iterator();
		while(itv.hasNext()) {
			Map.Entry<String,  UIUtils.StreetHeaderHolder> entry = itv.next();
			removeUserView(entry.getValue().view);
		}
		userHeaders.clear();
	}


	public MixRunRoute.IUserClick getUserClick() {
		return userClick;
	}

	public void setUserClick(MixRunRoute.IUserClick userClick) {
		this.userClick = userClick;
	}


	public Map<RunRouteInternal.PointResult, String> getPictureUrls() {
		return pictureUrls;
	}


	public void setPictureUrls(Map<RunRouteInternal.PointResult, String> pictureUrls) {
		this.pictureUrls = pictureUrls;
	}
	public double getmHeading() {
		return mHeading;
	}

	public void setmHeading(double mHeading) {
		this.mHeading = mHeading;
	}

	/**
	 * A null map is accepted; a non-null one is centred at once on the last point seen before it
	 * was set.
	 */
	public void setThumbMap(AMap map) {
		thumbMap = map;
		if (currentPoint != null && thumbMap != null) {
			thumbMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPoint, zoom));
		}
	}

	public void setFullScreen(boolean fullScreen) {
		isFullScreen = fullScreen;
	}

	public void setAddressTxt(TextView tv) {
		addressText = tv;
		
	}

}
