/*
 * Sends content to QQ through the Tencent SDK, to Weixin through ShareSDK, to Weibo by an explicit
 * intent, and to SMS. Call init first: it starts ShareSDK and posts creation of the shared Tencent
 * instance that shareToQQ uses. The share methods return 0 once the share is dispatched and 1 when
 * the target app is not installed; shareToWeixin returns -1 if no platform can be obtained.
 * Outcomes arrive later through the listeners attached to each share.
 */
package com.bravenix.applib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.bravenix.applib.R;
import com.bravenix.applib.http.Utils;
import com.bravenix.applib.listener.ShareActionListener;
import com.bravenix.applib.listener.ShareQQListener;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.Tencent;

public class LibShare {
	private static Tencent g_tencent = null;
	
	public static void init(Context context, String appid)
	{
		final Context ctx = context;
		final String tid = appid;
		// The Handler binds to the calling thread's looper, so g_tencent is assigned only after
		// init returns and that looper processes the message.
		new Handler(){
			public void handleMessage(Message msg)
			{
				g_tencent = Tencent.createInstance(tid, ctx);
			}
		}.sendEmptyMessage(0);
		
		ShareSDK.initSDK(context);
	}
	public static void init(Context context)
	{
		init(context, "YOUR_QQ_APP_ID");
	}
	public static void share(Activity v, String url, String title, String item_id)
	{
	}
	/**
	 * item_id is appended as-is, with no URL encoding.
	 */
	public static String getShareUrl(String item_id)
	{
		return "http://item.shopsite.example/item.htm?id="+item_id;
	}
	public static int shareToQQ(final Activity v, String title, String text, String picUrl, String url, String appname)
	{
		if(!LibShare.isPackageInstalled(v, "com.tencent.mobileqq"))
		{
			return 1;
		}
		final Bundle params = new Bundle();
	    params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
	    params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
	    params.putString(QQShare.SHARE_TO_QQ_SUMMARY,  text);
	    params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
	    if(picUrl != null)
	    	params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, picUrl);
	    params.putString(QQShare.SHARE_TO_QQ_APP_NAME, appname);
	    params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, 0);
	    OtzLog.d("share", params.toString());
	    
	    final Activity act = v;
	    // The SDK call runs on the UI thread and any exception is only printed. The 0 returned
	    // below therefore means the share was posted, not that it succeeded.
	    v.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try { g_tencent.shareToQQ(act, params, new ShareQQListener(act)); }
				catch(Exception e) { e.printStackTrace(); }
			}
		});
		
	    return 0;
	}
	public static Platform getSharePlatform(Context v, String typ)
	{
		Platform plat = null;
		// If getPlatform throws, ShareSDK is initialised again and the lookup retried once; a
		// second failure leaves plat null.
		try{ plat = ShareSDK.getPlatform(typ); }
		catch(Exception e)
		{
			try
			{
				ShareSDK.initSDK(v); plat = ShareSDK.getPlatform(typ);
			}catch(Exception e2){}
		}
		return plat;
	}
	public static int shareToWeixin(Context v, String title, String text, String picPath, String url, String typ)
	{
		if(!LibShare.isPackageInstalled(v, "com.tencent.mm"))
		{
			return 1;
		}
		
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setText(text);
		if(picPath != null) sp.setImagePath(picPath);
		sp.setUrl(url);
		sp.setShareType(picPath!=null?4:1);

		Platform plat = getSharePlatform(v,typ);
		// A null platform shows a failure toast and returns -1 without sharing.
		if(plat == null) { Utils.toastMsg(v.getString(R.string.share_failure), v); return -1; }
		
		// The share is asynchronous; its result is reported to ShareActionListener, not through
		// this return value.
		plat.setPlatformActionListener(new ShareActionListener(v));
	    plat.share(sp);
	    
		return 0;
	}
	public static int shareToWeibo(Context v, String title, String text, String picUrl, String url)
	{
		if(!LibShare.isPackageInstalled(v, "com.sina.weibo"))
		{
			return 1;
		}
		
		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEND);
		i.setType("image/*");
		i.setPackage("com.sina.weibo");
		// The image is optional and passed as a stream URI. FLAG_ACTIVITY_NEW_TASK lets a
		// non-Activity Context start the intent.
		if(picUrl != null) i.putExtra(Intent.EXTRA_STREAM, Uri.parse(picUrl));
		i.putExtra(Intent.EXTRA_TEXT, text);
		i.putExtra(Intent.EXTRA_TITLE, title);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		v.startActivity(i);
		
		return 0;
	}
	public static void shareToSms(Activity v, String message)
	{
	    Intent sendIntent = new Intent(Intent.ACTION_VIEW);   
	    sendIntent.putExtra("sms_body", message);  
	    // Opens the messaging composer by this MIME type with the text prefilled in sms_body.
	    sendIntent.setType("vnd.android-dir/mms-sms");  
	    v.startActivity(sendIntent);
	}
	public static boolean isPackageInstalled(Context v, String pkgname)
	{
		boolean r = false;
		PackageManager pkgManager = v.getPackageManager();
		try{
			// A NameNotFoundException from this lookup means the package is absent, leaving r
			// false.
			pkgManager.getPackageInfo(pkgname, PackageManager.GET_META_DATA);
			r = true;
		}catch(PackageManager.NameNotFoundException e){}
		return r;
	}
}
