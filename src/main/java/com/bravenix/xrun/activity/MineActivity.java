/*
 * Shows the signed-in user's profile, run totals and a stats chart, which is drawn by a local HTML
 * page in a WebView. onCreate builds the views and loads the page; when the page finishes loading,
 * loadData sends the chosen time scope and up to two metric types to "/user/stats". The response
 * callback reshapes the result with getDataJSONStr and passes it to the page through the
 * JSinterface bridge. Metric and scope taps change the static activeData and timeScope, redraw the
 * buttons and fetch again, so the chart always matches the current selection.
 */
package com.bravenix.xrun.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.model.JSinterface;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineActivity extends BaseSLActivity implements View.OnClickListener {
	
	private JSinterface jsInterface;
	private ResponseCallback callback;
	
	private XrunConnector conn;
	
	private static final String DISTANCE = "distance";
	
	private static final String COST = "cost";
	
	private static final String TIME = "spendtime";
	
	private static final String SPEED = "speed";

	private static final String WEIGHT = "weight";
	
	/**
	 * Static and never reset in onCreate, so the scope chosen on one visit is still selected on
	 * the next one.
	 */
	private static String timeScope = "week";
	
	private static final String WEEK = "week";
	
	private static final String MONTH = "month";
	
	private static final String QUARTER = "quarter";

	/**
	 * Static, so the chart's metric selection is shared by every instance; onCreate starts it
	 * anew. Its order decides which entry is evicted first.
	 */
	private static ArrayList<String> activeData = new ArrayList<String>();
	
	private UserInfo user;
	
	private TextView username;
	
	private TextView txtDistance;
	
	private TextView txtTime;
	
	private TextView txtCost;
	
	private TextView txtWeight;
	
	private WebView chart;
	
	private TextView weekBtn;
	
	private TextView monthBtn;
	
	private TextView quarterBtn;
	
	private TextView txtSpeed;
	
	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_activity);
		
		// The right-hand action bar icon is the settings entry; its click is wired at the end of
		// onCreate and opens MineEditActivity.
		ActionBarController.BarConfig barConfig = ActionBarController.BarConfig.generate(ActionBarController.BarConfig.BarType.USER);
		barConfig.setRightResourceId(R.drawable.mine_setting);
		ActionBarController bar = new ActionBarController(
				getApplicationContext(), getSupportActionBar(), barConfig);
		bar.setBackListener(mBackLsn);
		
		username = (TextView)findViewById(R.id.mine_username);
		txtWeight = (TextView)findViewById(R.id.mine_weight);
		txtDistance = (TextView)findViewById(R.id.mine_total_distance);
		txtTime = (TextView)findViewById(R.id.mine_total_time);
		txtCost = (TextView)findViewById(R.id.mine_total_cost);
		txtSpeed = (TextView)findViewById(R.id.mine_average_speed);
		
		chart = (WebView)findViewById(R.id.chart_view);

		chart.setHorizontalScrollBarEnabled(false);//水平不显示  
		chart.setVerticalScrollBarEnabled(false); //垂直不显示  
		chart.setBackgroundColor(getResources().getColor(R.color.transparent));
		
		WebSettings webSettings = chart.getSettings();  //获得用于控制WebView的WebSettings，对WebView进行配置
		webSettings.setDefaultTextEncodingName("UTF-8");   //设定文字编码
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  //单行显示
		 
		Handler handler = new Handler();
		jsInterface = new JSinterface(this, handler, chart);
		// Makes jsInterface reachable from the chart page's JavaScript under the name "myObject".
		chart.addJavascriptInterface(jsInterface, "myObject");
		
		chart.setWebViewClient(new WebViewClient(){
		    
		    @Override
		     public void onPageFinished(WebView view, String url) {
		        // 页面加载完成后加载图表数据
		         super.onPageFinished(view, url);		         
		         // Waiting for onPageFinished before the first fetch means the chart page exists
		         // before any data reaches it through jsInterface.
		         loadData();
		     }
		  });
		
		// Each visit starts from an empty selection, and these two calls start the chart with
		// distance and cost. They must run after setContentView because toggleBtn looks up the
		// icon views.
		activeData.clear();
		updateBtnStatus(DISTANCE);
		updateBtnStatus(COST);
		
		monthBtn = (TextView) findViewById(R.id.scope_month);
		monthBtn.setOnClickListener(this);
		
		quarterBtn = (TextView) findViewById(R.id.scope_quarter);
		quarterBtn.setOnClickListener(this);
		
		weekBtn = (TextView) findViewById(R.id.scope_week);
		weekBtn.setOnClickListener(this);
		// Must run after all three scope buttons are looked up, because updateScopeStatus styles
		// each of them.
		updateScopeStatus(timeScope);
		
		conn = new XrunConnector(null, ServerConfig.getInstance());
		
		callback = new ResponseCallback(){
			@Override
			public void resultHandler(String json) {
			}

			@Override
			public void resultJsonHandler(JSONObject json) {
				// Only a status of "ok" is forwarded to the chart. Other statuses, parse errors
				// and faults (faultHandler is empty) leave the current chart unchanged.
				try {
					String status = json.getString("status");
					if(status.equals("ok")){
						String JSONStr = getDataJSONStr(json);
						
						jsInterface.addData(JSONStr);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void faultHandler(int code) {
			}
			
		};
		
		 
		String url = "file:///android_asset/ichartjs/index.html"; 
		chart.loadUrl(url);
		
		findViewById(R.id.action_right_label).setOnClickListener(this);
		findViewById(R.id.weight_btn).setOnClickListener(this);
		findViewById(R.id.cost_btn).setOnClickListener(this);
		findViewById(R.id.time_btn).setOnClickListener(this);
		findViewById(R.id.distance_btn).setOnClickListener(this);
		findViewById(R.id.speed_btn).setOnClickListener(this);
		
		user = UserInfo.getUser(this);
		
		loadUserInfo();

		loadRunInfo();

	}
	
	/**
	 * Resets all three scope buttons to the plain style, then highlights the one matching type. An
	 * unrecognized type leaves all three plain.
	 */
	private void updateScopeStatus(String type) {
		weekBtn.setTextColor(getResources().getColor(R.color.run_stats_scope_text));
		weekBtn.setBackgroundResource(R.color.transparent);
		
		monthBtn.setTextColor(getResources().getColor(R.color.run_stats_scope_text));
		monthBtn.setBackgroundResource(R.color.transparent);
		
		quarterBtn.setTextColor(getResources().getColor(R.color.run_stats_scope_text));
		quarterBtn.setBackgroundResource(R.color.transparent);
		
		
		if(type.equals(WEEK)){
			weekBtn.setTextColor(getResources().getColor(R.color.white));
			weekBtn.setBackgroundResource(R.drawable.xrun_run_stats_scope_left_bg);
		}else if(type.equals(MONTH)){
			monthBtn.setTextColor(getResources().getColor(R.color.white));
			monthBtn.setBackgroundResource(R.color.actionbar_user);
		}else if(type.equals(QUARTER)){
			quarterBtn.setTextColor(getResources().getColor(R.color.white));
			quarterBtn.setBackgroundResource(R.drawable.xrun_run_stats_scope_right_bg);
		}
	}
	
	//update the button bg and array
	private void updateBtnStatus(String type){
		// Tapping a metric toggles it, but at most two stay selected and the oldest is dropped
		// first. Example: with [distance, cost], tapping time gives [distance, cost, time]; the
		// size exceeds 2, so distance is removed, giving [cost, time]. Its icon turns off and the
		// time icon turns on. Tapping cost next removes it, leaving [time].
		int key = activeData.indexOf(type);
		String removeData = "";
		String addData = "";
		if(key != -1){
			removeData = activeData.remove(key).toString();
		}else {
			activeData.add(type);
			addData = type;
			if(activeData.size() > 2){
				removeData = activeData.remove(0).toString();
			}
		}
		OtzLog.i("activeData:" + activeData.toString());
		
		// removeData and addData keep their initial values when nothing was removed or added, so
		// only the icons that actually changed are redrawn.
		if(!removeData.equals("")){
			toggleBtn(removeData, false);
			OtzLog.i("remove:" + removeData);
		}
		
		if(!addData.equals("")){
			toggleBtn(addData, true);
			OtzLog.i("add:" + addData);
		}
		
	}
	
	/**
	 * Maps a metric to its icon view and to the active or inactive drawable. For an unknown type
	 * resId stays -1 and no view is touched.
	 */
	private void toggleBtn(String type, boolean active){
		int resId = -1;
		int imgId = -1;
		
		if(type.equals(WEIGHT)){
			resId = R.id.weight_btn_icon;	
			if(active){
				imgId = R.drawable.user_weight_active;
			}else {
				imgId = R.drawable.user_weight;
			}
		}else if(type.equals(COST)){
			resId = R.id.cost_btn_icon;
			if(active){
				imgId = R.drawable.user_cost_active;
			}else {
				imgId = R.drawable.user_cost;
			}
		}else if(type.equals(DISTANCE)){
			resId = R.id.distance_btn_icon;
			if(active){
				imgId = R.drawable.user_distance_active;
			}else {
				imgId = R.drawable.user_distance;
			}
		}else if(type.equals(TIME)){
			resId = R.id.time_btn_icon;
			if(active){
				imgId = R.drawable.user_time_active;
			}else {
				imgId = R.drawable.user_time;
			}
		}else if(type.equals(SPEED)){
			resId = R.id.speed_btn_icon;
			if(active){
				imgId = R.drawable.user_speed_active;
			}else {
				imgId = R.drawable.user_speed;
			}
		}
		
		if(resId != -1){
		  ImageView btn = (ImageView)findViewById(resId);
		  btn.setImageResource(imgId);
		}	
	}
	
	public void loadRunInfo(){
		OtzLog.i(user.getRunSummary().getParams().toString());
		// Distance is divided by 1000 before formatting. This fits a value stored in metres and
		// shown in kilometres.
		txtDistance.setText(UIUtils.fixDoubleDistance(user.getRunSummary().getDistance()/1000.0));
		txtTime.setText(Utils.secondToDurationEng((int)user.getRunSummary().getSpendtime()));				
		txtCost.setText(UIUtils.fixIntCost((int)user.getRunSummary().getCost()));
		double spendtime = user.getRunSummary().getSpendtime();
		// Distance × 3.6 / seconds converts metres per second to km/h. For example, 5000 and 1800
		// give 18000 / 1800 = 10.0km/h. A spendtime of zero or less shows 0.0 instead of dividing
		// by zero.
		String speed = String.format("%.1fkm/h", spendtime > 0 ? (user.getRunSummary().getDistance() * 3.6) / spendtime : 0.0);
		txtSpeed.setText(speed);
	}
	
	/**
	 * Subtracts the birth year from the current year, then lowers the result by one if this year's
	 * birthday has not yet come. Example: birth month 8, day 20 and today month 8, day 10 are in
	 * the same month with an earlier day, so the result drops by one. Any parse or other exception
	 * is logged, and 0 is returned.
	 */
	public int calculateAge(String birth) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		int age = 0;
		try {
			Date birthDay = simpleDateFormat.parse(birth);
			Calendar cal = Calendar.getInstance();

			if (cal.before(birthDay)) {
				throw new IllegalArgumentException(
						"The birthDay is before Now.It's unbelievable!");
			}

			int yearNow = cal.get(Calendar.YEAR);
			int monthNow = cal.get(Calendar.MONTH) + 1;
			int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
			cal.setTime(birthDay);
								
			int yearBirth = cal.get(Calendar.YEAR);
			int monthBirth = cal.get(Calendar.MONTH) + 1;
			int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
			
			age = yearNow - yearBirth;
			
			// Both months are shifted by +1 the same way, so only their relative order matters
			// here.
			if (monthNow <= monthBirth) {
				if (monthNow == monthBirth) {
					if (dayOfMonthNow < dayOfMonthBirth) {
						age--;
					}
				} else {
					age--;
				}
			}

		} catch (Exception e) {
			OtzLog.e(e.toString());
		}
		return age;
	}
	
	public void loadUserInfo(){
		String profile = user.getProfile();
		OtzLog.i("profile", profile);
		OtzLog.i(user.getParams().toString());
		username.setText(user.getNickname());
		
		// The weight is formatted into the mine_weight_label string resource, which must hold a
		// matching format specifier.
		String weightStr = String.format(getString(R.string.mine_weight_label), user.getRunnerInfo().getWeight());
		txtWeight.setText(weightStr);
	}
	
	
	/**
	 * Builds the request from the shared static state. Types are joined with a trailing comma, so
	 * [distance, cost] is sent as "distance,cost," and an empty selection sends an empty string.
	 * The reply arrives later in callback, not here.
	 */
	public void loadData(){
		
		JSONObject params = new JSONObject();
		String types = "";
		for(String str : activeData){
			types += str + ",";
		}
		OtzLog.i(timeScope + " " + types);
		
		try {
			params.put("scope", timeScope);
			params.put("types", types);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		conn.doGet("/user/stats", params, callback, "json");
	}
	
	/**
	 * Expects "result" to be an array of [type, values] pairs, plus a "coe" object that is passed
	 * on unchanged. Example: [["distance",[1,2]]] becomes
	 * {"name":"distance","color":"#FFC200","line_width":1,"value":[1,2],"text":"里程"} inside a new
	 * "result" array. A JSONException makes the method return null, and the callback then passes
	 * that null to addData.
	 */
	public String getDataJSONStr(JSONObject JSONObj){
		String jsonStr = null;
		try {
			JSONArray resultObj = JSONObj.getJSONArray("result");
			JSONObject coeObj = JSONObj.getJSONObject("coe");
			
			JSONObject dataObj = new JSONObject();
			JSONArray resultArray = new JSONArray();
			
			for(int i =0; i < resultObj.length(); i++){
				JSONArray arr = resultObj.getJSONArray(i);
				String type = arr.getString(0);
				JSONArray valArr = arr.getJSONArray(1);
				
				JSONObject data = new JSONObject();
				data.put("name", type);
				data.put("color", getColor(type));
				data.put("line_width", 1);
				data.put("value", valArr);
				data.put("text", getName(type));
				
				resultArray.put(data);
			}
			
			dataObj.put("result", resultArray);
			dataObj.put("coe", coeObj);
			Log.i("resutl coe", dataObj.toString());
			jsonStr = dataObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonStr;
	}
	
	/**
	 * Chart line color per metric. An unknown type gives an empty string.
	 */
	private String getColor(String type){
		String color = "";
		if(type.equals(WEIGHT)){
			color = "#00BEF5";
		}else if(type.equals(COST)){
			color = "#FF4D00";
		}else if(type.equals(DISTANCE)){
			color = "#FFC200";
		}else if(type.equals(TIME)){
			color = "#00D0B9";
		}else if(type.equals(SPEED)){
			color = "#75CD46";
		}
		return color;
	}
	
	/**
	 * Chart legend label per metric. An unknown type gives an empty string.
	 */
	private String getName(String type){
		String name = "";
		if(type.equals(WEIGHT)){
			name = "体重";
		}else if(type.equals(COST)){
			name = "消耗";
		}else if(type.equals(DISTANCE)){
			name = "里程";
		}else if(type.equals(TIME)){
			name = "时长";
		}else if(type.equals(SPEED)){
			name = "速度";
		}
		return name;
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.action_right_label:
			Intent i = new Intent(getApplicationContext(), MineEditActivity.class);
			startActivity(i);
			break;
		case R.id.scope_week:
			// timeScope is updated before loadData runs, because loadData reads it to build the
			// request.
			timeScope = WEEK;
			updateScopeStatus(timeScope);
			loadData();
			break;
		case R.id.scope_month:
			timeScope = MONTH;
			updateScopeStatus(timeScope);
			loadData();
			break;
		case R.id.scope_quarter:
			timeScope = QUARTER;
			updateScopeStatus(timeScope);
			loadData();
			break;
		case R.id.weight_btn:
			// Each metric tap first updates activeData and its icons, then fetches again, so the
			// request carries the new selection.
			updateBtnStatus(WEIGHT);
			loadData();
			break;
		case R.id.cost_btn:
			updateBtnStatus(COST);
			loadData();
			break;
		case R.id.distance_btn:
			updateBtnStatus(DISTANCE);
			loadData();
			break;
		case R.id.time_btn:
			updateBtnStatus(TIME);
			loadData();
			break;
		case R.id.speed_btn:
			updateBtnStatus(SPEED);
			loadData();
			break;
		default:
			break;
		}		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Re-reads the UserInfo object obtained in onCreate. Returning from another screen
		// therefore refreshes the labels without fetching the user again.
		loadUserInfo();
		
		loadRunInfo();
		
	}
	
}
