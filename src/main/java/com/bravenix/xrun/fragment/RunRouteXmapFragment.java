/*
 * Hosts a run's live statistics above a child map fragment. onCreateView builds five label/value
 * tiles for time, calories, distance, step rate and step count, and hides the last two unless
 * auto_speed is set. It then adds the map fragment as a child and hands it the current tour. On
 * every start the ModeChangeListener is asked for data. The owner pushes figures back through
 * changeRouteInfo, which formats each number with createSpannableString so the value is large and
 * highlighted and the unit is small and plain.
 */
package com.bravenix.xrun.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravenix.xrun.R;
import com.bravenix.xrun.component.Slider;
import com.bravenix.xrun.map.IViewInitialized;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.map.XMapFragment;
import com.bravenix.xrun.utils.UIUtils;

public class RunRouteXmapFragment extends XrunFragment implements View.OnClickListener, Slider.OnValueChangedListener{
	/**
	 * Selects the font pair in createSpannableString: DETAIL uses the info data and name fonts,
	 * SPEED the speed and manual fonts.
	 */
	public static enum InfoType{
		DETAIL,
		SPEED
	};
	/**
	 * Called from onStart on each start so the owner can refresh the figures.
	 */
	public interface ModeChangeListener {
		void requestData();
	}
	private ModeChangeListener mLsn;
	
	private Tour currentTour;
	public boolean auto_speed;
	public XMapFragment mapFragment;
	
	private UIUtils.RunRouteInfoViewHolder mTimeHolder;
	private UIUtils.RunRouteInfoViewHolder mPowerHolder;
	private UIUtils.RunRouteInfoViewHolder mDistanceHolder;
	private UIUtils.RunRouteInfoViewHolder mSpeedHolder;
	private UIUtils.RunRouteInfoViewHolder mTotalHolder;
	
