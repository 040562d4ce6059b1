/*
 * Base for ActionBarSherlock activities. It creates a back listener that finishes the activity,
 * loads the current user, and reports screen resume and pause to Umeng's MobclickAgent and the
 * app's AppClickAgent, naming the screen with Utils.getUIName on toString. Subclasses pass
 * mBackLsn to their ActionBarController after calling super.onCreate.
 */
package com.bravenix.xrun.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.Utils;

public class BaseSLActivity extends SherlockActivity{
	
	/**
	 * Null until onCreate runs, so subclasses must call super.onCreate before passing it to an
	 * action bar.
	 */
	protected ActionBarController.OnBackClickListener mBackLsn ;

    protected UserInfo user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBackLsn = new ActionBarController.OnBackClickListener() {
			@Override
			public void onBack() {
				finish();
			}
		};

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
            // Failures here are swallowed silently, unlike the Umeng block above, which prints its
            // stack trace.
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
