/*
 * Runs the launch screen: on the first run it stores a generated device id, then reports startup
 * stats and shows a splash image. After a two-second delay, a user with valid info goes to the
 * main screen, and anyone else gets a three-page image pager with trial and login buttons. The
 * lifecycle callbacks share the fields firstTime, pagerInited and fromLogout. onResume picks the
 * path each time the screen returns, and onPause cancels the delayed step that onResume posted.
 */
package com.bravenix.xrun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.http.Utils;
import com.bravenix.applib.stats.AppBasicAgent;
import com.bravenix.applib.utils.DensityUtil;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.adapter.ViewPageAdapter;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements ViewPageAdapter.IViewCreator,
		View.OnClickListener {

	/**
	 * Read from the "logout" extra on every onResume; when true, the pager replaces the splash
	 * image at once.
	 */
	private boolean fromLogout = false;

	/**
	 * Set once initViewPage has built the pager. It stops a second build, and in onResume it shows
	 * that the user has reached the pager.
	 */
	private boolean pagerInited = false;

	/**
	 * True only when onCreate found no stored device id; startStat clears it, so the stats screen
	 * opens at most once per instance.
	 */
	private boolean firstTime = false;

	/**
	 * Holds the delayed entry step posted by onResume; onPause removes it, so it never fires while
	 * the screen is paused.
	 */
	private final Handler splashHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An empty device id marks a first run. The new id is stored before the startup report, so
		// the report carries it.
		if (android.text.TextUtils.isEmpty(user.getDeviceId())) {
			// no device id is set, run for first time
			firstTime = true;
			String did = Utils.getDeviceID(getApplicationContext());
			user.setDeviceId(did);
		}

		// A failure to send the report is only printed, so startup goes on.
		try {
			// send startup info
			AppBasicAgent.getInstance(getApplicationContext(),
					ServerConfig.getInstance(),
					AnalyticsConfig.getChannel(getApplicationContext()),
					user.getDeviceId()).send();
		} catch (Exception e) {
			e.printStackTrace();
		}
		//get PhoneNumber
		TelephonyManager mTM = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// The number can come back null or empty; only a non-empty value replaces the stored one.
		String phoneNum = mTM.getLine1Number();
		if (!android.text.TextUtils.isEmpty(phoneNum)) {
			user.setPhoneNumber(phoneNum);
		}

		MobclickAgent.openActivityDurationTrack(false);

		setContentView(R.layout.enter_activity);
		this.findViewById(R.id.tryout).setOnClickListener(this);
		this.findViewById(R.id.go).setOnClickListener(this);
	}

	private void showPage() {
		findViewById(R.id.imageView1).setVisibility(View.GONE);
		findViewById(R.id.layout2).setVisibility(View.VISIBLE);
		findViewById(R.id.splash_bottom).setVisibility(View.VISIBLE);

		initViewPage();
	}

	@Override
	public void onResume() {
		super.onResume();

		Intent intent = this.getIntent();
		fromLogout = intent.getBooleanExtra("logout", false);

		// After logout the pager shows at once, with no delay and no auto-entry. A login started
		// from the pager has entered the main screen: this finishes, so Back from there leaves the app.
		if (pagerInited && user.isValidUserInfo()) {
			finish();
		} else if (fromLogout) {
			showPage();
		} else {
			// After 2000 ms: a user with valid info enters without trial, after the run summary is
			// fetched. Otherwise the pager shows, with the stats screen opened over it on a first
			// run.
			splashHandler.postDelayed(new Runnable() {
				public void run() {
					if (!user.isValidUserInfo()) {
						if (firstTime) {
							// for first time run, must ask user stats
							startStat();
						}
						showPage();
					} else {
						enter(false);
					}
				}
			}, 2 * 1000);

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume posts the delayed entry again when the activity comes back.
		splashHandler.removeCallbacksAndMessages(null);
	}

	private void startStat() {
		// Cleared before launching, so a later delayed run in this instance does not open the
		// stats screen again.
		firstTime = false;

		Intent i = new Intent();
		i.setClass(this, UserStatsActivity.class);
		startActivity(i);
	}

	private void initViewPage() {
		if (pagerInited)
			return;

		// Snaps the screen width to one of three image sizes: 320 gives 480, 600 gives 720 and
		// 1440 gives 1080.
		int width = UIUtils.getScreenWidth(this);
		if (width <= 480)
			width = 480;
		else
			if (width <= 720)
				width = 720;
			else
				width = 1080;
		items = new ArrayList<Item>();
		Item item = new Item();
		item.setUrl(String.format("http://images.example/html/start_pic01_%d.png",
				width));
		items.add(item);
		Item item1 = new Item();
		item1.setUrl(String.format("http://images.example/html/start_pic02_%d.png",
				width));
		items.add(item1);
		Item item2 = new Item();
		item2.setUrl(String.format("http://images.example/html/start_pic03_%d.png",
				width));
		items.add(item2);

		stepView = (ViewPager) findViewById(R.id.splash_ad);
		ViewGroup stepViewGroup = (ViewGroup) findViewById(R.id.splash_iv_image);
		// Adapter errors are printed only; the page dots are still set up and pagerInited is still
		// set.
		try {
			ViewPageAdapter adapter = new ViewPageAdapter(items.size(), this);
			stepView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		UIUtils.initGalleryPoints(this, stepViewGroup, items.size(), stepView,
				false);

		pagerInited = true;
	}

	/**
	 * Finishing here means Back from the main screen does not return to the splash.
	 */
	private void start(boolean isTrial) {
		UIUtils.startMainActivity(this, null, isTrial);
		finish();
	}
	
	private void enter(boolean isTrial) {
		if (isTrial) {
			start(isTrial);
		} else {
			// Every reply path ends in start(false): a fault goes straight on, and a JSON reply
			// first copies the summary.
			XrunConnector conn = new XrunConnector(this, ServerConfig.getInstance());
			
			conn.doGet("/user/run_summary", new JSONObject(), new ResponseCallback() {

			@Override
			public void faultHandler(int reason) {
				start(false);
				return;
			}

			@Override
			public void resultHandler(String content) {
				
			}

			@Override
			public void resultJsonHandler(JSONObject result) {
				try {
					// Only status "ok" copies data. Each value under "result" is turned into a
					// string, so a number 12.5 is stored as "12.5". A missing key throws
					// JSONException, which is printed, and start still runs.
					String status = result.getString("status");
					if (status.equals("ok")) {
						JSONObject info = result.getJSONObject("result");
						Iterator<?> iter = info.keys();
						while (iter.hasNext()) {
							String key = (String) iter.next();
							String value = String.valueOf(info.get(key));
							
							user.getRunSummary().updateSummary(key, value);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				   
                start(false);
			}

			}, "json");
		}
	}

	private ViewPager stepView;
	private ArrayList<Item> items;

	private static class Item {
		private String url;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	@Override
	public View getView(int position, View convertView) {
		// A new view gets its holder stored as its tag; a recycled view already has one.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder(this);
			convertView = holder.imageView;
			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
		}

		// The modulo wraps the position onto the three items, so position 4 shows item 1.
		int p = position % items.size();
		AsyncImageDownloader.async(this, items.get(p).getUrl(),
				(ImageView) convertView, true, -1);

		return convertView;
	}

	private static class ViewHolder {
		public ImageView imageView;

		public ViewHolder(Context context) {
			// The image gets the full screen width and the screen height minus 121 dp in pixels.
			// FIT_XY stretches the picture to that box whatever its aspect ratio.
			int width = UIUtils.getScreenWidth(context);
			int height = UIUtils.getScreenHeight(context)
					- DensityUtil.dip2px(context, 121);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					width, height);
			imageView = new ImageView(context);
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	@Override
	public void onClick(View view) {
		// Trial goes to the main screen at once, with no summary fetch.
		switch (view.getId()) {
		case R.id.tryout:
			enter(true);
			break;
		case R.id.go:
			// Opening login does not finish this activity, so Back from login returns here.
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			break;
		}
	}
}
