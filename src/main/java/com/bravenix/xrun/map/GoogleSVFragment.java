/*
 * Shows a street-view web page inside a fragment. Once the activity exists, it wraps the WebView
 * in a GoogleSVLoader and hands that loader to the listener given at construction. onCreateView
 * inflates the layout, tunes the WebView and loads the page whose URL ServerConfig returns under
 * google_sv_url. onActivityCreated runs after it and builds the loader from the views found there.
 * The running mode survives re-creation through the saved instance state.
 */
package com.bravenix.xrun.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GoogleSVFragment extends Fragment{
	private RelativeLayout mLayout;
	private WebView webView;
	private View totalView;
	private SVLoader loader;
	private IViewInitialized initializedListener;
	/**
	 * Mode passed on to the loader, and stored under runningMode when the fragment state is saved.
	 */
	private int runningMode;
	
	/**
	 * The framework uses this constructor when it re-creates the fragment. The listener is then
	 * unset; onActivityCreated takes the running mode back from the saved state.
	 */
	public GoogleSVFragment() {
	}

	public GoogleSVFragment(IViewInitialized initializedListener,int mode){
		super();
		this.initializedListener=initializedListener;
		this.runningMode = mode;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		mLayout = (RelativeLayout) inflater.inflate(R.layout.google_sv, null);
		setTotalView(mLayout.findViewById(R.id.google_sv_view));
		webView = (WebView) mLayout.findViewById(R.id.google_sv_webview);
		
		// Wide viewport with overview mode scales the page to the view width, and with caching off
		// every load fetches the page anew.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAppCacheEnabled(false);
		
		// Runs before loadUrl, so any settings it changes are in place when the page starts
		// loading.
		skipHardwareAcce();
		
		webView.loadUrl(ServerConfig.getInstance().getStringKey("google_sv_url"));
		
		return mLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After re-creation the no-argument constructor leaves the mode at 0, so the saved value
		// is restored here.
		if (savedInstanceState != null)
			runningMode = savedInstanceState.getInt("runningMode");

		// The loader needs mLayout and webView, which onCreateView sets, so it is built here
		// rather than in the constructor.
		loader = new GoogleSVLoader(mLayout,webView,runningMode);
		// A re-created fragment has no listener, so no loader is delivered in that case.
		if (initializedListener!=null)
			initializedListener.viewCreated(loader);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("runningMode", runningMode);
	}

	// Reaches into the WebView internals by reflection to turn on Skia acceleration and WebGL
	private void skipHardwareAcce(){
		try {
			// Follows the chain mProvider, then mWebViewCore, then mSettings, reading each field
			// from the object the previous one yielded.
			Field webViewClassField = webView.getClass().getDeclaredField(
					"mProvider");
			webViewClassField.setAccessible(true);
			OtzLog.i(webViewClassField.getType().toString(),
					webViewClassField.getName());

			Object webviewclassobject = webViewClassField.get(webView);
			OtzLog.i("object", webviewclassobject.getClass().toString());
			webViewClassField = webviewclassobject.getClass()
					.getDeclaredField("mWebViewCore");
			webViewClassField.setAccessible(true);
			webviewclassobject = webViewClassField.get(webviewclassobject);
			OtzLog.i("object2", webviewclassobject.getClass().toString());

			webViewClassField = webviewclassobject.getClass()
					.getDeclaredField("mSettings");
			webViewClassField.setAccessible(true);
			Object websettings = webViewClassField.get(webviewclassobject);
			OtzLog.i("object3", websettings.getClass().toString());

			Method[] ms = websettings.getClass().getDeclaredMethods();

			// Each declared method with one of the two setter names is invoked with true, and the
			// second loop only logs what the matching getters return.
			for (Method mdd : ms) {
				if (mdd.getName().equals("setHardwareAccelSkiaEnabled")) {
					mdd.invoke(websettings, new Object[] { true });
				}
				if (mdd.getName().equals("setWebGLEnabled")) {
					mdd.invoke(websettings, new Object[] { true });
				}
			}
			for (Method mdd : ms) {
				if (mdd.getName().equals("getHardwareAccelSkiaEnabled")) {
					OtzLog.i("ssss",
							mdd.invoke(websettings, new Object[] {}).toString());
				}
				if (mdd.getName().equals("getWebGLEnabled")) {
					OtzLog.i("gl",
							mdd.invoke(websettings, new Object[] {}).toString());
				}
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	public View getTotalView() {
		return totalView;
	}

	public void setTotalView(View totalView) {
		this.totalView = totalView;
	}
}
