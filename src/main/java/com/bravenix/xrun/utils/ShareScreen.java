/*
 * Acts as the AMap screenshot callback: when the map hands over its bitmap, shares it to the
 * target chosen by typ. Every target gets the fixed title "xrun", the same home URL and the text
 * "run run run". WeChat targets open WXEntryActivity with share type "img" and the screenshot
 * bytes as the thumbnail. Weibo and QQ receive the screenshot saved as a timestamped PNG. setTyp
 * must run before the callback fires to change the target, and the context must be an Activity for
 * the WeChat and QQ paths.
 */
package com.bravenix.xrun.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.amap.api.maps.AMap;
import com.bravenix.applib.http.FileCache;
import com.bravenix.applib.utils.LibShare;
import com.bravenix.xrun.wxapi.WXEntryActivity;

public class ShareScreen implements AMap.OnMapScreenShotListener {
	public static final String Type_qq = "qq";
	public static final String Type_Weibo = "weibo";
	public static final String Type_Wechat = "Wechat";
	public static final String Type_WechatMoments = "WechatMoments";
	private Context ctx;
	/**
	 * WeChat is the initial value, but both constructor paths overwrite it.
	 */
	private String typ = Type_Wechat;

	public ShareScreen(Context cx, String t) {
		ctx = cx;
		typ = t;
	}

	@Override
	public void onMapScreenShot(Bitmap bitmap) {
		String title = "xrun";
		String url = "http://app-home.example";
		
		if (typ.equals(Type_Wechat)) {
			ShareScreen.shareToWechat(ctx, typ, url, title, "run run run", Utils.bmpToByteArray(bitmap, true));
		} else if (typ.equals(Type_WechatMoments)) {
			 ShareScreen.shareToWechat(ctx, typ, url, title, "run run run", Utils.bmpToByteArray(bitmap, true));
		} else if (typ.equals(Type_Weibo)) {
			String picurl = FileCache.outFileByBitmap(ctx, bitmap, String.format("%d.png", System.currentTimeMillis()));
			// Unlike ShareRoute, the LibShare return code is not checked, so no toast appears when
			// the app is missing.
			LibShare.shareToWeibo(ctx, title, "run run run", picurl, url);
		} else if (typ.equals(Type_qq)) {
			String picurl = FileCache.outFileByBitmap(ctx, bitmap, String.format("%d.png", System.currentTimeMillis()));
			LibShare.shareToQQ((Activity) ctx, title, "run run run", picurl, url, "xrun");
		}
	}

	public String getTyp() {
		return typ;
	}

	public void setTyp(String typ) {
		this.typ = typ;
	}

	/**
	 * "img" marks the share as an image, unlike ShareRoute, which sends "webpage".
	 */
	public static void shareToWechat(Context cx, String typ, String url, String title, String content, byte[] thumb) {
		ShareScreen.shareToWechat(cx, typ, url, title, content, thumb, "img");
	}

	public static void shareToWechat(Context cx, String typ, String url, String title, String content, byte[] thumb, String shareType) {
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
