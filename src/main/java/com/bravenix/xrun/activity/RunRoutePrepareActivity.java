/*
 * Prepares a route run. After a half-second delay it takes the serialized tour from the "tour"
 * extra. When that extra is absent, it loads the tour by the "tour_id" extra instead. It then
 * records a start event and hands the tour string to RunRouteActivity. The tour field is shared
 * between the loading callback and startRunning, which only navigates when it is non-null.
 */
package com.bravenix.xrun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.map.ILoadTourCallback;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.model.Event;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class RunRoutePrepareActivity extends BaseActivity {
	private String tour;
	private TextView infoView;
	private String tourID;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.run_route_prepare_activity);
		// Guests are counted as soon as they arrive; logged-in users get no event here, only later
		// when the run starts.
		if(!UserInfo.getUser(this).isLogin()) {
			MobclickAgent.onEvent(getApplicationContext(), Event.EVENT_GUEST_PREPARE);
		}
		tour = getIntent().getStringExtra("tour");
		infoView = (TextView)findViewById(R.id.run_prepare_info);
		Handler handler = new Handler();
		Runnable task = new Runnable() {
			public void run() {
				prepare();
			}
		};
		// The Handler is created on the main thread in onCreate, so prepare runs on that thread
		// 500 ms later, after the layout has been set.
		handler.postDelayed(task, 500);
	}
	private void prepare() {
		
		if(tour == null) {
			OtzLog.i("route prepare", "tour not exist");
			tourID = getIntent().getStringExtra("tour_id");
			final boolean isRecommend = getIntent().getBooleanExtra("recommend", false);
			Utils.loadTour(tourID, new ILoadTourCallback()
			{

				@Override
				public void onLoadSucess(JSONObject result) {
					try {
						String tourString = result.getString("tour");
						Tour tourObj = Tour.fromString(tourString);
						// For a recommended tour the id is cleared, so the string handed on
						// carries no tour id. A null tourObj makes the toString call below throw,
						// which lands in the catch and shows the load-failure toast.
						if(tourObj != null && isRecommend) {
							tourObj.setTourID(null);
						}
						tour = tourObj.toString();
						startRunning();
					} catch (Exception e) {
						Utils.toastMsg(R.string.load_tour_fail, getApplicationContext());
						e.printStackTrace();
						
					}
					
				}

				@Override
				public void onLoadFailed(int code) {
					Utils.toastMsg(R.string.load_tour_fail, getApplicationContext());
					
				}
				
			}, "tourdetail");
		} else {
			startRunning();
		}
	}

	private void startRunning() {
		if(tour != null) {
			String event;
			if(UserInfo.getUser(this).isLogin()) {
				event = Event.EVENT_LOGIN_START;
			} else {
				event = Event.EVENT_GUEST_START;
			}
			// Analytics failures are swallowed so they cannot stop the navigation below.
			try {
				MobclickAgent.onEvent(getApplicationContext(), event);
				ServerConfig config = ServerConfig.getInstance();
				AppClickAgent clickAgent = AppClickAgent.getInstance(this,
					config, user.getDeviceId());
				clickAgent.onClickEvent(event);
			} catch (Exception e) {
				// analytics errors are ignored
			}
			Intent i = new Intent(getApplicationContext(), RunRouteActivity.class);
			i.putExtra("tour", tour);
			startActivity(i);
			// finish removes this screen, so going back from the run does not return here.
			finish();
		} else {
			Toast.makeText(this, this.getString(R.string.server_error), 1);
		}
	}
	
	
}
