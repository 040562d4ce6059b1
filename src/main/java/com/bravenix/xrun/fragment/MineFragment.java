/*
 * Builds the settings screen: it inflates the layout, shows the installed version name and the
 * stored audio flag, and routes every tap through one click handler. Taps either act in place
 * (audio flag, update check, cache wipe, logout) or pick an activity that is started once after
 * the switch. The audio flag lives in SettingPrefrence under the key audio_flag. It is read when
 * the view is built and written on each toggle, so both sides must use the same key. The cache
 * wipe is a static helper that needs no fragment instance.
 */
package com.bravenix.xrun.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.activity.AboutActivity;
import com.bravenix.xrun.activity.FaqActivity;
import com.bravenix.xrun.activity.FeedbackActivity;
import com.bravenix.xrun.activity.InviteActivity;
import com.bravenix.xrun.activity.SettingNotifyActivity;
import com.bravenix.xrun.login.LoginUtils;
import com.bravenix.xrun.prefrence.SettingPrefrence;
import com.bravenix.xrun.utils.Utils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;

public class MineFragment extends XrunFragment implements View.OnClickListener{
	/**
	 * Assigned in onCreateView and read by onClick when the audio toggle is tapped.
	 */
	private SettingPrefrence setting;
	
	private TextView soundText;
	private TextView versionText;
	
	public MineFragment() {
		super("SettingFragment");
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.setting_fragment,container, false);
		// Fallback shown when the package lookup below throws NameNotFoundException, which the
		// empty catch swallows.
		String versionName = "1.0";
		PackageManager pm = getActivity().getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(),
					0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		soundText = (TextView)parentView.findViewById(R.id.setting_audio_label);
		versionText = (TextView)parentView.findViewById(R.id.setting_upgrade_label);
		parentView.findViewById(R.id.setting_quit).setOnClickListener(this);
		parentView.findViewById(R.id.setting_audio_btn).setOnClickListener(this);
		parentView.findViewById(R.id.setting_notify).setOnClickListener(this);
		TextView vt = (TextView)parentView.findViewById(R.id.setting_version_label);
		vt.setText(versionName);
		parentView.findViewById(R.id.setting_upgrade).setOnClickListener(this);
		parentView.findViewById(R.id.setting_about).setOnClickListener(this);
		parentView.findViewById(R.id.setting_clearcache).setOnClickListener(this);
		parentView.findViewById(R.id.setting_faq).setOnClickListener(this);
		parentView.findViewById(R.id.setting_feedback).setOnClickListener(this);
		parentView.findViewById(R.id.setting_recommend).setOnClickListener(this);
		
		setting = SettingPrefrence.getInstance(getActivity()
				.getApplicationContext());
		ToggleButton tb = (ToggleButton)parentView.findViewById(R.id.setting_audio_btn);
		// The label is set here from the stored flag, and again on each click of the toggle.
		tb.setChecked(setting.getValue("audio_flag"));
		if (setting.getValue("audio_flag")) {
			soundText.setText(R.string.setting_sound_open);
		} else {
			soundText.setText(R.string.setting_sound_close);
		}
		
		// The listener is registered statically on the update agent, so each rebuild of this view
		// replaces it. Any status of 1 or more toasts the check_update_latest text, while status 0
		// is only logged.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int status, UpdateResponse rsp) {
				OtzLog.d(status + " response " + rsp);
				if (status >= 1) {
					Utils.toastMsg(R.string.check_update_latest, (getActivity().getApplicationContext()));
				}
			}
		});
		return parentView;
	}

	@Override
	public void onClick(View view) {
		// Stays null for actions handled inline; only the navigation cases set it, and the single
		// startActivity after the switch launches it.
		Intent intent = null;
		switch (view.getId()) {
		case R.id.setting_audio_btn:
			// A ToggleButton has already flipped its checked state when onClick runs, so isChecked
			// is the new value that is both saved and shown.
			ToggleButton toggle = (ToggleButton)view;
			setting.setValue("audio_flag", toggle.isChecked());
			soundText.setText(toggle.isChecked() ? R.string.setting_sound_open : R.string.setting_sound_close);
			break;
		case R.id.setting_notify:
			intent = new Intent(getActivity().getApplicationContext(),
					SettingNotifyActivity.class);
			break;
		case R.id.setting_upgrade:
			// The outcome is reported to the listener set in onCreateView.
			UmengUpdateAgent.update(getActivity().getApplicationContext());
			break;
		case R.id.setting_clearcache:
			// Deletion runs on the click thread and finishes before the toast appears.
			cleanInternalCache(getActivity().getApplicationContext());
			Utils.toastMsg(R.string.clear_cache_finish, getActivity()
					.getApplicationContext());
			break;
		case R.id.setting_about:
			intent = new Intent(getActivity().getApplicationContext(),
					AboutActivity.class);
			break;
		case R.id.setting_recommend:
			intent = new Intent(getActivity().getApplicationContext(),
					InviteActivity.class);
			break;
		case R.id.setting_faq:
			intent = new Intent(getActivity().getApplicationContext(),
					FaqActivity.class);
			break;
		case R.id.setting_feedback:
			intent = new Intent(getActivity().getApplicationContext(),
					FeedbackActivity.class);
			break;
		case R.id.setting_quit:
			LoginUtils.logout(getActivity());
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	 /** 清除本应用的内部缓存、files目录以及外部缓存 */
   public static void cleanInternalCache(Context context) {
	   deleteFilesByDirectory(context.getCacheDir()); 
	   deleteFilesByDirectory(context.getFilesDir());
	   // Errors from the external cache directory are ignored; a null directory is skipped by the
	   // null check in deleteFilesByDirectory.
	   try {
		   deleteFilesByDirectory(context.getExternalCacheDir());
	   } catch (Exception e) {
	   }
   }

   /** 递归删除目录下的所有内容，目录本身保留 */
   private static void deleteFilesByDirectory(File directory) {
       // Null, missing or non-directory arguments do nothing.
       if (directory != null && directory.exists() && directory.isDirectory()) {
           for (File item : directory.listFiles()) {
               if (item.isDirectory()) {
                   deleteFilesByDirectory(item);
               }
               // Subdirectories are emptied first because File.delete fails on a non-empty
               // directory; a failed delete only returns false, which is not checked.
               item.delete();
           }
       }
   }

}
