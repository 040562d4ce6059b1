/*
 * Records, for each key, which files have been played, as an unordered set saved as a JSON array
 * string in the "history" SharedPreferences file. Instances are cached one per key in a static map
 * that is separate from HistoryItemsPrefrence's map. The private constructor loads the stored
 * array. addItem marks a file and rewrites the array, and isPlayed checks whether the set holds a
 * name.
 */
package com.bravenix.xrun.prefrence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONTokener;

public class VoicePrefrence
{
	private static Map<String, VoicePrefrence> historyPrefrence = new HashMap<String, VoicePrefrence>();
	private SharedPreferences mPreference;
	private String mKey;
	private Set<String> dataLists = new HashSet<String>();
	
	public static VoicePrefrence getInstance(Context context, String key)
	{
		VoicePrefrence i = null;
		if(historyPrefrence.containsKey(key))
		{
			i = historyPrefrence.get(key);
		}else
		{
			i = new VoicePrefrence(context, key);
			historyPrefrence.put(key, i);
			
		}
		
		return i;
	}
	
	private VoicePrefrence(Context context, String key)
	{
		this.mPreference = context.getSharedPreferences("history", Context.MODE_PRIVATE);
		this.mKey = key;
		String content = this.mPreference.getString(key, null);
		if(content != null && content.length() > 0)
		{
			try
			{
				JSONTokener tokener = new JSONTokener(content);
				JSONArray array = new JSONArray(tokener);
				for(int i = 0; i < array.length(); i ++)
				{
					this.dataLists.add(array.getString(i));
				}
				
			}catch(Exception e)
			{
				
			}
		}
	}
	
	public void addItem(String content)
	{
		// A repeated name leaves the set unchanged, but the array is still rewritten. The array's
		// order follows HashSet iteration, not the order items were added.
		this.dataLists.add(content);
		JSONArray datas = new JSONArray();
		for(String d: this.dataLists)
		{
			datas.put(d);
		}
		SharedPreferences.Editor editor = this.mPreference.edit();
		editor.putString(this.mKey, datas.toString());
		editor.commit();
	}
	
	public void clear()
	{
		this.dataLists.clear();
		SharedPreferences.Editor editor = this.mPreference.edit();
		// With an empty string stored, the next constructor loads nothing, because it skips empty
		// content.
		editor.putString(this.mKey, "");
		editor.commit();
	}
	
	public boolean isPlayed(String file)
	{
		return this.dataLists.contains(file);
	}
}
