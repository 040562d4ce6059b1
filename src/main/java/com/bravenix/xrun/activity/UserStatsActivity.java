/*
 * Runs a two-page survey and posts the chosen answer with the device id. Page 1 has three options
 * and page 2 four; tapping one highlights it, resets the others in its group, stores a keyword in
 * result and shows the Next button. On Next, an empty result, which only the third page-1 option
 * leaves, switches to page 2; any other answer is sent and the activity closes.
 */
package com.bravenix.xrun.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStatsActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Holds the keyword of the last chosen option; empty means either nothing picked yet or the
	 * third page-1 option, which leads on to page 2.
	 */
	private String result = "";
	
	private Button item_1_1;
	private Button item_1_2;
	private Button item_1_3;
	private Button item_2_1;
	private Button item_2_2;
	private Button item_2_3;
	private Button item_2_4;
	private Button item_next;
	private View page1;
	private View page2;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_stats_activity);
        
        item_1_1 = (Button) findViewById(R.id.item_1_1);
        item_1_2 = (Button) findViewById(R.id.item_1_2);
        item_1_3 = (Button) findViewById(R.id.item_1_3);
        item_2_1 = (Button) findViewById(R.id.item_2_1);
        item_2_2 = (Button) findViewById(R.id.item_2_2);
        item_2_3 = (Button) findViewById(R.id.item_2_3);
        item_2_4 = (Button) findViewById(R.id.item_2_4);
        item_next = (Button) findViewById(R.id.next);
        page1 = findViewById(R.id.items_1);
        page2 = findViewById(R.id.items_2);
        
        item_1_1.setOnClickListener(this);
        item_1_2.setOnClickListener(this);
        item_1_3.setOnClickListener(this);
        item_2_1.setOnClickListener(this);
        item_2_2.setOnClickListener(this);
        item_2_3.setOnClickListener(this);
        item_2_4.setOnClickListener(this);
        item_next.setOnClickListener(this);
    }
	
	@Override
    public void onClick(final View v) {
		// A Next click skips the style reset so the current highlight stays; its action is in the
		// switch below.
		if(v.getId() == R.id.next) {
		} else if(v.getId() == R.id.item_1_1 || v.getId() == R.id.item_1_2 || v.getId() == R.id.item_1_3) {
			item_1_1.setBackgroundResource(R.drawable.xrun_user_stats_option);
			item_1_1.setTextColor(getResources().getColor(R.color.notify_desc_color));
			item_1_2.setBackgroundResource(R.drawable.xrun_user_stats_option);
			item_1_2.setTextColor(getResources().getColor(R.color.notify_desc_color));
			item_1_3.setBackgroundResource(R.drawable.xrun_user_stats_option);
			item_1_3.setTextColor(getResources().getColor(R.color.notify_desc_color));
			// Only item_1_3 leads on to page 2, so it gets a different button label from the
			// options that end the survey.
			if(v.getId() == R.id.item_1_3) {
				item_next.setText("下一步");
			} else {
				item_next.setText("完成");
			}
			item_next.setVisibility(View.VISIBLE);
		} else {
			item_2_1.setBackgroundResource(R.drawable.xrun_user_stats_option);
			item_2_1.setTextColor(getResources().getColor(R.color.notify_desc_color));
			item_2_2.setBackgroundResource(R.drawable.xrun_user_stats_option);
			item_2_2.setTextColor(getResources().getColor(R.color.notify_desc_color));
			item_2_3.setBackgroundResource(R.drawable.xrun_user_stats_option);
			item_2_3.setTextColor(getResources().getColor(R.color.notify_desc_color));
			item_2_4.setBackgroundResource(R.drawable.xrun_user_stats_option);
			item_2_4.setTextColor(getResources().getColor(R.color.notify_desc_color));
			item_next.setText("完成");
			item_next.setVisibility(View.VISIBLE);
		}
        // Runs after the group reset above, so only the tapped option ends up highlighted.
        switch(v.getId()) {
            case R.id.item_1_1:
                item_1_1.setBackgroundResource(R.drawable.xrun_user_stats_option_selected);
                item_1_1.setTextColor(getResources().getColor(R.color.splash_bottom_login_fontcolor));
                result = "often";
                break;
            case R.id.item_1_2:
            	item_1_2.setBackgroundResource(R.drawable.xrun_user_stats_option_selected);
                item_1_2.setTextColor(getResources().getColor(R.color.splash_bottom_login_fontcolor));
                result = "sometime";
                break;
            case R.id.item_1_3:
            	item_1_3.setBackgroundResource(R.drawable.xrun_user_stats_option_selected);
                item_1_3.setTextColor(getResources().getColor(R.color.splash_bottom_login_fontcolor));
                result = "";
                break;
            case R.id.item_2_1:
            	item_2_1.setBackgroundResource(R.drawable.xrun_user_stats_option_selected);
                item_2_1.setTextColor(getResources().getColor(R.color.splash_bottom_login_fontcolor));
                result = "outdoor";
                break;
            case R.id.item_2_2:
            	item_2_2.setBackgroundResource(R.drawable.xrun_user_stats_option_selected);
                item_2_2.setTextColor(getResources().getColor(R.color.splash_bottom_login_fontcolor));
                result = "notstarted";
                break;
            case R.id.item_2_3:
            	item_2_3.setBackgroundResource(R.drawable.xrun_user_stats_option_selected);
                item_2_3.setTextColor(getResources().getColor(R.color.splash_bottom_login_fontcolor));
                result = "streetview";
                break;
            case R.id.item_2_4:
            	item_2_4.setBackgroundResource(R.drawable.xrun_user_stats_option_selected);
                item_2_4.setTextColor(getResources().getColor(R.color.splash_bottom_login_fontcolor));
                result = "nothing";
                break;
            case R.id.next:
            	// For example, tapping item_1_3 and then Next moves to page 2 and hides Next until
            	// a page-2 option is tapped; tapping item_1_1 and then Next sends "often".
            	if(result.equals("")) {
            		page1.setVisibility(View.GONE);
                	page2.setVisibility(View.VISIBLE);
                	item_next.setVisibility(View.GONE);
            	} else {
            		sendResult();
            	}
            	break;
        }
	}
	
	private void sendResult() {
		// The answer is keyed by device id and not by user name.
		String deviceId = UserInfo.getUser(getApplicationContext()).getDeviceId();
		XrunConnector conn = new XrunConnector(this, ServerConfig.getInstance());
		JSONObject param = new JSONObject();
        // If building the JSON fails, the error is printed and the request is still sent with
        // whatever fields were added.
        try {
            param.put("deviceid", deviceId);
            param.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		conn.doPost("/user/put_stats",param,
	            new ResponseCallback() {
	
	        public void resultHandler(String result) {}
	        
	        public void faultHandler(int errorCode) {}
	
	        public void resultJsonHandler(JSONObject result) {
	            // getString throws JSONException when the response has no status field; it is
	            // caught and printed here.
	            try {
	                result.getString("status").equals("ok");
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
	    }, "json");
		// finish() runs straight after doPost is issued, without waiting for either callback.
		finish();
	}
	
}
