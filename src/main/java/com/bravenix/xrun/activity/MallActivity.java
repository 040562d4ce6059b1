/*
 * Shows an items list in a container under an action bar whose back button closes the screen. When
 * launched with type "unsaved" and a positive count, it parses a tour from the intent, then on a
 * new thread zips two files from the storage path and hands the archive to a FileUpload.
 */
package com.bravenix.xrun.activity;

import android.os.Bundle;

import com.bravenix.applib.http.FileUpload;
import com.bravenix.xrun.R;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.fragment.ItemsFragment;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.utils.Utils;

public class MallActivity extends BaseSLFActivity {
	private ItemsFragment fragment;
	private Tour mTour;
	private int count;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_activity);
		ActionBarController.BarConfig config = ActionBarController.BarConfig.generate(getString(R.string.device), null);
		ActionBarController bar = new ActionBarController(
				getApplicationContext(), getSupportActionBar(), config);
		bar.setBackListener(new ActionBarController.OnBackClickListener() {

			@Override
			public void onBack() {
				finish();
			}
		});
		fragment = new ItemsFragment(false);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.mall_container, fragment).commit();
		
		String feedType = getIntent().getStringExtra("type");
		if("unsaved".equals(feedType)){
			String tour = getIntent().getStringExtra("tour");
			mTour = Tour.fromString(tour);
			// A missing extra gives -1, which fails the positive check, so no archive is built.
			count = getIntent().getIntExtra("count", -1);
			if(count >0){
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						updateAutoInfo();
					}
				}).start();
			}
		}
	}
	
	/**
	 * Reads mTour and count, which onCreate sets before starting the thread.
	 */
	private void updateAutoInfo(){
		// With count 3, the name becomes the tour ID, the formatted time, then "_3_unsave.zip".
		String outPath = Utils.getSDPath(MallActivity.this) + mTour.getTourID() +
				"_" + Utils.timestampToStr(System.currentTimeMillis(), "yyyy-MM-dd-HH-mm-ss")
				+ "_" + count +  "_unsave.zip";
		Utils.zipFile(MallActivity.this, outPath, 
				Utils.getSDPath(MallActivity.this) + "v.vid", 
				Utils.getSDPath(MallActivity.this) + "v.txt");
		FileUpload fileUpload = new FileUpload(
				"http://files.example/tour/upload", outPath);
		fileUpload.execute("");
	}
}
