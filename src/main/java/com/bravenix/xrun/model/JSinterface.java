package com.bravenix.xrun.model;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Bridge between MineActivity and its chart page (assets/ichartjs/index.html), registered as
 * "myObject". addData keeps the chart JSON and asks the page to draw; the page reads it back
 * through getData().
 */
public class JSinterface {
	private Handler mHandler;
	private WebView mWebView;
	private volatile String mData;

	public JSinterface(Context context, Handler handler, WebView webView) {
		mHandler = handler;
		mWebView = webView;
	}

	/**
	 * json: {"result":[{name,color,line_width,value:[...],text}],"coe":{...}}; null clears the chart.
	 */
	public void addData(String json) {
		mData = json;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("javascript:draw()");
			}
		});
	}

	@JavascriptInterface
	public String getData() {
		return mData;
	}
}
