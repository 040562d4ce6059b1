/*
 * Runs a virtual run along a stored route. The tour arrives as a string extra, and the start point
 * decides between Tencent and Google street imagery. A MixRunRoute moves the runner while a map
 * fragment and a street fragment show progress. Speed reaches the route in km/h, converted to m/s,
 * from one of three sources: camera step reports that a VideoCounter posts to mHandler, popup
 * buttons, or speech results. A popup with a one-second countdown hides itself during a run or
 * starts a manual run. Ending opens a results screen or shows an offline toast, and finish() then
 * restores the auto-rotate setting and ends the process.
 */
package com.bravenix.xrun.activity;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.map.AMapServicesUtil;
import com.bravenix.xrun.map.AudioRecognizer;
import com.bravenix.xrun.map.GoogleSVFragment;
import com.bravenix.xrun.map.IUpdateTourCallback;
import com.bravenix.xrun.map.IViewInitialized;
import com.bravenix.xrun.map.InChina;
import com.bravenix.xrun.map.MapClickListener;
import com.bravenix.xrun.map.MixRunRoute;
import com.bravenix.xrun.map.OStreetFragment;
import com.bravenix.xrun.map.OStreetFragment3d;
import com.bravenix.xrun.map.RunRouteInternal;
import com.bravenix.xrun.map.RunRouteListener;
import com.bravenix.xrun.map.SVLoader;
import com.bravenix.xrun.map.StreetCore;
import com.bravenix.xrun.map.StreetViewLoadedListener;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.map.XMapFragment;
import com.bravenix.xrun.map.XStreetViewLoader;
import com.bravenix.xrun.model.Event;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.sensor.VideoCounter;
import com.bravenix.xrun.street.SDLMain;
import com.bravenix.xrun.street.StreetLoadMain;
import com.bravenix.xrun.street.StreetPrepare;
import com.bravenix.xrun.street.StreetView;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运动轨迹
 */
