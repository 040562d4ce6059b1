/*
 * Hosts the app's main screen: a reside side menu whose items swap one fragment at a time into
 * R.id.xrun_main_fragment, plus a title bar whose text and right-hand buttons follow the page
 * shown. onCreate logs into the IM service, registers the new-message receiver, installs the
 * static mainEventHandler and then hands the launch intent to processData, which onNewIntent also
 * calls. processData shows a page, either directly or after fetching the run summary from the
 * server. It then forwards a push intent to another activity, or for later intents picks a page
 * from the action extra. currentPage is the shared state that menu clicks, the right buttons and
 * handler messages all read.
 */
package com.bravenix.xrun.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.LibShare;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.fragment.FriendsFragment;
import com.bravenix.xrun.fragment.HomeFragment;
import com.bravenix.xrun.fragment.ItemsFragment;
import com.bravenix.xrun.fragment.MineFragment;
import com.bravenix.xrun.fragment.MyRouteFragment;
import com.bravenix.xrun.fragment.XrunFragment;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.im.EMInstance;
import com.bravenix.xrun.im.NewMessageReceiver;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;
import com.special.menu.ResideMenu;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends BaseFActivity implements View.OnClickListener,HomeFragment.SwitchFragmentListener {
	/**
	 * Page ids are also passed to generateResideMenuItem and read back as view tags in onClick, so
	 * a tapped item maps straight to a page.
	 */
	private final static int Page_Home=0;
	public final static int Page_Route=1;
	private final static int Page_Friends=2;
	private final static int Page_Setting=3;
	private final static int Page_Device=4;
	private ResideMenu resideMenu;
	/**
	 * Static so routeChange can reach the activity from anywhere; it is null until onCreate has
	 * run and then points at the most recently created instance.
	 */
	public static Handler mainEventHandler;
	private View rightBtnView,rightBtnView2;
	private TextView titleBar;
	private LinearLayout itemHome,itemRoute,itemFriends,itemMine;
	private LinearLayout itemDevice;
	private BroadcastReceiver msgReceiver;
	/**
	 * Set by onClick when the tapped menu item differs from currentPage; closeMenu reads it to
	 * decide whether to reload the shown fragment's data.
	 */
	private boolean page_changed = false;
	private int currentPage = Page_Home;
	private UserInfo user;
	private ImageView headerView;
	private TextView userView,totalTime,totalDistance,totalCost;
	private boolean isTrial;
	/**
	 * Posts message 0, which reloads the fragment only while currentPage is Page_Home; does
	 * nothing before onCreate has set the handler.
	 */
	public static void routeChange() {
		if (null != mainEventHandler) {
			mainEventHandler.sendEmptyMessage(0);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xrun_activity);
		setUpMenu();
		currentPage = Page_Home;
		user = UserInfo.getUser(getApplicationContext());
		OtzLog.i("user", String.valueOf(user.isSessionOK()));
		// Writes the nickname back into the launch intent so later readers of getIntent see it.
		getIntent().putExtra("username", user.getNickname());
		// IM login happens only for a user whose stored info is valid, and uses getIMName rather
		// than the nickname.
		if(user.isValidUserInfo()){
			String username=user.getIMName();
			EMInstance.getInstance().login(username);
		}
		LibShare.init(getApplicationContext(), "YOUR_APP_ID");
		final Intent i=getIntent();
		// isTrial must be read before processData, which uses it to decide whether to fetch the
		// run summary.
		isTrial = i.getBooleanExtra("isTrial", false);
		//register receiver for new messages
		EMInstance im = EMInstance.getInstance();
		msgReceiver = im.getNewMessageReceiver();
		// Registered here and unregistered in onDestroy, so each activity instance holds one
		// registration.
		registerReceiver(msgReceiver, im.getNewMessageIntentFilter());
		im.updateOptions();
		mainEventHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if(currentPage == Page_Home){
						XrunFragment fm=(XrunFragment) getSupportFragmentManager().findFragmentById(R.id.xrun_main_fragment);
						// findFragmentById returns whatever fragment currently fills the
						// container; the cast assumes every hosted fragment is an XrunFragment.
						fm.datareload();
					}
					break;
				default:
					break;
				}
			}
		};
		// Installed before update() is called; the listener takes no action for any update status.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
			        UpdateResponse updateInfo) {
			}
		});
		UmengUpdateAgent.update(getApplicationContext());
		processData(true, i);
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// clearNotify runs before unregistering, and any exception from either step is swallowed
		// so destruction always completes.
		try{
			((NewMessageReceiver)msgReceiver).clearNotify();
			unregisterReceiver(msgReceiver);
		}catch(Exception e){
			
		}
	}
	/**
	 * Shared by onCreate (isOnCreate true) and onNewIntent (false). The first step always shows a
	 * page, either at once or from loadRunInfo's callback. Example: a non-trial user who is not
	 * logged in, or any intent with action "refresh", goes through loadRunInfo; a logged-in user
	 * with no action gets changeFragmentAndSet(currentPage) immediately.
	 */
	private void processData(boolean isOnCreate,Intent i){
		final String action=i.getStringExtra("action");
		if((!isTrial && !user.isLogin()) || "refresh".equals(action)){
			loadRunInfo();
		}else{
			changeFragmentAndSet(currentPage);
		}
		// A push intent stops here, so its action extra is never used for page switching.
		if(processMessages(i))
			return;
		// Only new intents are routed by action; on creation the page chosen above stays. A null
		// action resets to home, unknown actions leave the page as it is, and "new_route" opens
		// NewRouteActivity without changing the page.
		if(!isOnCreate){//handle the onNewIntent action
			OtzLog.i("new", action!=null?action:"null");
			if(action == null){
				changeFragmentAndSet(Page_Home);
			} else if(action.equals("friends")){
				// When loginVerify returns false the page is not changed.
				if(UIUtils.loginVerify(this,"friends"))
					changeFragmentAndSet(Page_Friends);
			}else if(action.equals("route")){
				if(UIUtils.loginVerify(this,"route"))
					changeFragmentAndSet(Page_Route);
			}else if(action.equals("setting")){
				if(UIUtils.loginVerify(this,"setting"))
					changeFragmentAndSet(Page_Setting);
			}else if(action.equals("new_route")){
				newRoute();
			}
		}
	}
	
	@Override
	public void onNewIntent(Intent intent){  
      super.onNewIntent(intent);
      processData(false, intent);
    }
	/**
	 * Returns true only when the "push" extra is the string "true". The intent travels through a
	 * handler message rather than being handled inline, so forwarding runs on a later pass of the
	 * main looper, after processData has shown its page.
	 */
	private boolean processMessages(Intent i){
		String push=i.getStringExtra("push");
		if(push!=null && push.equals("true")){
			Handler messageHandler = new Handler(){
				@Override
				public void handleMessage(Message msg){
					Intent indent=(Intent) msg.obj;
					final String activity = indent.getStringExtra("activity");
					// Only a named class other than this activity is started, so a push aimed at
					// MainActivity is consumed with no further action.
					if(activity != null && !activity.equals(MainActivity.class.getName())){
						try{
							// Any failure resolving or starting the class is silently dropped.
							Class<?> demo = Class.forName(activity);
							Intent intent=new Intent();
							intent.setClass(MainActivity.this, demo);
							// activity_extra is a JSON object whose entries become extras: Integer
							// and Float values keep their types, everything else is stored by
							// toString. Example: {"id":5,"name":"x"} puts int 5 under id and the
							// string "x" under name.
							String extra=indent.getStringExtra("activity_extra");
							if(extra != null){
								try {
									String customString=extra;
						            JSONTokener jsonParser = new JSONTokener(customString);
									JSONObject tour=new JSONObject(jsonParser);
					                Iterator<?> it=tour.keys();
					                while(it.hasNext()){
					                	String key=it.next().toString();
					                	Object value=tour.get(key);
					                	if(value.getClass() == Integer.class)
						        			intent.putExtra(key, ((Integer)value).intValue());
				        				else if(value.getClass() == Float.class)
				        					intent.putExtra(key, ((Float)value).floatValue());
					                	else{
					                		// A "push" key is always written as "false", so the
					                		// started activity never receives push set to "true"
					                		// from here.
					                		if(key.equals("push"))
					                			intent.putExtra(key, "false");
					                		else
					                			intent.putExtra(key, value.toString());
					                	}
					                }
								} catch (Exception e) {
									// Malformed JSON keeps the extras already added and the
									// activity is still started.
									e.printStackTrace();
								}
							}
							startActivity(intent);
						}catch(Exception e){
						}
					}
				}
			};
			Message message=Message.obtain(messageHandler);
			message.obj=i;
			message.what=0;
			message.sendToTarget();
			return true;
		}
		return false;
	}
	/**
	 * Fetches /user/run_summary and copies every field of result into the user's run summary as a
	 * string. Both the success and fault callbacks end with loadUserInfo and
	 * changeFragmentAndSet(currentPage), so a page is shown even when the request fails; a status
	 * other than ok or a JSON error skips only the copy.
	 */
	public void loadRunInfo(){
		XrunConnector conn=new XrunConnector(this, ServerConfig.getInstance());
		conn.doGet("/user/run_summary", new JSONObject(), new ResponseCallback(){
			@Override
			public void resultHandler(String json) {
			}
			@Override
			public void faultHandler(int error) {
				loadUserInfo();
				changeFragmentAndSet(currentPage);
			}
			@Override
			public void resultJsonHandler(JSONObject output) {
				try {
					if(output.getString("status").equals("ok")){
						JSONObject result = output.getJSONObject("result");
						for (Iterator<?> iter = result.keys(); iter.hasNext();){
							String key = (String)iter.next();
							String value = String.valueOf(result.get(key));
							user.getRunSummary().updateSummary(key, value);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loadUserInfo();
				changeFragmentAndSet(currentPage);
			}
		}, "json");
	}
	/**
	 * Re-reads the user from storage, replacing the field, so the menu header shows the latest
	 * saved data; nothing is updated for a user who is not logged in.
	 */
	private void loadUserInfo() {  
		user = UserInfo.getUser(getApplicationContext());
		if(user.isLogin()){
			String imgUrl=user.getProfile();
			// An empty profile URL skips the download and leaves the previous header image.
			if(!"".equals(imgUrl))
				AsyncImageDownloader.asyncHeader(imgUrl, headerView);
			userView.setText(user.getNickname());
			// The gender string is compared with a fixed literal; a match gets R.drawable.user,
			// anything else user_f.
			if(user.getRunnerInfo().getGender().equals("男"))
		        UIUtils.setTextViewImage(userView, R.drawable.user,2);
		    else
		        UIUtils.setTextViewImage(userView, R.drawable.user_f,2);
			if(user.getRunSummary()!=null){
				// Distance is divided by 1000.0 before formatting, so a stored 2500 is passed as
				// 2.5; spend time is truncated to int seconds.
				totalDistance.setText(UIUtils.fixDoubleDistance(user.getRunSummary().getDistance()/1000.0));
				totalTime.setText(Utils.secondToDurationEng((int)user.getRunSummary().getSpendtime()));
				totalCost.setText(String.valueOf(user.getRunSummary().getCost()));
			}
		}
	}
	private void newRoute() {
		Intent ii=new Intent();
		ii.setClass(getApplicationContext(), NewRouteActivity.class);
		startActivity(ii);
	}
	/**
	 * Builds the menu header, the five page items and the title-bar buttons. It must run before
	 * changeFragmentAndSet or loadUserInfo, since both use the views assigned here.
	 */
	private void setUpMenu()
	{
		LayoutInflater toolbarInflater = LayoutInflater.from(getApplicationContext());
		View toolbarView = toolbarInflater.inflate(R.layout.user_view, null);
		toolbarView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Tapping the header opens MineActivity only for a logged-in user.
				if(user.isLogin()){
					Intent i=new Intent();
					i.setClass(getApplicationContext(), MineActivity.class);
					startActivity(i);
				}
			}
		});
		headerView = (ImageView) toolbarView.findViewById(R.id.image_header);
		userView = (TextView)toolbarView.findViewById(R.id.username);
		totalDistance = (TextView)toolbarView.findViewById(R.id.total_distance);
		totalTime = (TextView)toolbarView.findViewById(R.id.total_time);
		totalCost = (TextView)toolbarView.findViewById(R.id.total_cost);
		titleBar = (TextView)findViewById(R.id.xrun_title_bar_txt); 
		resideMenu = new ResideMenu(getApplicationContext());
		resideMenu.setMenuBackground(R.drawable.userinfo_bg);
		resideMenu.attachToActivity(this);
		resideMenu.setShadowVisible(true);
		resideMenu.setHeaderView(toolbarView);
		resideMenu.setHeaderViewHeight(getResources().getDimensionPixelSize(R.dimen.userinfo_height));
		resideMenu.setScaleValue(0.6f);
		resideMenu.setMenuMarginTop(getResources().getDimensionPixelSize(R.dimen.reside_menu_item_topmargin));
		resideMenu.setShadowVisible(false);
		itemHome     = UIUtils.generateResideMenuItem(getApplicationContext(), R.drawable.menu_home, R.string.recommend,Page_Home);
		itemFriends  = UIUtils.generateResideMenuItem(getApplicationContext(), R.drawable.menu_friends, R.string.friends,Page_Friends);
        itemRoute = UIUtils.generateResideMenuItem(getApplicationContext(), R.drawable.menu_found, R.string.my_route,Page_Route);
        itemMine = UIUtils.generateResideMenuItem(getApplicationContext(), R.drawable.menu_setting, R.string.setting,Page_Setting);
        itemDevice = UIUtils.generateResideMenuItem(getApplicationContext(), R.drawable.menu_mall, R.string.device,Page_Device);
        itemHome.setOnClickListener(this);
        itemFriends.setOnClickListener(this);
        itemMine.setOnClickListener(this);
        itemRoute.setOnClickListener(this);
        itemDevice.setOnClickListener(this);
        // Items appear in the order added here, which differs from the order of the page ids.
        resideMenu.addMenuItem(itemHome);
        resideMenu.addMenuItem(itemRoute);
        resideMenu.addMenuItem(itemFriends);
        resideMenu.addMenuItem(itemMine);	
        resideMenu.addMenuItem(itemDevice);
        resideMenu.setMenuListener(new ResideMenu.OnMenuListener() {
			@Override public void openMenu()	{ }
			@Override
			public void closeMenu() 	{ 
				// Reload waits for the menu to close; an unchanged page is not reloaded, and any
				// error finding or casting the fragment is ignored.
				if(page_changed){
					try{
						XrunFragment fm=(XrunFragment) getSupportFragmentManager().findFragmentById(R.id.xrun_main_fragment);
						fm.loadData();
					}catch(Exception e){}
				}
			}
		});
        findViewById(R.id.xrun_title_bar_left_menu).setOnClickListener(
			new View.OnClickListener()
			{
			  @Override
			  public void onClick(View view)
			  {
				resideMenu.openMenu();
			  }
			});
        rightBtnView = findViewById(R.id.xrun_add_route);
        rightBtnView2 = findViewById(R.id.xrun_add_route2);
        // One listener serves both right buttons; its action depends on currentPage at click time,
        // and pages other than home and friends ignore the click.
        View.OnClickListener listener=new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						switch (currentPage) {
						case Page_Home:
							newRoute();
							break;
						case Page_Friends:
							Intent friendsIntent = new Intent(view.getContext(), AddFriendsActivity.class);
							startActivity(friendsIntent);
							break;
						default:
							break;
						}
					}
		};
		rightBtnView.setOnClickListener(listener);
		rightBtnView2.setOnClickListener(listener);
	}
	// let the reside menu handle all touch events
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// super.dispatchTouchEvent is not called here; the menu's return value is what the
		// framework receives.
		return resideMenu.dispatchTouchEvent(ev);
	}
	@Override
	public void onClick(View view) {
		// The cast needs an Integer tag, which is unboxed and compared with currentPage.
		page_changed = ((Integer)view.getTag()) != currentPage; 
		if(page_changed){
			// Most pages are switched with loadLater true, which pairs with the loadData call in
			// closeMenu; settings uses the one-argument form.
			switch((Integer)view.getTag()){
			case Page_Route:
				if(UIUtils.loginVerify(this,"route"))
					changeFragmentAndSet(Page_Route,true);
				break;
			case Page_Friends:
				if(UIUtils.loginVerify(this,"friends"))
					changeFragmentAndSet(Page_Friends,true);
				break;
			case Page_Home:
				changeFragmentAndSet(Page_Home,true);
				break;
			case Page_Setting:
				if(UIUtils.loginVerify(this,"setting"))
					changeFragmentAndSet(Page_Setting);
				break;
			case Page_Device:
				changeFragmentAndSet(Page_Device,true);
				break;
			default:
				break;
			}
		}
		// The menu closes on every item tap, even when the current page was tapped.
		resideMenu.closeMenu();
	}
	@Override
	public void changeFragmentAndSet(final int pageType){
		changeFragmentAndSet(pageType, false);
	}
	/**
	 * Each case sets the title, currentPage, both right buttons and the fragment together, so they
	 * stay in step. Route, friends and settings change nothing at all when loginVerify fails,
	 * leaving currentPage as it was. Unknown ids fall back to a home page built with the
	 * no-argument constructor.
	 */
	public void changeFragmentAndSet(final int pageType,final boolean loadLater){
		switch (pageType) {
		case Page_Home:
			titleBar.setText(getString(R.string.recommend));
			currentPage = Page_Home;
			rightBtnView.setVisibility(View.GONE);
			rightBtnView2.setVisibility(View.VISIBLE);
			changeFragment(new HomeFragment(loadLater, this));
			break;
		case Page_Route:
			// The route page verifies under the key "find", not "route".
			if(UIUtils.loginVerify(this,"find")){
				titleBar.setText(getString(R.string.my_route));
				currentPage=Page_Route;
				rightBtnView.setVisibility(View.GONE);
				rightBtnView2.setVisibility(View.GONE);
				changeFragment(new MyRouteFragment(loadLater));
			}
			break;
		case Page_Friends:
			if(UIUtils.loginVerify(this,"friends")){
				titleBar.setText(getString(R.string.friends_title));
				currentPage = Page_Friends;
				rightBtnView.setVisibility(View.VISIBLE);
				rightBtnView2.setVisibility(View.GONE);
				((ImageView) rightBtnView).setImageResource(R.drawable.users);
				changeFragment(new FriendsFragment(loadLater));
			}
			break;
		case Page_Setting:
			if(UIUtils.loginVerify(this,"setting")){
				titleBar.setText(getString(R.string.setting_title));
				currentPage = Page_Setting;
				rightBtnView.setVisibility(View.GONE);
				rightBtnView2.setVisibility(View.GONE);
				changeFragment(new MineFragment());
			}
			break;
		case Page_Device:
			titleBar.setText(getString(R.string.device));
			currentPage = Page_Device;
			rightBtnView.setVisibility(View.GONE);
			rightBtnView2.setVisibility(View.GONE);
			changeFragment(new ItemsFragment(loadLater));
			break;
		default:
			titleBar.setText(getString(R.string.home_title));
			currentPage = Page_Home;
			rightBtnView.setVisibility(View.GONE);
			rightBtnView2.setVisibility(View.VISIBLE);
			changeFragment(new HomeFragment());
			break;
		}
	}
	public void changeFragment(XrunFragment targetFragment){
		// Clears the menu's ignored views left from the previous page before the new fragment is
		// shown.
		resideMenu.clearIgnoredViewList();
		try {
			FragmentManager fm=getSupportFragmentManager();
			// Replacing under the single tag "fragment" keeps one page fragment in the container;
			// any exception from the commit is only printed.
			fm.beginTransaction()
			.replace(R.id.xrun_main_fragment, targetFragment, "fragment")
			.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
			.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public ResideMenu getResideMenu(){
		return resideMenu;
	}
	@Override
	public void onBackPressed() {
		// Back opens the menu first; a second back while it is open finishes the activity.
		if(resideMenu.isOpened())
			finish();
		else
			resideMenu.openMenu();
	}
	@Override
	public void onResume(){
		super.onResume();
		// Refreshes the menu header each time the activity returns to the foreground, including
		// after returning from another activity.
		loadUserInfo();
	}
	/**
	 * Compresses as PNG, a lossless format for which Android ignores the quality value, then
	 * Base64-encodes with DEFAULT flags, which insert line breaks.
	 */
	public String bitmaptoString(Bitmap bitmap, int bitmapQuality) {   
	    String string = null;   
	    ByteArrayOutputStream bStream = new ByteArrayOutputStream();   
	    bitmap.compress(Bitmap.CompressFormat.PNG, bitmapQuality, bStream);
	    byte[] bytes = bStream.toByteArray();   
	    string = Base64.encodeToString(bytes, Base64.DEFAULT);   
	    return string;   
	}
}
