/*
 * Shows the about screen layout under an action bar titled from the setting_about string, whose
 * back button finishes the activity through the listener built in BaseSLActivity; click handling
 * does nothing.
 */
package com.bravenix.xrun.activity;

import android.os.Bundle;
import android.view.View;

import com.bravenix.xrun.R;
import com.bravenix.xrun.component.ActionBarController;

public class AboutActivity extends BaseSLActivity implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		ActionBarController.BarConfig config
			= ActionBarController.BarConfig.generate(getString(R.string.setting_about),null);
		ActionBarController bar
			= new ActionBarController(getApplicationContext(),getSupportActionBar(),config);
		bar.setBackListener(mBackLsn);
	}
	
	@Override
	public void onClick(View v) {
		
	}
}
