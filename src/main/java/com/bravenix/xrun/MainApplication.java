package com.bravenix.xrun;

import android.app.Application;
import android.content.Context;

import com.easemob.chat.EMChat;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The manifest's Application: keeps the static context and sets up the image loader and the IM
 * channel, which nothing else initialises.
 */
public class MainApplication extends Application
{
	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		EMChat.getInstance().init(context);
	}
}
