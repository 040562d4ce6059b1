package com.bravenix.applib.listener;

import android.content.Context;

import com.bravenix.applib.R;
import com.bravenix.applib.http.Utils;
import com.bravenix.applib.utils.OtzLog;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

/**
 * Shows a toast for each outcome of a ShareSDK share. Errors are also logged.
 */
public class ShareActionListener implements PlatformActionListener {

	private Context mActivity;
	public ShareActionListener(Context context) {
		mActivity = context;
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		Utils.toastMsg(mActivity.getString(R.string.share_success), mActivity);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		OtzLog.d("Share error: action = " + action + " . " + t);
		Utils.toastMsg(mActivity.getString(R.string.share_failure), mActivity);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		Utils.toastMsg(mActivity.getString(R.string.share_cancel), mActivity);
	}
}