public class RunRouteActivity extends BaseSLFActivity implements View.OnClickListener,
        RunRouteListener, MapClickListener, IViewInitialized, AMap.OnMapScreenShotListener, MixRunRoute.IUserClick, AudioRecognizer.IRecognizerResult,
        StreetViewLoadedListener, StreetCore.IQuitListener {

    /**
     * The activity's own run state, kept apart from the RunRouteInternal.Status that runRoute
     * reports. back(), showPopWindow() and hidePopWindow() branch on it, and startRunning() moves
     * it from READY to RUNNING.
     */
    public enum Status {
        READY, RUNNING, PAUSE, STOPPED
    }

    /**
     * Created with this activity at construction so initialize() can add it to the map container
     * and switchMode() can remove it and add it back.
     */
    private XMapFragment mapFragment = new XMapFragment(this);
    /**
     * Holds an OStreetFragment3d when is3dStreet is true and an OStreetFragment otherwise; the
     * casts in switchMode() and onWindowFocusChanged() pick the type by is3dStreet.
     */
    private Fragment streetFragment;
    private Tour currentTour;
    private MixRunRoute runRoute;
    /**
     * Speed in km/h, 5 until changed. runRoute receives it in m/s as currentSpeed * 1000 / 3600,
     * so 5 km/h becomes about 1.39 m/s.
     */
    private double currentSpeed = 5;
    private ActionBarController mBar;
    private ImageView popImgView;
    private View mapView;
    private View streetView;
    private View bottomView;
    /**
     * The last mode accepted by switchMode(); the street-switch button reads it to decide whether
     * to request landscape or portrait.
     */
    private MixRunRoute.Mode currentMode = MixRunRoute.Mode.MIX;
    private Status status = Status.READY;
    /**
     * Read from the "runningMode" intent extra, default 0. Mode 1 uses the cache speed popup and
     * ends with the do_offline_success toast; modes 0 and 2 share the running popup, sensor
     * shutdown and the results screen.
     */
    private int runningMode = 0;
    private View mPopBackView;
    private UserInfo user;
    /**
     * True while speed comes from the VideoCounter step reports; false while the user sets it from
     * the popup console. It starts true, and changeRunningMode() flips it.
     */
    private boolean auto_speed = true;
    private boolean picGenerated = false;	//标识是否已经生成
    private String streetViewFileName; //保存到服务器上后的文件名
    /**
     * Set in initialize() on API level HONEYCOMB_MR1 and above, which selects the 3D street
     * fragment and the StreetLoadMain/StreetView start and stop calls.
     */
    private boolean is3dStreet = false;

    /**
     * Handed to the VideoCounter in viewCreated(AMap); it handles what 2 step-count reports.
     * stopSensor() and changeRunningMode() drop its pending messages.
     */
    public Handler mHandler;
    /**
     * Static so code outside the activity can post to it. A what 0 message carries a
     * StreetLoadMain.TextItem whose TextView receives the item's lng text on the thread that ran
     * onCreate.
     */
    public static Handler s_Handler;
    private ProgressBar mProgressBar;
    private TextView mSpeedText;
    private FrameLayout cameraLayout;
    private VideoCounter vc;

    public static String AUTO_MODE = "auto";
    public static String MANUAL_MODE = "manual";


    /**
     * The auto-rotate setting found in onCreate, written back in finish().
     */
    private int flag;

    private AudioRecognizer audioRecognizer;

    int sensor_i = 0;

    /**
     * Formats run_route_label2 with the fixed value 5 and shows it each time the popup opens.
     */
    private void showNotifyMsg() {
        String text = getResources().getString(R.string.run_route_label2);
        String t = String.format(text, 5);
        Toast.makeText(getApplicationContext(), t, Toast.LENGTH_SHORT).show();
    }

    private void showContinueMsg() {
        String text = getResources().getString(R.string.run_route_running_tip);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * StreetCore is initialised first here and released in uninitialize() from onDestroy().
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.run_route_activity);

        StreetCore.init(this);

        s_Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        StreetLoadMain.TextItem ti = (StreetLoadMain.TextItem) msg.obj;
                        if (ti.tv != null) {
                            OtzLog.i("point update", String.format("%s:%s", ti.tv.toString(), ti.lng.toString()));
                            ti.tv.setText(ti.lng.toString());
                        }
                        break;
                }
            }
        };
        // Saves the user's auto-rotate setting and forces it on so turning the phone changes
        // orientation, which onConfigurationChanged() maps to STREET or MIX mode; finish()
        // restores the saved value.
        flag = android.provider.Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        android.provider.Settings.System.putInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);

        user = UserInfo.getUser(this);
        // initAutoMode() also runs initialTour(), so currentTour is set before its start point is
        // read below.
        initAutoMode();

        // The street fragments, header and runRoute are built in initialize() only once this
        // callback reports whether the start point lies in China. Until then runRoute is null,
        // which changeSpeed() and switchMode() test for.
        Utils.isInChina(getApplicationContext(), AMapServicesUtil.convertToLatLng(currentTour.getStartPoint()), new InChina.IResult() {
            @Override
            public void inChina(boolean isinChina) {
                initialize(isinChina);
            }
        });


    }


    //点击后，停留的消失的时间
    private final int DELAY = 6;
    /**
     * Seconds left on the popup countdown. showPopWindow() resets it to DELAY during a run,
     * changeSpeed() resets it in manual mode, and startRunning() zeroes it. From 6, the first tick
     * runs at once and leaves 5, and the sixth tick, about five seconds later, reaches 0.
     */
    private int cursor = DELAY;

    /**
     * Creates the step-count handler, finds the camera and speed views, sizes the camera box,
     * loads the tour and reads runningMode. The views and the tour must exist before onCreate()
     * starts the location check.
     */
    private void initAutoMode() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Each report adds its COUNT to videoCount and keeps the latest rate in steps
                    // per second. A non-negative rate refreshes the bottom view, which also pushes
                    // the new km/h to runRoute through changeSpeed(). A report that arrives before
                    // the run tries startRunning(), which acts only while runRoute is READY.
                    case 2:
                        Bundle data = msg.getData();
                        int count = data.getInt("COUNT");
                        videoSpeed = data.getFloat("speed");
                        long dt = data.getLong("dt");
                        OtzLog.d("video count " + count + " speed " + videoSpeed);
                        dt_arrays.add(dt);
                        videoCount += count;
                        if(videoSpeed>=0){
                            changeBottomView();
                        }



                        if (runRoute.getStatus() == RunRouteInternal.Status.PAUSE || runRoute.getStatus() == RunRouteInternal.Status.READY) {
                            startRunning();
                        }
                        break;
                }
            }
        };

        this.cameraLayout = (FrameLayout)this.findViewById(R.id.run_route_camera);
        this.mProgressBar = (ProgressBar)findViewById(R.id.run_speed_progress);
        this.mProgressBar.setBackgroundResource(R.drawable.progress_bg);
        this.mProgressBar.setProgressDrawable(this.getResources().getDrawable(R.drawable.progress_bg));
        this.mSpeedText = (TextView)findViewById(R.id.run_speed_text);
        this.bottomView = findViewById(R.id.run_route_running_bottom);
        changeBottomSize(false);

        initialTour();

        runningMode = getIntent().getIntExtra("runningMode", 0);
    }

    private void uninitialize() {
        popHideHandler.removeMessages(0);
        popHideHandler.removeMessages(1);

        StreetCore.uninit();
    }


    /**
     * In portrait the camera box is a quarter of the screen width wide and 1.33 times that tall;
     * in landscape it is a quarter of the screen height tall and 1.33 times that wide. A 1080 px
     * wide portrait screen gives 270 by (int)(1.33*270)=359, and the speed view gets the same
     * width. A box already offset by a negative bottom margin is re-offset by its new full height.
     * With notifyVideo, the VideoCounter learns the new width and orientation.
     */
    private void changeBottomSize(boolean notifyVideo){
        OtzLog.i("changeBottomSize");

        OtzLog.i("screen width:" + this.getResources().getDisplayMetrics().widthPixels + " " + this.getResources().getDisplayMetrics().heightPixels);
        boolean isLandscape = false;
        int height;
        int width;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            height = this.getResources().getDisplayMetrics().heightPixels/4;
            width = Double.valueOf(1.33 * height).intValue();
        } else {
            width = this.getResources().getDisplayMetrics().widthPixels/4;
            height = Double.valueOf(1.33 * width).intValue();
        }
        OtzLog.i("landscape:" + String.valueOf(isLandscape));

        View speedView = this.findViewById(R.id.run_speed_view);
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams)speedView.getLayoutParams();
        layoutParams1.width = width;
        speedView.setLayoutParams(layoutParams1);

        LinearLayout.LayoutParams autoViewParams = (LinearLayout.LayoutParams) this.cameraLayout.getLayoutParams();
        autoViewParams.height = height;
        autoViewParams.width = width;
        if(autoViewParams.bottomMargin<0)
            autoViewParams.bottomMargin = -height;
        this.cameraLayout.setLayoutParams(autoViewParams);
        if(notifyVideo && this.vc!=null){
            OtzLog.i("changeBottomSize:notifyVideo");
            this.vc.onOrientationChange(width, isLandscape);
        }
    }


    /**
     * Turns the latest step rate into km/h and feeds it to changeSpeed(). It also animates the
     * progress bar and the steps-per-minute label toward their new values over 500 ms, and slides
     * the camera box.
     */
    private void changeBottomView(){
        int speed = (int) Math.round(calculateRunSpeed(videoSpeed));
        this.changeSpeed(speed);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // ObjectAnimator exists from API level HONEYCOMB; older devices move the bar by the
            // difference in one step.
            ObjectAnimator animation = ObjectAnimator.ofInt(mProgressBar, "progress", speed);
            animation.setDuration(500); // 0.5 second
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        }else{
            this.mProgressBar.incrementProgressBy(speed - mProgressBar.getProgress());
        }



        // The label must begin with an integer followed by a space, as the animation below writes
        // it ("%d 步/分钟"). That number is the animation's start value, and parseInt throws if the
        // text starts otherwise.
        String text = this.mSpeedText.getText().toString().split(" ")[0];
        final int footSpeed = Integer.parseInt(text);
        // Steps per second times 60 gives steps per minute, capped at 300; 2.5 steps/s gives 150.
        int newSpeed = Math.round(videoSpeed*60);

        if(newSpeed>=300)
            newSpeed = 300;
        final int delta = newSpeed - footSpeed;


        // Each frame shows footSpeed plus the rounded share of delta; with footSpeed 120 and delta
        // 30, the halfway frame shows 135.
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int tmpSpeed = Math.round(delta * interpolatedTime);
                mSpeedText.setText(String.format("%d 步/分钟", footSpeed+tmpSpeed));
            }
        };
        a.setDuration(500); // in ms
        this.mSpeedText.startAnimation(a);

        final LinearLayout.LayoutParams ap = (LinearLayout.LayoutParams) this.cameraLayout.getLayoutParams();
        // While steps are detected, the bottom margin animates from 0 to minus the box height; at
        // speed 0 it animates back from minus the height to 0. The test below starts the animation
        // only when the margin does not already match the speed, so repeated reports do not
        // restart it.
        final int height = -ap.height;
        Animation ationCameraLayout = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(videoSpeed>0)
                    ap.bottomMargin = (int)(height*interpolatedTime);
                else
                    ap.bottomMargin = (int)(height*(1-interpolatedTime));

                cameraLayout.setLayoutParams(ap);
            }
        };
        ationCameraLayout.setDuration(500); // in ms
        if((ap.bottomMargin<0 && videoSpeed==0) || (ap.bottomMargin==0 && videoSpeed>0))
            this.cameraLayout.startAnimation(ationCameraLayout);
    }

    /**
     * Converts steps per second to km/h. Negative input gives 0. Height is the logged-in runner's
     * value in cm, falling back to 170 when the user is not logged in or the value is missing or
     * unparsable.
     */
    private double calculateRunSpeed(float footSpeed){
        if(footSpeed<0)
            return 0;
        int height = 0;
        double run_speed;
        if(this.user.isLogin()){
            try{
                height = Integer.parseInt(this.user.getRunnerInfo().getHeight());
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        if(height == 0)
            height = 170; //设置默认值170cm

        run_speed = (footSpeed-1.66) * 0.8 + height;

        // Stride is taken as 0.38 of the height in metres; times steps per second gives m/s, and
        // times 3.6 gives km/h. At 170 cm and 2.5 steps/s this is 3.6*170*2.5*0.38/100 ≈ 5.81
        // km/h. Results above 12 are capped at 12.
        run_speed = 3.6 * height * footSpeed * 0.38/100;
        OtzLog.d("change foot speed to run speed " + run_speed);
        if(run_speed>12)
            run_speed = 12;
        return run_speed;
    }

    /**
     * Set when the user quits without saving from the back dialog; finish() then uploads the tour
     * through updateTour before ending the process.
     */
    private boolean otherSave = false;
    /**
     * Chooses the street fragment by API level and by provider. The SDLMain panorama sizes are
     * 4096x2048 in total for Tencent and 3328x1664 for Google, with 4096x1024 textures for both.
     * It then wires the containers, adds both fragments, fills the header and creates runRoute
     * with the popup views and running mode.
     */
    private void initialize(boolean inchina) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            this.is3dStreet = true;
            if (inchina) {
                SDLMain.totalHeight = 2048;
                SDLMain.totalWidth = 4096;
                SDLMain.textureHeight = 1024;
                SDLMain.textureWidth = 4096;
                this.streetFragment = new OStreetFragment3d(this, runningMode, OStreetFragment.SVMode.TENCENT);
                ((OStreetFragment3d) this.streetFragment).setTour(this.currentTour);
            } else {
                SDLMain.totalHeight = 1664;
                SDLMain.totalWidth = 3328;
                SDLMain.textureHeight = 1024;
                SDLMain.textureWidth = 4096;
                this.streetFragment = new OStreetFragment3d(this, runningMode, OStreetFragment.SVMode.GOOGLE);
                ((OStreetFragment3d) this.streetFragment).setTour(this.currentTour);
            }
        } else {
            this.streetFragment = new OStreetFragment(this, this, runningMode, (inchina) ? OStreetFragment.SVMode.TENCENT : OStreetFragment.SVMode.GOOGLE);
            ((OStreetFragment) this.streetFragment).setTour(this.currentTour);
        }
        this.mapView = findViewById(R.id.run_route_map_container);
        this.streetView = findViewById(R.id.run_route_street_container);
        this.popImgView = (ImageView) this.findViewById(R.id.run_route_pop_image);
        this.mPopBackView = findViewById(R.id.run_route_pop_view);
        // 153 of 255 gives the popup backdrop about 60% opacity.
        this.mPopBackView.getBackground().setAlpha(153);


        this.mapView.setOnClickListener(this);
        this.streetView.setOnClickListener(this);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.run_route_map_container, this.mapFragment).commit();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.run_route_street_container, this.streetFragment).commit();


        this.mapFragment.RunReport(this.currentTour);
        mapFragment.setMapClick(this);

        this.initialActionBar();
        this.initialHeader();

        this.runRoute = new MixRunRoute(getApplicationContext(), this, this.currentTour, this.popImgView, this.mPopBackView, this.runningMode);
        // In 3D mode, StreetPrepare is started with the new runRoute right after it is created.
        if (this.is3dStreet)
            new StreetPrepare(this.runRoute).start();
        this.runRoute.setWeight(Utils.getWeight(getApplicationContext()));
        runRoute.setUserClick(this);
    }



    /**
     * Landscape forces STREET mode and portrait forces MIX. Either way the camera box is resized
     * and the VideoCounter is told.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        OtzLog.i("config change", "enter");
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.switchMode(MixRunRoute.Mode.STREET);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.switchMode(MixRunRoute.Mode.MIX);
        }

        this.changeBottomSize(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * uninitialize() removes pending countdown messages so no tick reaches hidePopWindow() or
     * startRunning() after destruction, then releases StreetCore.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.uninitialize();
    }

    /**
     * Only the 3D fragment is told about window focus changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.is3dStreet)
            ((OStreetFragment3d) this.streetFragment).onWindowFocusChanged(hasFocus);
    }

    /**
     * While READY or RUNNING, a three-button dialog appears. BUTTON_NEGATIVE (run_route_back_save)
     * ends the run through stopRunning(). BUTTON_NEUTRAL (run_route_back_ok) sets otherSave, stops
     * the route without a file name, opens FeedbackActivity with type "unsaved" and quits.
     * BUTTON_POSITIVE (run_route_back_cancel) only closes the dialog. In other states the normal
     * back handling runs.
     */
    private void back() {
        if (this.status == Status.RUNNING || this.status == Status.READY) {
            final UserInfo u = UserInfo.getUser(this);
            final boolean isLogin = u.isLogin();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.run_route_back_title);
            builder.setMessage(R.string.run_route_back_content);
            AlertDialog dialog = builder.create();
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.run_route_back_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    stopRunning();
                    String event;
                    if (isLogin) {
                        event = Event.EVENT_LOGIN_SAVE;
                    } else {
                        event = Event.EVENT_GUEST_SAVE;
                    }
                    // Analytics failures are swallowed so they cannot stop the user leaving.
                    try{
                        MobclickAgent.onEvent(getApplicationContext(), event);
                        AppClickAgent.getInstance(RunRouteActivity.this, ServerConfig.getInstance(), user.getDeviceId()).onClickEvent(event);
                    }catch(Exception ex){
                       ;
                    }
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.run_route_back_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    otherSave = true;
                    RunRouteActivity.this.runRoute.stop();
                    mapView.setKeepScreenOn(false);
                    Intent i = new Intent(RunRouteActivity.this, FeedbackActivity.class);
                    i.putExtra("type", "unsaved");
                    startActivity(i);
                    quitNow();
                    String event;
                    if (isLogin) {
                        event = Event.EVENT_LOGIN_QUIT;
                    } else {
                        event = Event.EVENT_GUEST_QUIT;
                    }
                    try{
                        MobclickAgent.onEvent(getApplicationContext(), event);
                        AppClickAgent.getInstance(RunRouteActivity.this, ServerConfig.getInstance(), user.getDeviceId()).onClickEvent(event);
                    }catch(Exception ex){
                        ;
                    }
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.run_route_back_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else
            super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        this.back();
    }

    /**
     * Acts only while runRoute reports READY. A finished tour shows a toast and closes the
     * activity. Otherwise the method moves to STREET mode in landscape, sends the speed in m/s,
     * starts the route and keeps both containers' screen awake.
     */
    private void startRunning() {
        if (runRoute.getStatus() == RunRouteInternal.Status.READY) {
            if (this.currentTour.isFinished()) {
                Utils.toastMsg(R.string.run_route_finished, getApplicationContext());
                finish();
            } else {
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.switchMode(MixRunRoute.Mode.STREET);
                }
                runRoute.setSpeed(currentSpeed * 1000 / 3600);
                runRoute.start();

                // status becomes RUNNING before hidePopWindow() below, so that call cancels the
                // hide countdown instead of calling startRunning() again.
                status = Status.RUNNING;

                mapView.setKeepScreenOn(true);
                streetView.setKeepScreenOn(true);

                // Zeroing cursor stops a countdown from re-arming: its next tick takes it below 1
                // and posts no further message.
                cursor = 0;
                this.hidePopWindow();


                if (this.is3dStreet)
                    StreetLoadMain.startRunning();

            }
        }
    }

    /**
     * Total steps from every VideoCounter report. It is passed as "count" to the results screen
     * when auto speed is on.
     */
    private int videoCount = 0;
    /**
     * The latest step rate in steps per second; negative values skip the bottom-view update.
     */
    private float videoSpeed = 0;

    /**
     * Does nothing until initialize() has created runRoute. It passes streetViewFileName, which
     * stays null until the street picture upload answers "ok". Mode 1 shows a toast and quits.
     * Modes 0 and 2 stop the camera and open RunRouteFinishedActivity with the tour text and, in
     * auto mode, the step count. Other modes only stop the route.
     */
    private void stopRunning() {
        if (runRoute != null) {
            runRoute.stop(this.streetViewFileName);
            mapView.setKeepScreenOn(false);
            switch (this.runningMode) {

                case 1:
                    Utils.toastMsg(R.string.do_offline_success, getApplicationContext());
                    quitNow();
                    break;

                case 0:
                case 2:
                    this.stopSensor();

                    String tour = this.currentTour.toString();
                    Intent intent = new Intent(getApplicationContext(), RunRouteFinishedActivity.class);
                    intent.putExtra("tour", tour);
                    if (auto_speed)
                        intent.putExtra("count", videoCount);
                    startActivity(intent);
                    quitNow();
                    break;
            }
        }
    }

    /**
     * Reads the tour from the "tour" extra; stopRunning() and runFinish() pass it on through
     * toString().
     */
    private void initialTour() {
        String t = this.getIntent().getStringExtra("tour");
        currentTour = Tour.fromString(t);

    }

    private void initialActionBar() {
        mBar = new ActionBarController(getApplicationContext(), this.getSupportActionBar(), ActionBarController.BarConfig.generate(ActionBarController.BarConfig.BarType.RUNNING));
    }


    private UIUtils.RunningPopViewHolder popHolder;
    private UIUtils.CachePopViewHolder cacheHolder;
    private PopupWindow runningPopWindow;

    /**
     * Builds each holder once and the PopupWindow once. Mode 1 gets the full-screen cache view,
     * whose speed tag starts at 6 km/h. Modes 0 and 2 get the running view, which shows the manual
     * console only when auto speed is off and labels the switch with the mode it would change to.
     * The window is focusable and outside-touchable, and it has a background so a touch outside
     * dismisses it.
     */
    private void initialPopView() {
        OtzLog.i("initial", "pop view");
        switch (this.runningMode) {
            case 1:
                if (cacheHolder == null) {
                    cacheHolder = UIUtils.generateCachePopViewHolder(getApplicationContext());
                    cacheHolder.submit.setOnClickListener(this);
                    cacheHolder.speed.setText(String.format("%d km/h", 6));
                    cacheHolder.speed.setTag(6);
                    cacheHolder.add.setOnClickListener(this);
                    cacheHolder.sub.setOnClickListener(this);
                }

                if (this.runningPopWindow == null) {
                    this.runningPopWindow = new PopupWindow(cacheHolder.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }

                break;
            case 0:
            case 2:
                if (popHolder == null) {
                    this.popHolder = UIUtils.generateRunningPopView(getApplicationContext());

                    popHolder.view.findViewById(R.id.running_auto_switch).setOnClickListener(this);
                    popHolder.switchView.setOnClickListener(this);
                    popHolder.viewSpeed1.setOnClickListener(this);
                    popHolder.viewSpeed2.setOnClickListener(this);
                    popHolder.viewSpeed3.setOnClickListener(this);
                    popHolder.viewSpeed4.setOnClickListener(this);
                    popHolder.viewSpeedAdd.setOnClickListener(this);
                    popHolder.viewSpeedReduce.setOnClickListener(this);
                    popHolder.totalView.setOnClickListener(this);
                    popHolder.stopView.setOnClickListener(this);
                    popHolder.switchMode.setOnClickListener(this);
                }


                if (auto_speed) {
                    this.popHolder.consoleView.setVisibility(View.GONE);
                    this.popHolder.switchMode.setText(getString(R.string.running_mode_manual));
                } else {
                    this.popHolder.consoleView.setVisibility(View.VISIBLE);
                    this.popHolder.switchMode.setText(getString(R.string.running_mode_auto));
                }

                if (this.runningPopWindow == null) {
                    this.runningPopWindow = new PopupWindow(this.popHolder.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                break;
        }

        this.runningPopWindow.setFocusable(true);
        this.runningPopWindow.setOutsideTouchable(true);
        this.runningPopWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        this.runningPopWindow.update();

    }

    /**
     * Does nothing before initialPopView() has run. In modes 0 and 2 outside a run, it starts the
     * what 1 countdown without resetting cursor; when the countdown ends it starts a manual run.
     * During a run it shows the stop button, resets cursor to DELAY and starts the hide countdown.
     * Mode 1 has no countdown. The window opens at the bottom of v.
     */
    private void showPopWindow(View v) {
        if (this.runningPopWindow != null) {
            switch (this.runningMode) {
                case 0:
                case 2:
                    if (this.status != Status.RUNNING) {
                        popHideHandler.sendEmptyMessage(1);
                    } else {
                        this.popHolder.stopView.setVisibility(View.VISIBLE);
                        cursor = DELAY;
                        popHideHandler.sendEmptyMessage(0);
                    }
                    break;
            }
            this.runningPopWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            this.showNotifyMsg();
        }
    }

    /**
     * Closing the popup while READY starts the run; while RUNNING it cancels the hide ticks. The
     * continue toast shows in every case.
     */
    private void hidePopWindow() {
        if (this.runningPopWindow != null)
            this.runningPopWindow.dismiss();
        if (this.status == Status.READY) {
            this.startRunning();
        } else if (this.status == Status.RUNNING) {
            popHideHandler.removeMessages(0);
        }

        this.showContinueMsg();
    }

    // what 0: count down then hide the popup; what 1: count down then start running in manual mode
    private Handler popHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            OtzLog.d(auto_speed + " " + msg.what + " cursor " + cursor);
            switch (msg.what) {
                case 0:

                    cursor--;

                    if (cursor > 0) {
                        popHideHandler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        hidePopWindow();
                    }

                    break;
                case 1:
                    cursor--;

                    // In auto mode this countdown ends without starting anything; the first
                    // VideoCounter report starts the run instead.
                    if (cursor > 0) {
                        popHideHandler.sendEmptyMessageDelayed(1, 1000);
                    } else if (!auto_speed) {
                        startRunning();
                    }
                    break;
            }
        }
    };

    /**
     * In manual mode every change restarts the popup countdown, even if the speed is then
     * rejected, so adjusting speed delays the hide or the start. Negative speeds are ignored, for
     * example 0.05 minus 0.1. The speed is kept in km/h and sent to runRoute in m/s, so 6 km/h
     * becomes about 1.67 m/s. Modes 0 and 2 show it in the popup to one decimal place.
     */
    private void changeSpeed(double speed) {
        if (!auto_speed) {
            cursor = DELAY;
        }
        if (speed < 0)
            return;
        this.currentSpeed = speed;
        if (this.runRoute != null)
            runRoute.setSpeed(this.currentSpeed * 1000 / 3600);

        switch (this.runningMode) {
            case 1:

                break;
            case 0:
            case 2:
                if (popHolder != null) {
                    if (this.popHolder.txtCurrent != null)
                        this.popHolder.txtCurrent.setText(String.format("%.1f", speed));
                }
                break;
        }
    }

    /**
     * In landscape only STREET is accepted, and nothing happens before runRoute exists. MAP hides
     * the street container. MIX shows both and adds the map fragment again. STREET hides the map,
     * removes its fragment and puts the street fragment in full screen. currentMode records the
     * accepted mode.
     */
    private void switchMode(MixRunRoute.Mode mode) {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && mode != MixRunRoute.Mode.STREET)
            return;
        if (runRoute == null)
            return;
        runRoute.setMode(mode);
        if (mode == MixRunRoute.Mode.MAP) {
            streetView.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);
            if (!this.is3dStreet)
                ((OStreetFragment) this.streetFragment).fullScreen(false);
            else
                ((OStreetFragment3d) this.streetFragment).fullScreen(false);
        } else if (mode == MixRunRoute.Mode.MIX) {
            streetView.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.VISIBLE);
            this.getSupportFragmentManager().beginTransaction().add(R.id.run_route_map_container, this.mapFragment).commit();
            if (!this.is3dStreet)
                ((OStreetFragment) this.streetFragment).fullScreen(false);
            else
                ((OStreetFragment3d) this.streetFragment).fullScreen(false);
        } else if (mode == MixRunRoute.Mode.STREET) {
            streetView.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
            this.getSupportFragmentManager().beginTransaction().remove(this.mapFragment).commit();
            if (!this.is3dStreet)
                ((OStreetFragment) this.streetFragment).fullScreen(true);
            else
                ((OStreetFragment3d) this.streetFragment).fullScreen(true);

        }
        this.currentMode = mode;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.running_total_window:
                this.hidePopWindow();
                break;
            case R.id.cache_add_speed:

                // The cache popup keeps its km/h value as an Integer tag; the plus button has no
                // upper bound.
                int current = (Integer) cacheHolder.speed.getTag();
                cacheHolder.speed.setText(String.format("%d km/h", ++current));
                cacheHolder.speed.setTag(current);
                break;
            case R.id.cache_reduce_speed:
                // The minus button stops at 4: from 5 it shows 4, and from 4 the tap is ignored.
                int crt = (Integer) cacheHolder.speed.getTag();
                --crt;
                if (crt >= 4) {
                    cacheHolder.speed.setText(String.format("%d km/h", crt));
                    cacheHolder.speed.setTag(crt);
                }
                break;
            // The tag value becomes the speed in km/h, and the run starts at once.
            case R.id.cache_pop_submit:
                int spd = (Integer) cacheHolder.speed.getTag();
                OtzLog.i("speed", String.valueOf(spd));

                this.changeSpeed(spd);
                this.startRunning();
                break;
            // A tap on any of these surfaces opens the popup over the tapped view.
            case R.id.google_sv_view:
            case R.id.run_route_street_container:
            case R.id.run_route_map_container:
            case R.id.x_panorama_view:
            case R.id.x_street_view:
                this.showPopWindow(view);
                break;
            case R.id.running_pop_speed4:
                this.changeSpeed(4.0);
                break;

            case R.id.running_pop_speed8:
                this.changeSpeed(8.0);
                break;

            case R.id.running_pop_speed6:
                this.changeSpeed(6.0);
                break;
            case R.id.running_pop_speed12:
                this.changeSpeed(12.0);
                break;
            // Steps of 0.1 km/h, so 6.0 becomes 6.1.
            case R.id.running_add_speed:
                this.changeSpeed(currentSpeed + 0.1);
                break;
            case R.id.running_reduce_speed:
                this.changeSpeed(currentSpeed - 0.1);
                break;
            case R.id.running_route_stop:
                if (status == Status.RUNNING)
                    stopRunning();
                this.hidePopWindow();
                break;
            // Only requests an orientation; the resulting configuration change makes
            // onConfigurationChanged() call switchMode(). Pending countdowns are cleared before
            // the popup closes.
            case R.id.running_switch_street:
                if (this.currentMode == MixRunRoute.Mode.MIX) {
                    this.popHolder.switchView.setText(getString(R.string.run_route_switch3));
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    this.popHolder.switchView.setText(getString(R.string.run_route_switch2));
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                this.popHideHandler.removeMessages(0);
                this.popHideHandler.removeMessages(1);
                this.popHideHandler.removeMessages(2);
                this.hidePopWindow();
                break;

            case R.id.running_auto_switch:
                this.changeRunningMode();
                break;
        }
    }

    /**
     * Flips auto_speed. Turning auto on shows the bottom bar, hides the console, restarts
     * recording, clears countdowns and closes the popup, which starts the run if still READY.
     * Turning it off hides the bar, shows the console, stops recording and drops any pending step
     * report so it cannot change the speed afterwards.
     */
    private void changeRunningMode() {
        this.auto_speed = !this.auto_speed;
        if (this.auto_speed) {
            this.bottomView.setVisibility(View.VISIBLE);
            this.popHolder.consoleView.setVisibility(View.INVISIBLE);
            this.popHolder.switchMode.setText(getString(R.string.running_mode_manual));
            if(vc!=null)
                this.vc.startRecording(false);
            this.popHideHandler.removeMessages(0);
            this.popHideHandler.removeMessages(1);
            this.popHideHandler.removeMessages(2);
            this.hidePopWindow();
        } else {
            this.bottomView.setVisibility(View.GONE);
            this.popHolder.consoleView.setVisibility(View.VISIBLE);
            this.popHolder.switchMode.setText(getString(R.string.running_mode_auto));
            if(vc!=null)
                this.vc.stopRecording();

            this.mHandler.removeMessages(2);
        }
    }

    private void initialHeader() {
        this.mBar.getRunningDistance().setText("00.00km");
        this.mBar.getRunningTime().setText("00:00:00");
        this.mBar.getRunningCost().setText("0Cal");
    }



    /**
     * Progress callback from the route, with distance in metres, elapsed milliseconds and cost.
     * 1234 m shows "1.23km". 3,723,000 ms is 3723 s, shown as 01:02:03. Cost is truncated to an
     * integer before "kCal".
     */
    @Override
    public void to(LatLonPoint point, float distance, long milliTime, double cost) {
        this.mBar.getRunningDistance().setText(String.format("%.2fkm", distance / 1000));
        int hour = (int) milliTime / 1000 / 3600;
        int minute = (int) milliTime / 1000 % 3600 / 60;
        int seconds = (int) milliTime / 1000 % 60;
        String time_str = String.format("%02d:%02d:%02d", hour, minute, seconds);
        this.mBar.getRunningTime().setText(time_str);
        this.mBar.getRunningCost().setText(String.format("%dkCal", (int) cost));
    }

    @Override
    public void onMapClick() {
        this.showPopWindow(this.mapView);
    }

    private ArrayList<Long> dt_arrays = new ArrayList<Long>();

    /**
     * Called when the route ends on its own. It follows the same mode branches as stopRunning()
     * but calls finish() directly rather than quitNow().
     */
    @Override
    public void runFinish() {
        mapView.setKeepScreenOn(false);
        switch (this.runningMode) {

            case 1:
                Utils.toastMsg(R.string.do_offline_success, getApplicationContext());
                finish();
                break;

            case 0:
            case 2:
                this.stopSensor();
                String tour = this.currentTour.toString();
                Intent intent = new Intent(getApplicationContext(), RunRouteFinishedActivity.class);
                intent.putExtra("tour", tour);
                if (auto_speed)
                    intent.putExtra("count", videoCount);
                startActivity(intent);
                finish();
                break;
        }

    }

    /**
     * Runs once the map is ready. runRoute gets the map and whether a VideoCounter exists; on the
     * first call this is false, because the counter is created at the end. All three modes build
     * the popup, and manual mode shows it if the route is not running. The VideoCounter is created
     * once, with mHandler and the camera box; a failure to start recording is printed and ignored.
     */
    @Override
    public void viewCreated(AMap map) {
        OtzLog.d("aMap", "create amap finish ");
        map.getUiSettings().setZoomControlsEnabled(false);
        this.runRoute.setAMap(map, this.vc!=null);

        switch (this.runningMode) {
            case 1:
            case 0:
            case 2:
                this.initialPopView();
                if (!this.auto_speed && this.runRoute.getStatus() != RunRouteInternal.Status.RUNNING)
                    this.showPopWindow(this.mapView);
                break;
        }

        if(this.vc==null) {
            this.vc = new VideoCounter(this, mHandler, this.cameraLayout, null);
            try{
                this.vc.startRecording(true);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void viewCreated(SVLoader street) {
        // The loader must be set before initialStreet() runs.
        this.runRoute.setStreetLoader(street);

        if (this.streetFragment.getClass() == GoogleSVFragment.class)
            ((GoogleSVFragment) this.streetFragment).getTotalView().setOnClickListener(this);


        this.runRoute.initialStreet();
    }

    @Override
    public void viewCreated(XStreetViewLoader street) {
        // Same order as the SVLoader case: set the loader, then initialise the street.
        this.runRoute.setxLoader(street);
        this.runRoute.initialStreet();
    }


    @Override
    public void onMapScreenShot(Bitmap bitmap) {

    }

    @Override
    public void cameraChanged() {
    }

    @Override
    public void userClick(String username) {
        UIUtils.startUserActivity(getApplicationContext(), username);
    }


    /**
     * Stopping the camera may throw, including when vc was never created; either way pending
     * messages 0 to 2 are removed from mHandler. stopRunning() and finish() both call it, so it
     * can run twice during one exit.
     */
    private void stopSensor() {
        try {
            this.vc.stopRecording();
        } catch (Exception ex) {
            ;
        }
        this.mHandler.removeMessages(0);
        this.mHandler.removeMessages(1);
        this.mHandler.removeMessages(2);
    }

    /**
     * Stops the sensor, writes back the auto-rotate value saved in onCreate and finishes the
     * activity. With otherSave the tour is uploaded first and System.exit(0) runs from either
     * result callback; otherwise it runs at once.
     */
    @Override
    public void finish() {
        this.stopSensor();
        android.provider.Settings.System.putInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, flag);
        super.finish();
        if (otherSave) {
            this.runRoute.getmTour().updateTour(getApplicationContext(), null,
                    true, null, new IUpdateTourCallback() {

                        @Override
                        public void onUpdateSuccess(JSONObject obj) {
                            System.exit(0);
                        }

                        @Override
                        public void onUpdateFail(JSONObject obj) {
                            System.exit(0);
                        }
                    });
        } else {
            System.exit(0);
        }
    }

    /**
     * If the first decimal digit is 2 and the second is non-zero, the fraction becomes the second
     * digit over ten: 6.25 gives 6 + 5/10 = 6.5. Other values pass unchanged.
     */
    private float fixSpeed(float speed) {
        if ((int) (speed * 10 % 10) == 2 && (int) (speed * 100 % 10) != 0) {
            return (int) speed + ((int) (speed * 100 % 10) / 10f);
        }
        return speed;
    }

    /**
     * The recognised text goes through Utils.checkDistance and is parsed as km/h. After fixSpeed,
     * values above 1 set the speed. Smaller values and any parsing failure, including a null
     * string, show the failure toast.
     */
    @Override
    public void recognizeResult(String result) {
        String speed = Utils.checkDistance(result);
        try {
            float value = Float.parseFloat(speed);
            value = fixSpeed(value);

            if (value > 1) {
                this.changeSpeed(value);
            } else {
                OtzLog.i("recognize", "error1");
                Utils.toastMsg(R.string.audio_recognize_failure, getApplicationContext());
            }
        } catch (Exception e) {
            OtzLog.i("recognize", "error2");
            Utils.toastMsg(R.string.audio_recognize_failure, getApplicationContext());
        }
    }

    @Override
    public void recognizeError() {
        OtzLog.i("recognize", "error3");
        Utils.toastMsg(R.string.audio_recognize_failure, getApplicationContext());
    }

    /*
    /////////////////////street view///////////////////////

    */
    @Override
    public void streetViewFinish(Bitmap streetViewBitMap) {
        // Uploads only the first street picture: picGenerated is set before the request, so later
        // calls skip even if the upload fails. On status "ok", the returned result.name becomes
        // streetViewFileName for stopRunning(); fault replies are ignored.
        if (!this.picGenerated) {
            String streetPic = Utils.bitmaptoString(streetViewBitMap, 50); //需要将Bitmap转换为String再传到服务器
            XrunConnector conn = new XrunConnector(null, ServerConfig.getInstance());
            JSONObject param = new JSONObject();
            try {
                param.put("pic_str", streetPic);
                param.put("tour_id", this.currentTour.getTourID());
                OtzLog.i("pic tourid" + this.currentTour.getTourID());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.picGenerated = true;
            conn.doPost("/tour/put_street_pic", param, new ResponseCallback() {
                @Override
                public void faultHandler(int arg0) {
                }

                @Override
                public void resultHandler(String arg0) {
                }

                @Override
                public void resultJsonHandler(JSONObject json) {
                    try {
                        if (json.getString("status").equals("ok")) {
                            JSONObject result = json.getJSONObject("result");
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

    /**
     * Quit requests from the street view go through back(), so a run in progress still gets the
     * confirmation dialog.
     */
    @Override
    public void quit() {
        back();
    }

    /**
     * In 3D mode this stops StreetLoadMain and quits StreetView instead of calling finish();
     * otherwise quitNormal() finishes the activity.
     */
    private void quitNow() {
        if (this.is3dStreet) {
            StreetLoadMain.stop();
            StreetView.quit();
        } else {
            quitNormal();
        }
    }

    @Override
    public void quitNormal() {
        finish();
    }

    @Override
    public void viewCreated(StreetView svView) {
        // Street loading starts as soon as the 3D view exists.
        StreetLoadMain.start(svView);
    }

    @Override
    public void streetTouch(int x, int y) {
        // The coordinates are only logged; any touch opens the popup over the street container.
        OtzLog.i("Street click", String.format("%d %d", x, y));
        this.showPopWindow(this.streetView);
    }

}
