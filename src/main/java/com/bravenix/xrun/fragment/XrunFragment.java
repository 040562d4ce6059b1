/*
 * Base for the app's fragments: it caches the activity, application context and user on attach,
 * reports page start and end to two analytics agents under fragmentName, and logs the later
 * lifecycle steps. Subclasses set parentView in their own onCreateView. They may also override
 * loadData and datareload, which do nothing here.
 */
package com.bravenix.xrun.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.model.UserInfo;
import com.umeng.analytics.MobclickAgent;

public abstract class XrunFragment extends Fragment {
	protected Context mContext;
	protected Activity mActivity;
	protected View parentView;
	protected UserInfo user;
	/**
	 * Subclasses replace this through the naming constructor or by assignment; otherwise pages are
	 * reported under this default.
	 */
	protected String fragmentName = "HomeFragment";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set before onCreateView, so subclasses may use these fields while building views.
		mActivity = activity;
		mContext = activity.getApplicationContext();
		user = UserInfo.getUser(mContext);
	}
	
	public XrunFragment() {
		
	}
	public XrunFragment(String fragment) {
		fragmentName = fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns whatever a subclass stored in parentView, or null if none did.
		super.onCreateView(inflater, container, savedInstanceState);
		return parentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both agents share one try, so if the first throws the second is not told. A null user
		// makes getDeviceId throw and also lands here.
		try {
			MobclickAgent.onPageStart(fragmentName);
			AppClickAgent.getInstance(mContext, ServerConfig.getInstance(), user.getDeviceId()).onPageStart(fragmentName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onPause() {
		super.onPause();
		try {
			MobclickAgent.onPageEnd(fragmentName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Kept apart from the first try, so a failure there still lets this agent end the page;
		// errors here are silently dropped.
		try {
			AppClickAgent.getInstance(mContext, ServerConfig.getInstance(), user.getDeviceId()).onPageEnd(fragmentName);
		} catch (Exception e) {
		}
	}

	public void loadData() {
		
	}
	public void datareload() {
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		OtzLog.d("onStop " + fragmentName);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		OtzLog.d("onDestroyView " + fragmentName);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		OtzLog.d("onDestroy " + fragmentName);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		OtzLog.d("onDetach " + fragmentName);
	}
}
