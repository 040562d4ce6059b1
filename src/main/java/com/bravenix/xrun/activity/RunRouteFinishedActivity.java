/*
 * Shows the outcome of a finished route run: the Tour is rebuilt from the "tour" extra, drawn on
 * the map, summed up as total and remaining distance, and its work units listed newest first.
 * commitTour runs on creation and again when a new intent has the action "run_route"; for a
 * logged-in user it saves the tour through Tour.updateTour with this activity as callback, and a
 * successful save merges the server's run_summary into the user's stored summary. When a positive
 * "count" extra is passed, two files are zipped and uploaded on a background thread. A full-screen
 * popup offers sharing, and the OK button leads to the mall or the main screen depending on the
 * user's first-save flag.
 */
package com.bravenix.xrun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravenix.applib.http.FileUpload;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.adapter.ListAdapter;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.listener.AutoScrollLoader;
import com.bravenix.xrun.listener.FingerTracker;
import com.bravenix.xrun.listener.ScrollHandler;
import com.bravenix.xrun.map.IUpdateTourCallback;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.map.WorkUnit;
import com.bravenix.xrun.map.XMapView;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.ShareRoute;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RunRouteFinishedActivity extends BaseSLActivity implements
		ActionBarController.OnBackClickListener, View.OnClickListener,
		ListAdapter.IViewCreator, IUpdateTourCallback {
	private XMapView mapView;
	private TextView tvDescription;
	private ListView listView;
	private Tour mTour;
	private View leftLabel;
	private Button rightBtn;
	private View leftBtn;
	private String action;
	private String thumb;
	private View shareView;
	private PopupWindow sharePopWindow;
	private String streetStats;
	/**
	 * Taken from the "count" extra; it decides whether the upload runs and becomes part of the zip
	 * file name.
	 */
	private int count;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.run_route_finished_activity);

		String tour = getIntent().getStringExtra("tour");
		streetStats = getIntent().getStringExtra("streetstats");
		mTour = Tour.fromString(tour);
		String title = getString(R.string.run_route_finish_title);
		ActionBarController bar = new ActionBarController(
				getApplicationContext(), getSupportActionBar(),
				ActionBarController.BarConfig.generate(title, null));
		bar.setBackListener(this);
		initial();
		pulldata();
		// The extra defaults to -1, so the upload runs only when a positive count was passed.
		// The zip and upload run on a thread of their own, off the main thread.
		count = getIntent().getIntExtra("count", -1);
		if (count > 0) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					updateAutoInfo();
				}

			}).start();
		}
		// Passing false keeps the tour's existing id for this save.
		commitTour(false);
	}

	private void updateAutoInfo() {
		// The name joins the SD path, tour id, a timestamp in yyyy-MM-dd-HH-mm-ss form, the count
		// and "save.zip"; for tour id 42 and count 3 it reads "<sdpath>42_<timestamp>_3_save.zip".
		String out = Utils.getSDPath(this) + mTour.getTourID()+"_" + Utils.timestampToStr(System.currentTimeMillis(), "yyyy-MM-dd-HH-mm-ss") + "_" + count + "_" + "save.zip";
		// Packs v.vid and v.txt from the same SD directory into that zip.
		Utils.zipFile(this, out,
				Utils.getSDPath(this) + "v.vid",
				Utils.getSDPath(this) + "v.txt");

		FileUpload fu = new FileUpload("http://tour-server.example/tour/upload",
				out);
		fu.execute("");
	}

	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		OtzLog.i("route finish", "new intent");
		action = intent.getStringExtra("action");
		// Only the "run_route" action saves again, and it saves as a new route.
		if (action != null && action.equals("run_route")) {
			commitTour(true);
		}

	}

	/**
	 * Logged in, the share button replaces the label, the right button reads "finish" and the tour
	 * is saved; logged out, the label shows, the button invites login and nothing is saved.
	 */
	private void commitTour(boolean newRoute) {
		UserInfo u = UserInfo.getUser(this);
		if (u.isLogin()) {
			leftBtn.setVisibility(View.VISIBLE);
			leftLabel.setVisibility(View.GONE);
			rightBtn.setText(R.string.finish);
			// update route
			if (newRoute)
				mTour.setTourID(null);
			updateTour();
		} else {
			leftBtn.setVisibility(View.GONE);
			leftLabel.setVisibility(View.VISIBLE);
			rightBtn.setText(R.string.login_now);
		}
	}

	private void updateTour() {
		// This activity is the callback, so the result arrives in onUpdateSuccess or onUpdateFail.
		mTour.updateTour(getApplicationContext(), null, false, streetStats,
				this);
	}

	private void initial() {
		mapView = (XMapView) findViewById(R.id.run_route_finish_detail_route);

		tvDescription = (TextView) findViewById(R.id.run_route_finish_description);
		listView = (ListView) findViewById(R.id.run_route_finish_workunit_list);
		leftBtn = findViewById(R.id.run_route_finish_share);
		leftBtn.setOnClickListener(this);
		leftLabel = findViewById(R.id.run_route_finish_label);

		rightBtn = (Button) findViewById(R.id.run_route_finish_ok);
		rightBtn.setOnClickListener(this);

	}

	private void pulldata() {
		mapView.RunReport(mTour);

		float total = mTour.getDistance();
		float less = mTour.getLessDistance();
		// Distances are divided by 1000 and shown as km to two places; a total of 5230 and 1870
		// left gives "全程5.23km, 剩余1.87km".
		String s = String.format(
				"全程%.2fkm, 剩余%.2fkm", total
						/ (float) 1000, less / (float) 1000);
		tvDescription.setText(s);

		ScrollHandler sh = new ScrollHandler();
		AutoScrollLoader scroll = new AutoScrollLoader(sh, null, null);
		// The tracker is built from the scroll loader, and setFingerTrack then links the loader
		// back to it, so each can reach the other.
		FingerTracker ft = new FingerTracker(scroll, sh);
		scroll.setFingerTrack(ft);
		listView.setOnScrollListener(scroll);
		listView.setOnTouchListener(ft);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UserInfo u = UserInfo.getUser(getApplicationContext());
				// The route detail opens only for a logged-in user.
				if (u.isLogin()) {
					UIUtils.startRouteDetailActivity(
							getApplicationContext(), mTour.getTourID());
				}
			}
		});
		try {
			ListAdapter adapter = new ListAdapter(scroll, sh, 0, this);
			// One row per work unit; getView maps each row position onto the list in reverse.
			adapter.setSize(mTour.getWorkUnits().size());
			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.run_route_finish_share:
			// The share view and popup are built once, on the first tap, and reused afterwards.
			if (shareView == null) {
				UIUtils.ShareViewHolder holder = UIUtils.generateShareView(getApplicationContext());
				shareView = holder.view;
				holder.totalView.setOnClickListener(this);
				holder.wechat.setOnClickListener(this);
				holder.wechatmoments.setOnClickListener(this);
				holder.weibo.setOnClickListener(this);
				holder.qq.setOnClickListener(this);
				holder.back.setOnClickListener(this);
				holder.cancel.setOnClickListener(this);
				holder.hideBack();
			}
			if (sharePopWindow == null) {
				sharePopWindow = new PopupWindow(shareView,
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT);
				sharePopWindow.setFocusable(true);
				sharePopWindow.setOutsideTouchable(true);
				sharePopWindow
						.setBackgroundDrawable(getResources().getDrawable(
								R.color.transparent));
				sharePopWindow.update();
			}
			// A tap while the popup is already showing does not open it again.
			if (sharePopWindow.isShowing() == false)
				sharePopWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.run_route_finish_ok:
			if (UIUtils.loginVerify(this, "run_route")) {
				if (UserInfo.getUser(this).isFirstSaveRoute() == false) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							MallActivity.class);
					intent.putExtra("type", "saved");
					startActivity(intent);
					UserInfo.getUser(getApplicationContext()).setFirstSaveRoute(true);
				} else {
					UIUtils.startMainActivity(this, "refresh", false);
				}
				finish();
			}
			break;
		case R.id.share_total_window:
		case R.id.share_pop_view_cancel:
			sharePopWindow.dismiss();
			return;
		case R.id.share_popview_wechat:
			// Every share target is given the tour name, tour id and the index of the last work
			// unit.
			ShareRoute.share(this, "Wechat", mTour.getName(),
					mTour.getTourID(), mTour.getWorkUnits().size() - 1);
			break;
		case R.id.share_popview_wechat_moments:
			ShareRoute.share(this, "WechatMoments", mTour.getName(),
					mTour.getTourID(), mTour.getWorkUnits().size() - 1);
			break;
		case R.id.share_popview_weibo:
			ShareRoute.share(this, "weibo", mTour.getName(), mTour.getTourID(),
					mTour.getWorkUnits().size() - 1);
			break;
		case R.id.share_popview_qq:
			ShareRoute.share(this, "qq", mTour.getName(), mTour.getTourID(),
					mTour.getWorkUnits().size() - 1);
			break;
		default:
			break;
		}
	}

	@Override
	public View getView(int pos, View convertView, boolean isLoaded) {

		UIUtils.WorkUnitViewHolder holder;

		if (convertView == null) {
			holder = UIUtils.generateWorkUnitView(getApplicationContext());
			convertView = holder.view;
		} else {
			holder = (UIUtils.WorkUnitViewHolder) convertView.getTag();
		}
		// Rows run in reverse, so with 5 units row 0 shows index 4, the newest.
		WorkUnit w = (WorkUnit) mTour.getWorkUnits().get(
				mTour.getWorkUnits().size() - pos - 1);
		// Seconds per km from a speed in m/s: 2.5 gives 400, shown below as 6'40"; a speed of 0
		// gives Infinity, which the int cast turns into Integer.MAX_VALUE.
		int speed = (int) (1000.0 / w.getSpeed());
		// A duration of 3725 seconds splits into 1h2'5".
		int hour = w.getDuration() / 3600;
		int minute = w.getDuration() % 3600 / 60;
		int second = w.getDuration() % 60;
		holder.distance.setText(String.format("%.2f",
				w.getDistance() / (float) 1000));
		holder.time.setText(String.format("%dh%d'%d\"", hour, minute, second));
		holder.startTime.setText(Utils.timestampToStr(w.getStartTime()));
		holder.endTime.setText(Utils.timestampToStr(w.getEndTime()));
		// The same speed in km/h: 2.5 m/s times 3.6 shows "9.00".
		holder.speed.setText(String.format("%.2f",
				w.getSpeed() * 3600.0 / 1000.0));
		minute = speed / 60;
		second = speed % 60;
		holder.speed2.setText(String.format("%d\'%d\"", minute, second));
		holder.cost.setText(String.format("%.2f", w.getCost()));
		return convertView;

	}

	/**
	 * reload, scrolling and scrollend do nothing here; rows change only through getView.
	 */
	@Override
	public void reload() {

	}

	@Override
	public void scrolling() {

	}

	@Override
	public void scrollend() {
	}

	@Override
	public void onUpdateSuccess(JSONObject obj) {
		refreshRunSummary(obj);
		Utils.toastMsg(R.string.save_success, getApplicationContext());
	}

	@Override
	public void onUpdateFail(JSONObject obj) {
		Utils.toastMsg(R.string.save_fail, getApplicationContext());
	}

	private void refreshRunSummary(JSONObject json) {
		UserInfo user = UserInfo.getUser(getApplicationContext());
		try {
			// Only a status of "ok" merges the summary; each key's value is turned into a string
			// and passed to updateSummary one key at a time.
			if (json.getString("status").equals("ok")) {
				JSONObject result = json.getJSONObject("run_summary");
				@SuppressWarnings("unchecked")
				Iterator<String> iter = result.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = String.valueOf(result.get(key));
					user.getRunSummary().updateSummary(key, value);
				}
			}
		} catch (JSONException e) {
			// A missing or mistyped field stops the merge at that point and shows a toast, while
			// keys already merged stay updated.
			Utils.toastMsg(R.string.run_info_fail, getApplicationContext());
			OtzLog.e(e.toString());
		}
	}

}