	/**
	 * The map fragment is created here with the given initialization listener and added as a child
	 * in onCreateView.
	 */
	public RunRouteXmapFragment(Tour tour, boolean auto_speed,
			IViewInitialized lsn, ModeChangeListener modeLsn) {
		currentTour = tour;
		this.auto_speed = auto_speed;
        this.mapFragment = new XMapFragment(lsn, false, true);
		fragmentName = "RunRouteXmapFragment";
		mLsn = modeLsn;
	}
	/**
	 * With this constructor mapFragment and mLsn stay null, so no map is added and onStart
	 * requests nothing.
	 */
	public RunRouteXmapFragment() {
		
	}
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.run_route_xmap_fragment,container, false);
		// initRouteInfo must run first: changeModeView uses the step-rate and step-count holders
		// it creates, and initRouteInfo itself needs mActivity from onAttach.
		initRouteInfo();
		changeModeView();
		if (this.mapFragment != null) {
	        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
	        transaction.add(R.id.run_route_map_fragment, this.mapFragment).commit();
			mapFragment.RunReport(currentTour);
		}
		return parentView;
	}
	@Override
	public void onStart() {
		super.onStart();
		if (mLsn != null) {
			mLsn.requestData();
		}
	}
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
		}
	}

	private void initRouteInfo() {
		mTimeHolder = UIUtils.generateRunRouteInfoViewHolder(mActivity);
		// Each tile starts with a zero placeholder until changeRouteInfo supplies data.
		mTimeHolder.setText("00:00:00", "时间");
		final LinearLayout timeView = (LinearLayout)parentView.findViewById(R.id.run_route_time_view);
		timeView.addView(mTimeHolder.view);
		
		LinearLayout powerView = (LinearLayout)parentView.findViewById(R.id.run_route_power_view);
		mPowerHolder = UIUtils.generateRunRouteInfoViewHolder(mActivity);
		mPowerHolder.setText("0 千卡", "热量");
		powerView.addView(mPowerHolder.view);
		
		LinearLayout distanceView = (LinearLayout)parentView.findViewById(R.id.run_route_distance_view);
		mDistanceHolder = UIUtils.generateRunRouteInfoViewHolder(mActivity);
		mDistanceHolder.setText("0 千米", "里程");
		distanceView.addView(mDistanceHolder.view);
		
		LinearLayout footView = (LinearLayout)parentView.findViewById(R.id.run_route_foot_view);
		mSpeedHolder = UIUtils.generateRunRouteInfoViewHolder(mActivity);
		mSpeedHolder.setText("0 步/分钟", "节奏");
		footView.addView(mSpeedHolder.view);
		
		LinearLayout countView = (LinearLayout)parentView.findViewById(R.id.run_route_count_view);
		mTotalHolder  = UIUtils.generateRunRouteInfoViewHolder(mActivity);
		mTotalHolder.setText("0 步", "步数");
		countView.addView(mTotalHolder.view);
	}
	
	public SpannableString createSpannableString(String fmt, Object data, InfoType infoType) {
		String orig = String.format(fmt, data);
		// index is the length of fmt from its first space to the end, which is the unit part that
		// formatting leaves unchanged, so orig.length() - index is where that space sits in orig.
		// For the distance format (%.2f, a space, a two-character unit) fmt is 7 long with the
		// space at 4, so index is 3. Given 1.234 the text is 7 long and the split falls at 4. fmt
		// must contain a space after its only placeholder.
		int index = fmt.length() - fmt.indexOf(" ");
		SpannableString ws = new SpannableString(orig);
		int bigFontRes = infoType == InfoType.DETAIL ? R.dimen.run_info_data_font : R.dimen.run_speed_font;
		int smallFontRes = infoType == InfoType.DETAIL ? R.dimen.run_info_name_font : R.dimen.run_manual_font;

		int bigFont = mActivity.getResources().getDimensionPixelSize(bigFontRes);
		int smallFont = mActivity.getResources().getDimensionPixelSize(smallFontRes);
		int highlightColor = mActivity.getResources().getColor(R.color.run_info_highlight_color);
		int normalColor = mActivity.getResources().getColor(R.color.run_info_normal_color);
		// Characters before the split get the large font and highlight colour; the space and unit
		// after it get the small font and normal colour.
		ws.setSpan(new AbsoluteSizeSpan(bigFont), 0, orig.length() - index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ws.setSpan(new ForegroundColorSpan(highlightColor), 0, orig.length() - index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ws.setSpan(new AbsoluteSizeSpan(smallFont), orig.length() - index, orig.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ws.setSpan(new ForegroundColorSpan(normalColor), orig.length() - index, orig.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ws;
	}
	
	public void changeRouteInfo(String time, float distance, double cost,
			float speed, int walkCount, double currentSpeed) {
		// An empty or null time leaves the time tile showing its last value.
		if (!TextUtils.isEmpty(time)) {
			mTimeHolder.setData(time);
		}
		SpannableString ws;
		// distance is divided by 1000 and shown with two decimals, so 2567 becomes 2.57.
		ws = createSpannableString("%.2f 千米", distance / 1000f, InfoType.DETAIL);
		mDistanceHolder.setData(ws);
		ws = createSpannableString("%.1f 千卡", cost, InfoType.DETAIL);
		mPowerHolder.setData(ws);
		
		// %d needs an integer, so the float step rate is rounded first; 151.6 shows as 152.
		ws = createSpannableString("%d 步/分钟", Math.round(speed), InfoType.DETAIL);
		mSpeedHolder.setData(ws);
		ws = createSpannableString("%d 步", walkCount, InfoType.DETAIL);
		mTotalHolder.setData(ws);
		createSpannableString("%.1f 千米/小时", currentSpeed, InfoType.SPEED);
	}
	
	public void changeModeView() {
		// Only the step-rate and step-count tiles depend on the mode; the others always show.
		mSpeedHolder.view.setVisibility(auto_speed ? View.VISIBLE : View.GONE);
		mTotalHolder.view.setVisibility(auto_speed ? View.VISIBLE : View.GONE);
	}
	@Override
	public void onValueChanged(float newValue) {
	}

}
