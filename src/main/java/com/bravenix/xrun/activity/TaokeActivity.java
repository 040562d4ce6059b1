/*
 * Opens a product link, either in an external store app or in a WebView. onCreate reads an item id
 * and a link from the intent and checks whether the app is installed and recent enough. That
 * decides whether the screen just shows the page, counts down 30 seconds before handing the item
 * to the app, hands it over at once, or stays in the web view. TaokeWebViewClient then checks each
 * navigation against a list of URL prefixes. It sends matches to the app when it is installed and
 * swaps a marked link for a download page when it is not. Each path that leaves the screen goes
 * through finish, which stops the countdown.
 */
package com.bravenix.xrun.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.applib.utils.PackageUtils;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.model.Event;
import com.bravenix.xrun.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class TaokeActivity extends BaseSLActivity {
	private static String TAG = "OTZ-taoke";
	private WebView mWebView;
	private TextView mAutoView;
    private CountDownTimer mTimer;
	
	/**
	 * recheckUrl looks for taobaoSubfix inside a link and, when found, loads taobaoDownloadUrl
	 * instead.
	 */
	private String taoke_url, item_id, taobaoDownloadUrl, taobaoSubfix;
	/**
	 * Computed once in onCreate and read later by the web client's URL checks.
	 */
	private boolean isTaobaoInstalled, isSupportVersion;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taoke_activity);
		item_id = getIntent().getStringExtra("item_id");
		taoke_url = getIntent().getStringExtra("taoke_link");

		OtzLog.d(TAG, taoke_url + " " + item_id);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));

		isTaobaoInstalled = PackageUtils.isTaobaoAppInstalled(this, ServerConfig.getInstance(getApplicationContext()));
		int tbVersion = PackageUtils.getTaobaoVersion(this, ServerConfig.getInstance(getApplicationContext()));
		// The threshold is a float config value, 92 by default, truncated to int, so 92.9 becomes
		// 92. An installed version equal to it counts as supported.
		int spttbVersion = (int) ServerConfig.getInstance(getApplicationContext()).getFloatKey("taobaoSupportVersion", 92);
		isSupportVersion = tbVersion >= spttbVersion;
		
		taobaoSubfix = "click_sb_v1_manual";
		taobaoDownloadUrl = "http://m.taobao.com/channel/act/sale/tbdl1.html?";
		mWebView = (WebView)findViewById(R.id.taoke_webview);
		mAutoView = (TextView)findViewById(R.id.loading_seconds);
		
		// JavaScript and script-opened windows are allowed, and file access is turned off.
		WebSettings mSetting = mWebView.getSettings();
		mSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		mSetting.setJavaScriptEnabled(true);
		mSetting.setAllowFileAccess(false);
		mWebView.setWebViewClient(new TaokeWebViewClient(this));
        // The WebView does not download anything itself; each download link is handed to the
        // system as an ACTION_VIEW intent.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// There are four cases: no item id means a plain page, a supported app gets the countdown,
		// an older installed app is opened at once, and with no app the page is simply shown.
		if (TextUtils.isEmpty(item_id)) {
			findViewById(R.id.taoke_loading).setVisibility(View.GONE);
			String title = getIntent().getStringExtra("title");
			if (title != null) {
				getSupportActionBar().setTitle(title);
			}
			mSetting.setUseWideViewPort(true);
			mSetting.setLoadWithOverviewMode(true);
		} else if(isTaobaoInstalled && isSupportVersion){
	        // Counts down 30 seconds, ticking about once a second. The label shows whole seconds
	        // left, so 29,400 ms shows "29". When the count ends, the item goes to the app.
	        mTimer = new CountDownTimer(30000, 1000) {
	        	
	            @Override
	            public void onTick(long millisUntilFinished) {
	            	String second = String.valueOf(millisUntilFinished / 1000);
	            	mAutoView.setText(String.format(getResources().getString(R.string.loding_seconds_txt), second));
	            }

	            @Override
	            public void onFinish() {
	            	safeToTaobao();
	            }
	        };
	        mTimer.start();
		} else if (isTaobaoInstalled){
			safeToTaobao();
		} else {
			findViewById(R.id.taoke_loading).setVisibility(View.GONE);
		}
		
		// Runs after every branch, and only http or https links are loaded.
		if (isWebUrl(taoke_url)) {
			mWebView.loadUrl(taoke_url);
		}
    }

	/**
	 * A null link gives false. The scheme check ignores case, so "HTTPS" passes, and a string with
	 * no scheme has a null scheme and fails.
	 */
	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * If the app cannot be launched, the screen stays open on the item's web page and the loading
	 * overlay is hidden.
	 */
	private void safeToTaobao() {
		try {
			Utils.startTaobaoByUrl(getApplicationContext(), Utils.makeAppTaobaoUrlById(item_id));
			this.finish();
		} catch (Exception ex) {
			ex.printStackTrace();
			mWebView.loadUrl(Utils.makeTaobaoUrlById(item_id));
			findViewById(R.id.taoke_loading).setVisibility(View.GONE);
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onStop(){ super.onStop();}

    public void finish() {
        // Cancelling the timer here keeps onFinish from launching the app after the screen has
        // closed by any path.
        if (mTimer != null){
            mTimer.cancel();
        }
    	super.finish();
	}
    
    private class TaokeWebViewClient extends WebViewClient {
    	private Context mContext;
    	private TaokeActivity mActivity;
    	public TaokeWebViewClient(TaokeActivity activity) {
    		mActivity = activity;
    		mContext = activity.getApplicationContext();
		}
    	
    	 /**
    	  * Returning null means the link should go to the app; any other value is the link to
    	  * load. Prefix matches become null only when the app is installed.
    	  */
    	 public String handleUrlLoad(String url) {
             if (isTaobaoUrl(url)) {
                 if (!isTaobaoInstalled) {
                     //redirect url
                     return recheckUrl(url);
                 }
                 return null;
             }
        	 return url;
    	 }
    	 
         /**
          * A link that contains the marker becomes the download page; any other link comes back
          * unchanged.
          */
         public String recheckUrl(String url) {
             if (url.indexOf(taobaoSubfix) >= 0) {
                 return taobaoDownloadUrl;
             }
             return url;
         }
    	 
    	/**
    	 * Always returns true, so the WebView never follows a link by itself and this client loads
    	 * any replacement. The navigation event is logged only when an item id was given.
    	 */
    	@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            OtzLog.d(TAG, "overRide " + url);
    		String loadUrl = handleUrlLoad(url);
    		if (loadUrl == null) {
    			try{
    				Utils.startTaobaoByUrl(mContext, url);
                    if (!TextUtils.isEmpty(item_id)) {
                        MobclickAgent.onEvent(mContext, Event.EVENT_GOTO_TAOKE);
                    }
    				mActivity.finish();
    			} catch (Exception ex) {
    				ex.printStackTrace();
                    // If the app launch fails, recheckUrl picks the fallback, which may be the
                    // download page or the link itself.
                    loadUrl = recheckUrl(url);
    			}
    		} 
    		if (loadUrl != null) {
				view.loadUrl(loadUrl);
    		}
    		return true;
		}
    	/**
    	 * Applies the same decision to loads that never reach shouldOverrideUrlLoading, such as
    	 * the loadUrl call in onCreate. It does not call loadUrl; the rewritten link only goes to
    	 * the super callback.
    	 */
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
            OtzLog.d(TAG, "onLoad " + url);
    		String loadUrl = handleUrlLoad(url);
    		if (loadUrl == null) {
    			try{
    				Utils.startTaobaoByUrl(mContext, url);
                    if (!TextUtils.isEmpty(item_id)) {
                        MobclickAgent.onEvent(mContext, Event.EVENT_GOTO_TAOKE);
                    }
    				mActivity.finish();
    			} catch (Exception ex) {
    				ex.printStackTrace();
                    loadUrl = recheckUrl(url);
    			}
    		} 
    		if (loadUrl != null) {
    			super.onPageStarted(view, loadUrl, favicon);
    		}
    	}
        private boolean isTaobaoUrl(String url) {
            // The prefixes are split on commas and compared case-sensitively, scheme included, so
            // an https link to a listed host does not match.
            String[] prefixs = ("http://a.m.tmall.com/i,http://a.m.taobao.com/i,taobao://a.m.taobao.com/i"
            		+",itaobao://a.m.taobao.com/i,itaobao://a.m.tmall.com/i,http://item.tmall.com/item.htm"
            		+",http://detail.tmall.com/item.htm,http://detail.m.tmall.com/item.htm,http://item.taobao.com/item.htm"
            		+",itaobao://a.waptest.taobao.com/i,itaobao://a.wapa.taobao.com/i,itaobao://a.waptest.tmall.com/i,itaobao://a.wapa.tmall.com/i"
            		+",taobao://a.waptest.taobao.com/i,taobao://a.wapa.taobao.com/i,taobao://a.waptest.tmall.com/i,taobao://a.wapa.tmall.com/i"
            		+",http://a.m.tmall.com/,http://a.m.taobao.com/,http://h5.m.taobao.com/").split(",");
            for (int i = 0 ; i < prefixs.length; i++) {
                if (url.startsWith(prefixs[i])) {
                    return true;
                }
            }
            return false;
        }

    }
}
