/*
 * Base for plain fragment activities that reports screen visibility to two analytics services,
 * Umeng's MobclickAgent and the app's AppClickAgent. The user loaded in onCreate supplies the
 * device id the click agent needs. Each screen's name comes from Utils.getUIName applied to the
 * activity's toString.
 */
package com.bravenix.xrun.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.Utils;

public abstract class BaseActivity extends FragmentActivity {
    protected UserInfo user;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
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
            // Uses the context-less ServerConfig instance; any Exception, including one from a
            // missing user, is swallowed so analytics do not stop the screen from resuming.
            AppClickAgent.getInstance(getApplicationContext(), ServerConfig.getInstance(), this.user.getDeviceId()).onPageStart(Utils.getUIName(this.toString()));
        }catch(Exception ex){
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try{
			// Page end is reported before the session pause, the reverse of the start-then-resume
			// order in onResume.
			com.umeng.analytics.MobclickAgent.onPageEnd(Utils.getUIName(this.toString()));
			com.umeng.analytics.MobclickAgent.onPause(getApplicationContext());
		}catch(Exception ex){
			ex.printStackTrace();
		}
        try{
            // Both AppClickAgent calls share one try, so if the page-end report throws, the pause
            // report is skipped.
            AppClickAgent.getInstance(getApplicationContext(), ServerConfig.getInstance(), this.user.getDeviceId()).onPageEnd(Utils.getUIName(this.toString()));
            AppClickAgent.getInstance(getApplicationContext(), ServerConfig.getInstance(), this.user.getDeviceId()).onPause(Utils.getUIName(this.toString()));
        }catch(Exception ex){
        }
	}

}
