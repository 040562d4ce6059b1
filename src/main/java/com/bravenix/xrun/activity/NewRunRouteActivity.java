/*
 * Runs one route as a street-view or map run, with speed set by a slider or estimated from the
 * camera. onCreate builds the views, optionally shows a notice before starting the camera, then
 * defers loading the tour. The tour is then prepared and the street source is chosen by whether
 * the start point is in China. The street and map fragments are built, and each view-created
 * callback applies the current speed, which starts the run once the route is READY. currentSpeed
 * (km/h), auto_speed, videoSpeed and the route values from to() are shared by the panel, map
 * fragment and finish paths. Every path out ends in finish(), which also exits the whole process.
 */
package com.bravenix.xrun.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.component.Slider;
import com.bravenix.xrun.fragment.RunRouteXmapFragment;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.map.AMapServicesUtil;
import com.bravenix.xrun.map.ILoadTourCallback;
import com.bravenix.xrun.map.IUpdateTourCallback;
import com.bravenix.xrun.map.IViewInitialized;
import com.bravenix.xrun.map.InChina;
import com.bravenix.xrun.map.MixRunRoute;
import com.bravenix.xrun.map.OStreetFragment;
import com.bravenix.xrun.map.OStreetFragment3d;
import com.bravenix.xrun.map.RunRouteInternal;
import com.bravenix.xrun.map.RunRouteListener;
import com.bravenix.xrun.map.SVLoader;
import com.bravenix.xrun.map.StreetCore;
import com.bravenix.xrun.map.StreetViewLoadedListener;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.map.XStreetViewLoader;
import com.bravenix.xrun.model.Event;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.sensor.VideoCounter;
import com.bravenix.xrun.street.SDLMain;
import com.bravenix.xrun.street.StreetBufferMain;
import com.bravenix.xrun.street.StreetImageBuffer;
import com.bravenix.xrun.street.StreetLoadMain;
import com.bravenix.xrun.street.StreetPrepare;
import com.bravenix.xrun.street.StreetView;
import com.bravenix.xrun.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRunRouteActivity extends BaseFActivity implements
		RunRouteListener, StreetCore.IQuitListener, MixRunRoute.IUserClick, IViewInitialized,
		StreetViewLoadedListener, View.OnClickListener, RunRouteXmapFragment.ModeChangeListener,
		VideoCounter.CameraInitListener, Slider.OnValueChangedListener {

	/**
	 * Only READY (initial) and RUNNING (set in startRunning) are assigned here; back() asks for
	 * confirmation while the status is one of those two.
	 */
	public enum Status {
		READY, RUNNING, PAUSE, STOPPED
	}

	private ImageView switchView;
	private View bottomView;
	private LinearLayout autoSwitchView; // manual-view
	private TextView speedView;

	private ImageView backView; // streetview back
	private TextView infoView; // streetview info
	private ImageView autoIcon; // auto-mode icon

	private FrameLayout cameraLayout; // camera view
	private ImageView popImgView;
	private View mPopBackView;

	private Slider mSlider; // speed slider

	private View loadingView; // loading

	private RelativeLayout panel;
	private ImageView modeImage; // manual-mode switch image
	/**
	 * Kept in km/h and converted to m/s (×1000/3600) whenever it is passed to runRoute, so 5 km/h
	 * becomes about 1.389 m/s.
	 */
	private double currentSpeed = 5;
	private Status status = Status.READY;
	private Tour currentTour;
	private MixRunRoute runRoute;
	private String streetViewFileName;
	private Fragment streetFragment;
	/**
	 * Static so other classes can post to it: what 0 writes a StreetLoadMain.TextItem value into
	 * its TextView, and what 1 fades out the loading view.
	 */
	public static Handler s_Handler;
	
	private boolean auto_speed = false; // not auto at default
	/**
	 * Holds the slider speed while auto mode is on, so initManualMode and modeChange can restore
	 * it when switching back.
	 */
	private double lastManualSpeed = currentSpeed;
	
	private VideoCounter vc;
	public Handler mHandler;
	/**
	 * Sum of the COUNT values from camera messages; sent as the "count" extra to the finished and
	 * mall screens.
	 */
	private int videoCount = 0;
	/**
	 * Last non-negative speed reported by VideoCounter; converted by calculateRunSpeed and also
	 * decides whether the camera preview slides in or out.
	 */
	private float videoSpeed = 0f; // foot speed
	
	private RunRouteXmapFragment mapFragment;
	/**
	 * Gets one dt entry per camera message; nothing in this class reads it.
	 */
	private ArrayList<Long> dt_arrays = new ArrayList<Long>();

	private UserInfo user;
	private String tourId;
	/**
	 * From the "runningMode" extra: mode 1 ends with the do_offline_success toast, modes 0 and 2
	 * open RunRouteFinishedActivity.
	 */
	private int runningMode = 0;

	private boolean picGenerated = false;

	private boolean showStreet = true;
	
	private AlertDialog noticeDialog = null;
	/**
	 * Set by the back dialog's neutral button so finish() uploads the tour through updateTour
	 * before the process exits.
	 */
	private boolean otherSave = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with StreetCore.uninit in onDestroy.
		StreetCore.init(this);
		setContentView(R.layout.new_run_route_activity);

		user = UserInfo.getUser(this);
		if (!UserInfo.getUser(this).isLogin()) {
			MobclickAgent.onEvent(getApplicationContext(),
					Event.EVENT_GUEST_PREPARE);
		}

		loadingView = findViewById(R.id.run_route_loading);
		loadingView.setVisibility(View.VISIBLE);

		bottomView = findViewById(R.id.run_route_bottom);

		
		switchView = (ImageView) findViewById(R.id.run_route_switch_fragment);
		autoSwitchView = (LinearLayout) findViewById(R.id.run_route_manual_view);
		backView = (ImageView) findViewById(R.id.run_route_back);
		infoView = (TextView) findViewById(R.id.run_prepare_info);

		cameraLayout = (FrameLayout) findViewById(R.id.run_route_camera_view);
		autoIcon = (ImageView) findViewById(R.id.run_route_auto_icon);
		popImgView = (ImageView) findViewById(R.id.run_route_popimage);
		mPopBackView = findViewById(R.id.run_route_popview);
		// 0x99 is 153 of 255, so the popup background is drawn at about 60% opacity.
		mPopBackView.getBackground().setAlpha(0x99);

		speedView = (TextView) findViewById(R.id.run_route_running_speed);
		modeImage = (ImageView) findViewById(R.id.run_route_manual_mode);
		mSlider = (Slider) findViewById(R.id.run_route_slider);

		panel = (RelativeLayout) findViewById(R.id.run_route_console);

		// With the notice on, the camera starts only when the dialog is dismissed (see its
		// OnDismissListener), not here.
		if (user.isShowNotice())
			showCameraPermissonNotice();
		else
			initCamera();

		// The tour load runs on this thread's looper 100 ms later, after onCreate has returned.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadTourInfo();
			}
		}, 100);
		infoView.setText(R.string.run_route_progress);

		s_Handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					StreetLoadMain.TextItem ti = (StreetLoadMain.TextItem) msg.obj;
					if (ti.tv != null) {
						OtzLog.i("point update", String.format("%s:%s", ti.tv.toString(),
								ti.lng.toString()));
						ti.tv.setText(ti.lng.toString());
					}
					break;
				case 1:
					OtzLog.i("RunRoute", "sv Loaded");
					// Fades the loading overlay from opaque to clear over 1000 ms, then makes its
					// background transparent and removes it from the layout.
					AlphaAnimation animation = new AlphaAnimation(1f, 0f);
					animation.setDuration(1000);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							loadingView.setBackgroundResource(R.color.transparent);
							loadingView.setVisibility(View.GONE);
						}
					});
					
					loadingView.setAnimation(animation);
					animation.startNow();
					break;
				}
			}
		};
		

		OtzLog.d("RunRoute","onCreate");
	}
	
	/**
	 * Auto-hide countdown in seconds: showPanel resets cursor to 5 and sends message 0, and each
	 * message decrements it and reposts after 1000 ms. Trace: 4, 3, 2, 1 at one-second steps, then
	 * 0 calls hidePanel about 4 s after the last touch.
	 */
	private final int DELAY=5;
	private int cursor=DELAY;
	private void showPanel(View view) {
		OtzLog.i("showPanel");
		cursor=DELAY;
		popHideHandler.sendEmptyMessage(0);
		
		panel.setBackgroundResource(R.color.run_panel_bg);
		autoSwitchView.setAlpha(1.0f);
		mSlider.setAlpha(1.0f);
		switchView.setAlpha(1.0f);
	}
	
	/**
	 * Cancels the countdown and dims the controls (alpha 0.4 or 0.5) without hiding them, so they
	 * stay clickable and can call showPanel again.
	 */
	private void hidePanel() {
		OtzLog.i("hidePanel");
		popHideHandler.removeMessages(0);
		panel.setBackgroundResource(R.color.transparent);
		autoSwitchView.setAlpha(0.4f);
		mSlider.setAlpha(0.5f);
		switchView.setAlpha(0.4f);
	}
	
	private Handler popHideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			OtzLog.i(msg.what+" cursor "+cursor);
			switch(msg.what) {
			case 0:
				cursor--;
				if (cursor > 0) {
					popHideHandler.sendEmptyMessageDelayed(0, 1000);
				}else {
					hidePanel();
				}
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * 得到跑步路线
	 */
	private void loadTourInfo() {
		OtzLog.d("start load tour info");
		// A full tour JSON string in the "tour" extra takes priority; only when it is empty is the
		// tour fetched by "tour_id".
		String tour = getIntent().getStringExtra("tour");
		if (TextUtils.isEmpty(tour)) {
			tourId = getIntent().getStringExtra("tour_id");
			final boolean isRecommend = getIntent().getBooleanExtra(
					"recommend", false);
			Utils.loadTour(tourId, new ILoadTourCallback() {

				@Override
				public void onLoadSucess(JSONObject result) {
					try {
						String str = result.getString("tour");
						currentTour = Tour.fromString(str);
						if (isRecommend) {
							// For a recommended tour the loaded ID is cleared, so the run is not
							// tied to that tour's ID when it is later converted with toString.
							currentTour.setTourID(null);
						}
						prepare();
					} catch (Exception e) {
						quitForError();
						e.printStackTrace();
					}
				}

				@Override
				public void onLoadFailed(int code) {
					OtzLog.d("error code " + code);
					quitForError();
				}

			}, "tourdetail");
		} else {
			currentTour = Tour.fromString(tour);
			prepare();
		}
	}

	/**
	 * 加载路线失败时提示并退出
	 */
	private void quitForError() {
		Utils.toastMsg(R.string.load_tour_fail, this);
		// This is the overridden finish(), so a failed load also ends with System.exit(0).
		finish();
	}

	/**
	 * 准备跑步
	 */
	private void prepare() {
		OtzLog.d("RunRoute","load ok");
		OtzLog.d("start prepare");

		String event;
		if (UserInfo.getUser(this).isLogin()) {
			event = Event.EVENT_LOGIN_START;
		} else {
			event = Event.EVENT_GUEST_START;
		}

		try {
			MobclickAgent.onEvent(getApplicationContext(), event);
			AppClickAgent
					.getInstance(this, ServerConfig.getInstance(),
							user.getDeviceId()).onClickEvent(event);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Must be read before the in-China callback, because initialize passes it to MixRunRoute
		// and the street fragment.
		runningMode = getIntent().getIntExtra("runningMode", 0);

		infoView.setText(R.string.run_street_progress);
		
		// The check is asynchronous; initialize runs only in its callback, with true choosing the
		// TENCENT street source and false GOOGLE.
		Utils.isInChina(getApplicationContext(), AMapServicesUtil.convertToLatLng(currentTour.getStartPoint()), new InChina.IResult() {

			@Override
			public void inChina(boolean isinChina) {
				initialize(isinChina);
			}});
	}

	/**
	 * init camera and manual mode
	 */
	private void initCamera() {
		// Message 2 carries COUNT, speed and dt in its Bundle; the count and dt are always
		// recorded, but a negative speed is ignored so the last reading stays in effect.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					Bundle data = msg.getData();
					int count = data.getInt("COUNT");
					float speed = data.getFloat("speed");
					long dt = data.getLong("dt");
					
					OtzLog.d("video count " + count + " speed " + speed);
					dt_arrays.add(dt);
					videoCount += count;
					
					if (speed >= 0) {
						videoSpeed = speed;
						
						changeBottomView();
					}
					break;
				}
			}
		};

		vc = new VideoCounter(this, mHandler, cameraLayout, this);
		// auto_speed defaults to false, so the first call normally sets up manual mode; recording
		// with true happens only if auto mode was already chosen.
		if (auto_speed) {
			vc.startRecording(true);
			changeBottomSize(false);
		} else {
			initManualMode();
		}
	}
	
	private void initManualMode() {
		currentSpeed = lastManualSpeed;

		mSlider.setVisibility(View.VISIBLE);

		// The last four characters are "km/h" and are drawn smaller; for 5.0 the text is "5.0
		// km/h" (8 chars) and the span covers indexes 4 to 8.
		String speedStr = String.format("%.1f km/h", currentSpeed);
		int smallSize = getResources().getDimensionPixelSize(R.dimen.textsize_xsmall);
		Spannable WordtoSpan = new SpannableString(speedStr);
		WordtoSpan.setSpan(new AbsoluteSizeSpan(smallSize), speedStr.length()-4, speedStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		speedView.setText(WordtoSpan);
		mSlider.setValue((float) currentSpeed);
	}
	
	private void initialize(boolean inchina) {
		runRoute = new MixRunRoute(this, this, currentTour, popImgView, mPopBackView, runningMode);
		runRoute.setWeight(Utils.getWeight(getApplicationContext()));
		runRoute.setUserClick(this);

		// API 12 and up use the 3D street fragment plus StreetBufferMain. Tencent uses a 4096×2048
		// panorama, Google 3328×1664; both are 2:1 and share 4096×1024 textures.
		if (Build.VERSION.SDK_INT >= 12) {
			is3dStreet = true;

			if (inchina) {
				SDLMain.totalHeight = 2048;
				SDLMain.totalWidth = 4096;
				SDLMain.textureHeight = 1024;
				SDLMain.textureWidth = 4096;

				streetFragment = new OStreetFragment3d(this, runningMode,
						OStreetFragment.SVMode.TENCENT);
				((OStreetFragment3d) streetFragment).setTour(currentTour); 
				StreetBufferMain.init(getApplicationContext(), StreetImageBuffer.Type.TENCENT);
			} else { // google
				SDLMain.totalHeight = 1664;
				SDLMain.totalWidth = 3328;
				SDLMain.textureHeight = 1024;
				SDLMain.textureWidth = 4096;

				streetFragment = new OStreetFragment3d(this, runningMode,
						OStreetFragment.SVMode.GOOGLE);
				((OStreetFragment3d) streetFragment).setTour(currentTour); 
				StreetBufferMain.init(getApplicationContext(), StreetImageBuffer.Type.GOOGLE);
			}

			// Started once the buffer type is set; finish() stops it when is3dStreet is true.
			StreetBufferMain.start();
		} else {
			streetFragment = new OStreetFragment(this, this, runningMode,
					inchina ? OStreetFragment.SVMode.TENCENT : OStreetFragment.SVMode.GOOGLE);
			((OStreetFragment) streetFragment).setTour(currentTour); 
		}
		OtzLog.d("RunRoute","initial ok");
		
		// Created now but added to the container only when the user switches to the map.
		mapFragment = new RunRouteXmapFragment(currentTour,
				auto_speed, this, this);
		
		// showStreet starts true, so this first call adds the street fragment and shows the
		// console panel.
		changeFragment();
		
		if (is3dStreet) {
			// Only the 3D path needs StreetPrepare; the older fragment reports through the
			// SVLoader and XStreetViewLoader callbacks instead.
			new StreetPrepare(this.runRoute).start();
		}
		
		switchView.setOnClickListener(this);
		backView.setOnClickListener(this);

		mSlider.setOnValueChangedListener(this);
		
		autoSwitchView.setOnClickListener(this);
		
		panel.setOnClickListener(this);

		// In manual mode this applies the slider speed, and changeSpeed starts the run if the
		// route is still READY.
		if (!auto_speed)
			changeSpeed(currentSpeed);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		StreetCore.uninit();
	}

	private void showCameraPermissonNotice() {
		getLayoutInflater();
		View view = LayoutInflater.from(this).inflate(R.layout.permission_notify, null);
		view.findViewById(R.id.no_more_notice).setOnClickListener(this);
		view.findViewById(R.id.notice_ok).setOnClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.notice);
		builder.setMessage(getString(R.string.permission_notice));
		builder.setView(view);
		noticeDialog = builder.create();
		noticeDialog.show();
		// Runs for either button or a back-press dismissal; the loading view is shown again if the
		// street fragment is not yet attached, and the camera is started afterwards.
		noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dlg) {
				if (streetFragment != null && !streetFragment.isAdded()) {
					loadingView.setVisibility(View.VISIBLE);
				}
				initCamera();
			}});
	}
	
	/**
	 * The street fragment is hidden and kept, while the map fragment is removed when switching
	 * back and added again on the next switch. Both share the container and the "fragment" tag.
	 */
	public void changeFragment() {
		if (streetFragment != null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			switchView.setImageResource(showStreet ? R.drawable.show_map : R.drawable.map_close);
			backView.setVisibility(showStreet ? View.VISIBLE : View.GONE);

			autoIcon.setVisibility(showStreet && auto_speed ? View.VISIBLE
					: View.GONE);

			runRoute.setMode(showStreet ? MixRunRoute.Mode.STREET
					: MixRunRoute.Mode.MAP);
			mSlider.setVisibility(!showStreet || auto_speed ? View.GONE
					: View.VISIBLE);
			panel.setVisibility(showStreet?View.VISIBLE:View.GONE);

			if (showStreet) {
				if (streetFragment.isAdded()) {
					ft.show(streetFragment);
				} else {
					ft.add(R.id.xrun_run_fragment, streetFragment, "fragment");
				}

				if (mapFragment.isAdded())
					ft.remove(mapFragment);
			} else {
				if (streetFragment.isAdded()) {
					ft.hide(streetFragment);
				}
				if (mapFragment.isAdded()) {
					ft.show(mapFragment);
				} else {
					ft.add(R.id.xrun_run_fragment, mapFragment, "fragment");
				}
				LinearLayout.LayoutParams ap = (LinearLayout.LayoutParams) cameraLayout.getLayoutParams();
				// A negative margin equal to the height pushes the camera preview fully out of
				// view, e.g. height 270 gives bottomMargin -270.
				ap.bottomMargin = -ap.height;
				cameraLayout.setLayoutParams(ap);
			}
			ft.commit();
		}
	}
	/**
	 * The preview gets a quarter of the screen height at about 4:3. Example: 1920 px gives h 480
	 * and w 638. A preview already hidden by a negative margin gets margin -h, so it stays fully
	 * hidden at the new size.
	 */
	private void changeBottomSize(boolean notifyVideo) {
		int h = getResources().getDisplayMetrics().heightPixels / 4;
		int w = (int) (h * 1.33);

		LinearLayout.LayoutParams autoViewParams;
		{ // 视频
			autoViewParams = (LinearLayout.LayoutParams) cameraLayout
					.getLayoutParams();
			autoViewParams.height = h;
			autoViewParams.width = w;

			if (autoViewParams.bottomMargin < 0)
				autoViewParams.bottomMargin = -h;
			cameraLayout.setLayoutParams(autoViewParams);
		}
	}
	
	/**
	 * Turns each camera reading into a run speed and icon, then, only while the map fragment is
	 * not added, slides the preview in when no movement is seen and out when movement is seen.
	 */
	private void changeBottomView() {
		changeSpeed(calculateRunSpeed(videoSpeed));

		int resourceId = videoSpeed > 0 ? R.drawable.auto_running_data : R.drawable.auto_running_nodata;
		autoIcon.setImageResource(resourceId);

		if (!mapFragment.isAdded()) {
			LinearLayout.LayoutParams ap = (LinearLayout.LayoutParams) cameraLayout.getLayoutParams();
	
			// The negative height makes CameraAnimation animate the bottom margin between 0
			// (visible) and -height (hidden).
			CameraAnimation a = new CameraAnimation(videoSpeed, -ap.height, new AnimationLsn() {
				@Override
				public void animChange(int h) {
					LinearLayout.LayoutParams cp = (LinearLayout.LayoutParams) cameraLayout.getLayoutParams();
					cp.bottomMargin = h;
					cameraLayout.setLayoutParams(cp);
				}});
			a.setDuration(500);

			// The animation runs only on a state change: hidden with speed 0 slides in from
			// -height to 0, and shown with speed above 0 slides out from 0 to -height. Other
			// combinations leave the preview where it is.
			if ((ap.bottomMargin < 0 && videoSpeed == 0)
				|| (ap.bottomMargin == 0 && videoSpeed > 0)) {
				if (videoSpeed == 0) {
					// Resets the margin to 0 first, so the preview ends visible even if the
					// animation does not complete.
					ap.bottomMargin = 0;
					cameraLayout.setLayoutParams(ap);
				}
				cameraLayout.startAnimation(a);
			}
		}
	}

	/**
	 * While READY or RUNNING, a three-button dialog appears. Negative (run_route_back_save) saves
	 * through stopRunning. Neutral (run_route_back_ok) stops without saving and opens
	 * MallActivity. Positive (run_route_back_cancel) only closes the dialog.
	 */
	private void back() {
		if(status == Status.RUNNING||status == Status.READY ){
			final  UserInfo u=UserInfo.getUser(this);
			final boolean isLogin=u.isLogin();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.run_route_back_title);
			builder.setMessage(R.string.run_route_back_content);
			AlertDialog dialog = builder.create();
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.run_route_back_save), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
					stopRunning();
					String event;
					if(isLogin){
						event=Event.EVENT_LOGIN_SAVE;
					}else{
						event=Event.EVENT_GUEST_SAVE;
					}
					try{
						MobclickAgent.onEvent(getApplicationContext(), event);
						AppClickAgent.getInstance(NewRunRouteActivity.this, ServerConfig.getInstance(), user.getDeviceId()).onClickEvent(event);
					}catch(Exception e){}
				}});
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.run_route_back_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
					if (runRoute != null) {
						// Must be set before quitNow, because finish() checks it to decide whether
						// to upload the tour before exiting.
						otherSave = true;
						runRoute.stop();
						
						String tour = currentTour.toString();
						Intent intent = new Intent(NewRunRouteActivity.this, MallActivity.class);
						intent.putExtra("type", "unsaved");
						intent.putExtra("tour", tour);
						intent.putExtra("count", videoCount);
						startActivity(intent);
					}
					
					quitNow();
					
					String event;
					if(isLogin){
						event=Event.EVENT_LOGIN_QUIT;
					}else{
						event=Event.EVENT_GUEST_QUIT;
					}
					try{
						MobclickAgent.onEvent(getApplicationContext(), event);
						AppClickAgent.getInstance(NewRunRouteActivity.this, ServerConfig.getInstance(), user.getDeviceId()).onClickEvent(event);
					}catch(Exception e){}
				}});
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.run_route_back_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
				}});
			dialog.show();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private boolean is3dStreet;

	private void startRunning() {
		// Called from several places; only a READY route is started, so repeated calls during a
		// run do nothing.
		if (runRoute.getStatus() == RunRouteInternal.Status.READY) { // if running or pausing, do nothing
			if (currentTour.isFinished()) {
				Utils.toastMsg(R.string.run_route_finished,
						getApplicationContext());
				finish();
			} else {
				// The route takes m/s, e.g. 10 km/h becomes 2.78 m/s.
				runRoute.setSpeed(currentSpeed * 1000.0 / 3600.0);
				runRoute.start();
				status = Status.RUNNING;
				// Keeps the display on for the whole run.
				findViewById(R.id.xrun_run_fragment).setKeepScreenOn(true);
				if (is3dStreet)
					StreetLoadMain.startRunning();
			}
		}
	}

	private String _streetStats;

	/**
	 * Passes the uploaded street picture name, which stays null until the upload in
	 * streetViewFinish returns ok.
	 */
	private void stopRunning() {
		if (runRoute != null) {
			runRoute.stop(streetViewFileName);
			// Mode 1 only shows a toast before quitting; modes 0 and 2 stop the camera, collect 3D
			// street stats and open the finished screen; other modes only stop the route.
			switch(runningMode) {
			case 1:
				Utils.toastMsg(
						R.string.do_offline_success,
						getApplicationContext());
				quitNow();
				break;
			case 0:
			case 2:
				stopSensor();

				if (is3dStreet) 
					_streetStats = StreetLoadMain.getLogStat();
				
				String tour = currentTour.toString();
				Intent intent = new Intent(getApplicationContext(), RunRouteFinishedActivity.class);
				intent.putExtra("tour", tour);
				intent.putExtra("count", videoCount);
				intent.putExtra("streetstats", _streetStats);
				startActivity(intent);
				quitNow();
				break;
			}
		}
	}

	/**
	 * Negative speeds are ignored. A valid speed is pushed to the route, refreshes the map panel
	 * in auto mode, and starts the run if the route is READY or PAUSE.
	 */
	public void changeSpeed(double speed) {
		if (speed < 0)
			return;
		currentSpeed = speed;
		if (runRoute != null)
			runRoute.setSpeed(currentSpeed * 1000.0 / 3600.0);

		if (auto_speed && mapFragment.isAdded()) {
			// Passes the last route values from to(), which stay null and zero until the first
			// update arrives.
			mapFragment.changeRouteInfo(time_str, distance, cost, videoSpeed*60f, videoCount, currentSpeed);
		}

		if (runRoute != null && (runRoute.getStatus() == RunRouteInternal.Status.PAUSE
				|| runRoute.getStatus() == RunRouteInternal.Status.READY)) {
			startRunning();
		}

		switch(runningMode) {
		case 0:

			break;
		}
	}

	/**
	 * Stops the street buffer and camera, then exits the process. With otherSave set, the exit
	 * waits for updateTour, which calls System.exit(0) on success and on failure alike.
	 */
	@Override
	public void finish() {
		if (is3dStreet)
			StreetBufferMain.stop();
		stopSensor();
		super.finish();
		
		if (otherSave) {
			if (_streetStats != null) 
				OtzLog.d("street stats", _streetStats);
			runRoute.getmTour().updateTour(getApplicationContext(), null, true,
					_streetStats, new IUpdateTourCallback() {

						@Override
						public void onUpdateSuccess(JSONObject obj) {
							System.exit(0);
						}

						@Override
						public void onUpdateFail(JSONObject obj) {
							System.exit(0);
						}
					});
		} else
			System.exit(0);
	}

	/**
	 * When the first decimal digit is 2 and the second is not 0, the result is the whole part plus
	 * the second digit as tenths; otherwise f is returned. Example: 3.25 gives digits 2 and 5, so
	 * 3 + 0.5 = 3.5.
	 */
	private float fixSpeed(float f) {
		return (int) (f * 10f % 10f) == 2 && (int) (f * 100f % 10f) != 0
				? (int) f + (int) (f * 100f % 10f) / 10f : f;
	}

	private String time_str;
	private double cost;
	private float distance;

	@Override
	public void to(LatLonPoint point, float distance, long time, double cost) {
		time = (int) time;
		int hour = (int) (time / 1000 / 3600);
		int minus = (int) (time / 1000 % 3600 / 60);
		int seconds = (int) (time / 1000 % 60);
		time_str = String.format("%02d:%02d:%02d", hour, minus, seconds);

		// Stored even while the map is hidden, so requestData and changeSpeed can send the latest
		// values later.
		this.distance = distance;
		this.cost = cost;

		if (mapFragment.isAdded()) {
			mapFragment.changeRouteInfo(time_str, distance, cost, videoSpeed*60f, videoCount, currentSpeed);
		}
	}

	@Override
	public void runFinish() {
		switch(runningMode) {
		case 1:
			Utils.toastMsg(
					R.string.do_offline_success,
					getApplicationContext());
			finish();
			break;
		case 0:
		case 2:
			stopSensor();
			String tour = currentTour.toString();
			Intent intent = new Intent(getApplicationContext(), RunRouteFinishedActivity.class);
			intent.putExtra("tour", tour);
			intent.putExtra("count", videoCount);
			startActivity(intent);
			
			finish();
			break;
		}
	}

	/**
	 * Exceptions are swallowed, so this is a no-op when vc or mHandler were never created, e.g.
	 * while the notice dialog is still open.
	 */
	private void stopSensor() {
		try {
			vc.stopRecording();
			mHandler.removeMessages(0);
			mHandler.removeMessages(1);
			mHandler.removeMessages(2);
		} catch (Exception ex) {}
	}

	@Override
	public void cameraChanged() {

	}

	@Override
	public void quit() {
		back();
	}

	/**
	 * In 3D mode the stats are saved and the street loader and view are stopped, but finish() is
	 * not called here; otherwise quitNormal finishes at once.
	 */
	private void quitNow() {
		if (is3dStreet) {
			_streetStats = StreetLoadMain.getLogStat();
			StreetLoadMain.stop();
			StreetView.quit();
		} else
			quitNormal();
	}

	@Override
	public void quitNormal() {
		finish();
	}

	@Override
	public void streetTouch(int x, int y) {

	}

	@Override
	public void userClick(String username) {

	}

	@Override
	public void streetViewFinish(Bitmap streetViewBitMap) {
		if (!picGenerated) {
			
			String streetPic = Utils.bitmaptoString(streetViewBitMap, 50); 
		
			XrunConnector conn = new XrunConnector(null,
					ServerConfig.getInstance());
			JSONObject param = new JSONObject();

			try {
				param.put("pic_str", streetPic);
				param.put("tour_id", currentTour.getTourID());
				OtzLog.i("pic tourid" + currentTour.getTourID());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			picGenerated = true;
			conn.doPost("/tour/put_street_pic", param, new ResponseCallback() {

				@Override
				public void faultHandler(int code) {

				}

				@Override
				public void resultHandler(String result) {

				}

				@Override
				public void resultJsonHandler(JSONObject json) {
					try {
						if (json.getString("status").equals("ok")) {
							JSONObject result = json
									.getJSONObject("result");
							streetViewFileName = result.getString("name");
							OtzLog.i("filename:" + streetViewFileName);

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}, "json");
		}
	}

	@Override
	public void viewCreated(AMap map) {
		map.getUiSettings().setZoomControlsEnabled(false);
		runRoute.setAMap(map, vc != null);
	}

	@Override
	public void viewCreated(SVLoader street) {
		OtzLog.d("street loader created");
		runRoute.setStreetLoader(street);
		runRoute.initialStreet();

		if (!auto_speed)
			changeSpeed(currentSpeed);
	}

	@Override
	public void viewCreated(XStreetViewLoader street) {
		OtzLog.d("Xstreet view created");
		runRoute.setxLoader(street);
		runRoute.initialStreet();
		
		if (!auto_speed)
			changeSpeed(currentSpeed);
	}

	@Override
	public void viewCreated(StreetView svView) {
		OtzLog.d("street view created");

		StreetLoadMain.start(svView);
		
		if (!auto_speed) {
			changeSpeed(currentSpeed);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.run_route_back:
			back();
			break;
		case R.id.run_route_console:
		case R.id.run_route_slider:
			showPanel(v);
			break;
		case R.id.run_route_manual_view:
			modeChange(!auto_speed);
			showPanel(v);
			break;
		case R.id.run_route_switch_fragment:
			showStreet = !showStreet;
			changeFragment();
			break;
		case R.id.no_more_notice:
			CheckBox box=(CheckBox)v;
			// A checked box stores setShowNotice(false), so later launches skip the notice and
			// start the camera at once.
			user.setShowNotice(!box.isChecked());
			break;
		case R.id.notice_ok:
			noticeDialog.dismiss();
			break;
		}
	}
	
	/**
	 * Keeps the map fragment's auto_speed in step with this one, switches the camera counter and
	 * controls, and logs the chosen mode.
	 */
	public void modeChange(boolean autoMode) {
		if (mapFragment != null)
			mapFragment.auto_speed = autoMode;
		
		auto_speed = autoMode;

		int resourceId = this.auto_speed ? R.drawable.manual_switch_on : R.drawable.manual_switch_off;
		modeImage.setImageResource(resourceId);

		if (this.auto_speed) {
			// 切换到自动模式
			lastManualSpeed = currentSpeed;
			
			bottomView.setVisibility(View.VISIBLE);

			if (vc != null) {
				vc.startRecording(false);
				changeBottomSize(false);
			}

			mSlider.setVisibility(View.GONE);
			autoIcon.setVisibility(View.VISIBLE);
			speedView.setVisibility(View.GONE);
		} else { // 切换到手动模式

			bottomView.setVisibility(View.GONE);
			
			if (vc != null)
				vc.stopRecording();

			// Drops queued camera readings so a late message cannot push a camera speed over the
			// restored manual speed.
			mHandler.removeMessages(2);

			initManualMode();
			changeSpeed(lastManualSpeed);
			autoIcon.setVisibility(View.GONE);
			speedView.setVisibility(View.VISIBLE);
		}
		String event;
		if (autoMode) {
			event = Event.EVENT_USE_AUTO;
		} else {
			event = Event.EVENT_USE_MANUAL;
		}

		try {
			MobclickAgent.onEvent(getApplicationContext(), event);
			AppClickAgent
					.getInstance(this, ServerConfig.getInstance(),
							user.getDeviceId()).onClickEvent(event);
		} catch (Exception ex) {
		}
	}

	@Override
	public void requestData() {
		
		mapFragment.changeRouteInfo(time_str, distance, cost, videoSpeed*60f, videoCount, currentSpeed);
	}
	/**
	 * Estimates km/h from the camera foot speed and the runner's height in cm, with 170 used when
	 * the user is not logged in, the height does not parse or it is 0. Example: footSpeed 2 at 170
	 * gives 3.6×170×2×0.38/100 ≈ 4.65. The result is capped at 12, reached near footSpeed 5.16.
	 */
	private double calculateRunSpeed(float footSpeed) {
		if (footSpeed < 0) 
			return 0;
		
		int height = 0;
		if (user.isLogin())
			try {
				height = Integer.parseInt(user.getRunnerInfo().getHeight());
			} catch (Exception ex) {	ex.printStackTrace(); }

		if (height == 0)
			height = 170;
		
		double footDistance = 0.8 * (footSpeed - 1.66) + height;
		double runSpeed = 3.6 * height * footSpeed * 0.38;
		runSpeed = runSpeed / 100;
		OtzLog.d("change foot speed to run speed " + runSpeed);
		if (runSpeed > 12) runSpeed = 12;
		return runSpeed;
	}
	@Override
	public void onCameraFail(int errorCode) {
		modeChange(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.notice);

		int resId = R.string.camera_not_exsits;
		if (errorCode == VideoCounter.CAMERA_REFUSED) {
			if (mapFragment != null && mapFragment.isAdded())
				resId = R.string.camera_permission_refused;
			else
				resId = R.string.camera_permission_refuse;
		}
		builder.setMessage(resId);
		
		final int code = errorCode;
		
		AlertDialog dialog = builder.create();
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
				String event;
				// Only CAMERA_NOT_EXIST logs the not-exist event; every other code, including
				// refusal, logs the refused event.
				if (code == VideoCounter.CAMERA_NOT_EXIST)
					event = Event.EVENT_CAMERA_NOT_EXIST;
				else
					event = Event.EVENT_CAMERA_REFUSED;
				try{
					MobclickAgent.onEvent(getApplicationContext(), event);
					AppClickAgent.getInstance(NewRunRouteActivity.this, ServerConfig.getInstance(), user.getDeviceId()).onClickEvent(event);
				}catch(Exception e){}
			}});
		dialog.show();
	}

	@Override
	public void onCameraSuccess() {
	}

	@Override
	public void onValueChanged(float value) {
		
		showPanel(null);
		String speedStr = String.format("%.1f km/h", value);
		int smallSize = getResources().getDimensionPixelSize(R.dimen.textsize_xsmall);
		Spannable WordtoSpan = new SpannableString(speedStr);
		WordtoSpan.setSpan(new AbsoluteSizeSpan(smallSize), speedStr.length()-4, speedStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		speedView.setText(WordtoSpan);
		
		changeSpeed(value);
	}
	
	/**
	 * Animates a bottom margin: with speed above 0 it moves from 0 to height, otherwise from
	 * height back to 0. Callers pass a negative height, so these mean sliding out and sliding in.
	 */
	public static class CameraAnimation extends Animation {

		public float speed;
		public int height;
		public AnimationLsn mLsn;
		
		public CameraAnimation(float speed, int height, AnimationLsn lsn) {
			this.speed = speed;
			this.height = height;
			mLsn = lsn;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			int h = 0;
			if (speed > 0) {
				h = (int) (height * interpolatedTime); 
			}
			else {
				h = (int) (height * (1f - interpolatedTime)); 
			}
			if (mLsn != null) mLsn.animChange(h);
		}
	}
	
	/**
	 * Receives the margin computed for each animation frame.
	 */
	public interface AnimationLsn {
		void animChange(int h);
	}

}
