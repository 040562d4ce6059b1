/*
 * Fragment-capable counterpart of BaseSLActivity without a back listener. It loads the current
 * user in onCreate and, on resume and pause, reports page start, page end and session changes to
 * Umeng's MobclickAgent and to AppClickAgent, whose calls use the user's device id and the
 * context-less ServerConfig.
 */
package com.bravenix.xrun.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.Utils;

public class BaseSLFActivity extends SherlockFragmentActivity{

    protected UserInfo user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // onResume and onPause read this user's device id, so super.onCreate must have run first.
        this.user = UserInfo.getUser(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		try{
			com.umeng.analytics.MobclickAgent.onPageStart(Utils.getUIName(this.toString()));
			com.umeng.analytics.MobclickAgent.onResume(getApplicationContext());

		}catch(Exception ex){
			ex.printStackTrace();
		}
        try{
            AppClickAgent.getInstance(getApplicationContext(), ServerConfig.getInstance(), this.user.getDeviceId()).onPageStart(Utils.getUIName(this.toString()));
        }catch(Exception ex){
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try{
			com.umeng.analytics.MobclickAgent.onPageEnd(Utils.getUIName(this.toString()));
			com.umeng.analytics.MobclickAgent.onPause(getApplicationContext());

		}catch(Exception ex){
			ex.printStackTrace();
		}
        try{
            // If the page-end report throws, the pause report after it in the same try is skipped.
            AppClickAgent.getInstance(getApplicationContext(), ServerConfig.getInstance(), this.user.getDeviceId()).onPageEnd(Utils.getUIName(this.toString()));
            AppClickAgent.getInstance(getApplicationContext(), ServerConfig.getInstance(), this.user.getDeviceId()).onPause(Utils.getUIName(this.toString()));
        }catch(Exception ex){
        }
	}
}
