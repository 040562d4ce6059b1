/*
 * Reads and writes boolean on/off flags in the "setting" SharedPreferences file through one shared
 * instance created on the first getInstance call.
 */
package com.bravenix.xrun.prefrence;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingPrefrence
{

	private static SettingPrefrence settingPrefrence = null;

	private SharedPreferences mPreference;
	
	/**
	 * These constants name the flags, but getValue and setValue accept any string. A key that was
	 * never set reads as true unless it is FLAG_AUDIO.
	 */
	public static final String FLAG_SOUND = "sound_flag";
	public static final String FlAG_VEL = "vel_flag";
	public static final String FLAG_NIGHT = "night_flag";
	public static final String FLAG_MARK = "mark_flag";
	public static final String FLAG_ZAN = "zan_flag";
	public static final String FLAG_COMMENT = "comment_flag";
	public static final String FLAG_FOLLOW = "follow_flag";
	public static final String FLAG_NOTIFY = "notify_flag";
	public static final String FLAG_AUDIO = "audio_flag";
	
	public static SettingPrefrence getInstance(Context context)
	{
		if (settingPrefrence == null)
		{
			settingPrefrence = new SettingPrefrence(context);
		}
		return settingPrefrence;
	}

	private SettingPrefrence(Context context)
	{
		this.mPreference = context.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
	}

	// Every flag defaults to on, except audio
	public boolean getValue(String key)
	{
		boolean v = true;
		if(FLAG_AUDIO.equals(key))
		{
			v = false;
		}
		// A stored value wins over the default. Before any setValue, FLAG_SOUND reads true and
		// FLAG_AUDIO reads false; after setValue(FLAG_AUDIO, true), FLAG_AUDIO reads true.
		return this.mPreference.getBoolean(key, v);
	}

	public void setValue(String key, boolean val)
	{
		SharedPreferences.Editor editor = this.mPreference.edit();
		editor.putBoolean(key, val);
		// commit writes to storage before it returns.
		editor.commit();
	}

}
