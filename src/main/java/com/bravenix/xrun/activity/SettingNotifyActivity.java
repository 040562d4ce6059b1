/*
 * Shows and edits the user's notification switches, keeping the server's notification config and
 * the local SettingPrefrence in step. On open it shows a progress dialog and fetches the config.
 * Whether that fetch succeeds or fails, the dialog is closed, and every toggle is set from
 * SettingPrefrence and bound to onClick. Each toggle click posts just that one flag as "on" or
 * "off", and the values the server returns are written back to SettingPrefrence. The master
 * "notify_flag" value drives showDetail, which enables or greys out the six detailed switches and
 * their labels.
 */
package com.bravenix.xrun.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.prefrence.SettingPrefrence;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingNotifyActivity extends BaseSLActivity implements View.OnClickListener, UIUtils.LoaderOperation {
	private ProgressDialog progress;
	private SettingPrefrence setting;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting_notify_activity);
		ActionBarController.BarConfig config = ActionBarController.BarConfig.generate(this.getString(R.string.setting_notify_title), null);
		ActionBarController mBar = new ActionBarController(this.getApplicationContext(), this.getSupportActionBar(), config);
		mBar.setBackListener(this.mBackLsn);
		setting = SettingPrefrence.getInstance(this.getApplicationContext());
		this.showProgress(R.string.load_notify_config);
		loadConfig();
	}
	/**
	 * The dialog is kept in progress so dismissProgress can close it; calling this again replaces
	 * the reference.
	 */
	private void showProgress(int resourceId) {
		progress = ProgressDialog.show(this, null, this.getApplicationContext().getResources().getString(resourceId));
	}
	private void dismissProgress() {
		if(progress != null) {
			progress.dismiss();
		}
	}
	
	/**
	 * Runs only after loadConfig's reply or fault, so listeners are attached only once the load
	 * has ended. Each toggle shows the stored value for its key, either fresh from the server or
	 * left from earlier.
	 */
	private void setConfig() {
		ToggleButton messageButton = (ToggleButton)findViewById(R.id.setting_notify_message);
		messageButton.setChecked(setting.getValue("notify_flag"));
		messageButton.setOnClickListener(this);
		ToggleButton commentButton = (ToggleButton)findViewById(R.id.setting_notify_comment);
		commentButton.setChecked(setting.getValue("comment_flag"));
		commentButton.setOnClickListener(this);
		ToggleButton followButton = (ToggleButton)findViewById(R.id.setting_notify_follow);
		followButton.setChecked(setting.getValue("follow_flag"));
		followButton.setOnClickListener(this);
		ToggleButton tagButton = (ToggleButton)findViewById(R.id.setting_notify_mark);
		tagButton.setChecked(setting.getValue("mark_flag"));
		tagButton.setOnClickListener(this);
		ToggleButton nightButton = (ToggleButton)findViewById(R.id.setting_notify_night);
		nightButton.setChecked(setting.getValue("night_flag"));
		nightButton.setOnClickListener(this);
		ToggleButton soundButton = (ToggleButton)findViewById(R.id.setting_notify_sound);
		soundButton.setChecked(setting.getValue("sound_flag"));
		soundButton.setOnClickListener(this);
		ToggleButton vibrateButton = (ToggleButton)findViewById(R.id.setting_notify_vel);
		vibrateButton.setChecked(setting.getValue("vel_flag"));
		vibrateButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_notify_message:
			updateSet("notify_flag", (ToggleButton) v);
			break;
		case R.id.setting_notify_mark:
			updateSet("mark_flag", (ToggleButton) v);
			break;
		case R.id.setting_notify_follow:
			updateSet("follow_flag", (ToggleButton) v);
			break;
		case R.id.setting_notify_comment:
			updateSet("comment_flag", (ToggleButton) v);
			break;
		case R.id.setting_notify_sound:
			updateSet("sound_flag", (ToggleButton) v);
			break;
		case R.id.setting_notify_vel:
			updateSet("vel_flag", (ToggleButton) v);
			break;
		case R.id.setting_notify_night:
			updateSet("night_flag", (ToggleButton) v);
			break;
		}
	}
	/**
	 * Leaves the master message toggle alone. A true flag uses the normal text color and a false
	 * flag the disabled color, for every detail label plus the night label.
	 */
	private void showDetail(boolean flag) {
		ToggleButton commentButton = (ToggleButton)findViewById(R.id.setting_notify_comment);
		commentButton.setEnabled(flag);
		ToggleButton followButton = (ToggleButton)findViewById(R.id.setting_notify_follow);
		followButton.setEnabled(flag);
		ToggleButton tagButton = (ToggleButton)findViewById(R.id.setting_notify_mark);
		tagButton.setEnabled(flag);
		ToggleButton nightButton = (ToggleButton)findViewById(R.id.setting_notify_night);
		nightButton.setEnabled(flag);
		ToggleButton soundButton = (ToggleButton)findViewById(R.id.setting_notify_sound);
		soundButton.setEnabled(flag);
		ToggleButton vibrateButton = (ToggleButton)findViewById(R.id.setting_notify_vel);
		vibrateButton.setEnabled(flag);
		int textColor;
		if(flag) {
			textColor = R.color.username_text_color;
			
		} else {
			textColor = R.color.text_disabled_color;
		}
		TextView text = (TextView)findViewById(R.id.setting_notify_comment_text);
		text.setTextColor(this.getResources().getColor(textColor));
		text = (TextView)findViewById(R.id.setting_notify_follow_text);
		text.setTextColor(this.getResources().getColor(textColor));
		text = (TextView)findViewById(R.id.setting_notify_mark_text);
		text.setTextColor(this.getResources().getColor(textColor));
		text = (TextView)findViewById(R.id.setting_notify_night_text);
		text.setTextColor(this.getResources().getColor(textColor));
		text = (TextView)findViewById(R.id.setting_notify_sound_text);
		text.setTextColor(this.getResources().getColor(textColor));
		text = (TextView)findViewById(R.id.setting_notify_vel_text);
		text.setTextColor(this.getResources().getColor(textColor));
		text = (TextView)findViewById(R.id.setting_notify_night_label);
		text.setTextColor(this.getResources().getColor(textColor));
	}
	
	private void updateSet(String flag, ToggleButton button) {
		XrunConnector conn = new XrunConnector(getApplicationContext(), ServerConfig.getInstance());
		JSONObject param = new JSONObject();
		try {
			// The body is {"configs": {flag: "on"|"off"}}; for example, turning sound off sends
			// {"configs": {"sound_flag": "off"}}.
			JSONObject conf = new JSONObject();
			conf.put(flag, (button.isChecked()? "on":"off"));
			param.put("configs", conf);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		conn.doPost("/user/notify_config", param, new ResponseCallback () {

			@Override
			public void faultHandler(int arg0) {
				Utils.toastMsgForInternet(arg0, getApplicationContext());
			}

			@Override
			public void resultHandler(String arg0) {
				
			}

			@Override
			public void resultJsonHandler(JSONObject arg0) {
				try {
					// Only a status of "ok" stores anything. Any other status shows a save
					// failure, and the stored settings stay as they were while the toggle keeps
					// its clicked state.
					if(arg0.getString("status").equals("ok")) {
						JSONObject result = arg0.getJSONObject("result");
						Iterator<?> iter = result.keys();
						while(iter.hasNext()) {
							String key = iter.next().toString();
							boolean value;
							// Any value other than "on" is stored as false.
							if(result.getString(key).equals("on")) 
								value = true;
							else value = false;
							OtzLog.i(key);
							setting.setValue(key, value);
							// Changing the master key re-evaluates the detail switches right away.
							if(key.equals("notify_flag")) {
								if(value) {
									showDetail(true);
								}
								else {
									showDetail(false);
								}
							}
						}
						Utils.toastMsg(R.string.save_success, getApplicationContext());
					} else {
						Utils.toastMsg(R.string.save_fail, getApplicationContext());
					}
				} catch (JSONException e) {
					// A missing status or result, or a non-string value, ends here and is reported
					// as a failed save; keys already stored before the error stay stored.
					e.printStackTrace();
					Utils.toastMsg(R.string.save_fail, getApplicationContext());
				}
			}
			
		}, "json");
	}
	private void loadConfig() {
		XrunConnector conn = new XrunConnector(getApplicationContext(), ServerConfig.getInstance());
		JSONObject param = new JSONObject();
		conn.doGet("/user/notify_config", param, new ResponseCallback () {

			@Override
			public void faultHandler(int arg0) {
				// A failed fetch still closes the dialog and shows the locally stored values.
				Utils.toastMsgForInternet(arg0, getApplicationContext());
				dismissProgress();
				setConfig();
			}

			@Override
			public void resultHandler(String arg0) {
				
			}

			@Override
			public void resultJsonHandler(JSONObject arg0) {
				try {
					// Without an "ok" status nothing is stored, and setConfig falls back to the
					// existing local values. showDetail runs only if the reply contains
					// "notify_flag"; otherwise the detail switches keep their layout state.
					if(arg0.getString("status").equals("ok")) {
						JSONObject configs = arg0.getJSONObject("result");
						Iterator<?> iter = configs.keys();
						while(iter.hasNext()) {
							String key = iter.next().toString();
							boolean value;
							if(configs.getString(key).equals("on")) 
								value = true;
							else value = false;
							setting.setValue(key, value);
							if(key.equals("notify_flag")) {
								if(value) {
									showDetail(true);
								}
								else {
									showDetail(false);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached after a parsed reply and after a JSON error alike, so the dialog closes
				// in both cases.
				dismissProgress();
				setConfig();
			}
			
		}, "json");
	}
	@Override
	public void datareload() {
		// Refetches the config without showing a new progress dialog.
		loadConfig();
	}
}
