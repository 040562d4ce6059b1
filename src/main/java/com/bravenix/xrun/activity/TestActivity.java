package com.bravenix.xrun.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;

/**
 * Shows the image file whose path is in the extra "content" and logs its size as width:height.
 */
public class TestActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_activity);
		
		Bitmap img = BitmapFactory.decodeFile(this.getIntent().getStringExtra("content"));
		OtzLog.i("ssss", String.format("%d:%d", img.getWidth(), img.getHeight()));
		
		ImageView im = (ImageView) findViewById(R.id.test_image);
		im.setImageBitmap(img);
		
	}
}
