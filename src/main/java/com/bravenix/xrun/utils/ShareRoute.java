/*
 * Shares a tour result as a link with the app logo as its image. The link is built from host, the
 * tour id and the work unit index. WeChat targets start WXEntryActivity with the data as Intent
 * extras, after checking the app is installed. Weibo and QQ write the logo to a PNG through
 * FileCache and call LibShare, showing a toast when it returns 1. A type matching none of the four
 * constants does nothing, and the WeChat and QQ paths cast the context to Activity.
 */
package com.bravenix.xrun.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravenix.applib.http.FileCache;
import com.bravenix.applib.utils.LibShare;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareRoute {
	public static final String host = "http://app-share.example";
	public static final String Type_qq = "qq";
	public static final String Type_Weibo = "weibo";
	public static final String Type_Wechat = "Wechat";
	public static final String Type_WechatMoments = "WechatMoments";
	public static final String titleFormat = "我在跑步机上跑了%s";
	public static final String slogan = "跑遍世界APP，跑步机上看世界";
	
	public static void share(final Context cx, final String typ, final String tourName, final String tourId, final int workUintIndex) {
		Bitmap bitmap = BitmapFactory.decodeResource(cx.getResources(), R.drawable.xrun_logo);
		// tourId "12" and index 3 give host + "/share?tour_id=12&index=3". Neither value is
		// URL-encoded.
		String purl = host + "/share?tour_id="+tourId+"&index="+workUintIndex;
		String title = String.format(titleFormat, tourName);
		
		// Matching is exact and case-sensitive ("Wechat", not "wechat"); a null typ throws here.
		if (typ.equals(Type_Wechat)) {
			shareToWechat(cx, typ, purl, title, slogan, Utils.bmpToByteArray(bitmap, true));
		} else if (typ.equals(Type_WechatMoments)) {
			shareToWechat(cx, typ, purl, title, slogan, Utils.bmpToByteArray(bitmap, true));
		} else if (typ.equals(Type_Weibo)) {
			// The file is named after the current time in milliseconds, so each share writes a new
			// file.
			String picurl = FileCache.outFileByBitmap(cx, bitmap, String.format("%d.png", System.currentTimeMillis()));
			int code = LibShare.shareToWeibo(cx, slogan, title + " " + purl, picurl, purl);
			OtzLog.i("weibo code", code + "");
			// A return code of 1 is treated as Weibo not being installed; other codes are only
			// logged.
			if (code == 1) {
				Utils.toastMsg(R.string.weibo_not_installed, cx.getApplicationContext());
			}
		} else if (typ.equals(Type_qq)) {
			String picurl = FileCache.outFileByBitmap(cx, bitmap, String.format("%d.png", System.currentTimeMillis()));
			int code = LibShare.shareToQQ((Activity) cx, title, slogan, picurl, purl, "xrun");
			if (code == 1) {
				Utils.toastMsg(R.string.qq_not_installed, cx.getApplicationContext());
			}
		}
	}

	public static void shareToWechat(Context cx, String typ, String url, String title, String content, byte[] thumb) {
		// The WeChat app id is read from the manifest meta-data key wechat_app_id.
		String APP_ID = UIUtils.getMetaData(cx, "wechat_app_id");
		IWXAPI api = WXAPIFactory.createWXAPI(cx, APP_ID);
		// The app is registered with WeChat before the install check and before the share activity
		// runs.
		api.registerApp(APP_ID);
		if (!api.isWXAppInstalled()) {
			Utils.toastMsg(R.string.wechat_not_installed, cx.getApplicationContext());
		} else {
			shareToWechat(cx, typ, url, title, content, thumb, "webpage");
		}
	}

	public static void shareToWechat(Context cx, String typ, String url, String title, String content, byte[] thumb, String shareType) {
		// WXEntryActivity reads these extras. "isshare" is the string "true", not a boolean, and
		// the thumbnail travels as a byte array.
		Intent i = new Intent(cx, WXEntryActivity.class);
		i.putExtra("isshare", "true");
		i.putExtra("url", url);
		i.putExtra("title", title);
		i.putExtra("content", content);
		i.putExtra("typ", typ);
		i.putExtra("thumb", thumb);
		i.putExtra("share_type", shareType);
		((Activity) cx).startActivity(i);
	}

}
