/*
 * Turns the outcome of a QQ share into a toast, using a separate string resource for cancel,
 * success and failure. Errors are also logged with their code, message and detail. The Context is
 * used both to look up the strings and to show the toasts.
 */
package com.bravenix.applib.listener;

import android.content.Context;

import com.bravenix.applib.R;
import com.bravenix.applib.http.Utils;
import com.bravenix.applib.utils.OtzLog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class ShareQQListener implements IUiListener{

	private Context mActivity;
	public ShareQQListener(Context context) {
		mActivity = context;
	}
	@Override
	public void onCancel() {
		Utils.toastMsg(mActivity.getString(R.string.share_cancel), mActivity);
	}

	@Override
	public void onComplete(Object arg0) {
		Utils.toastMsg(mActivity.getString(R.string.share_success), mActivity);
	}

	@Override
	public void onError(UiError arg0) {
		OtzLog.d("ShareQQ error: detail = " + arg0.errorDetail + " . errorMessage = " + arg0.errorMessage + " . errorCode = " +  arg0.errorCode);
		Utils.toastMsg(mActivity.getString(R.string.share_failure), mActivity);
	}
	}
