/*
 * Keeps a newest-first list of strings for each key in the "history" SharedPreferences file,
 * stored as a JSON array string. One instance per key is cached in a static map, and the private
 * constructor loads that key's array once. addItem writes the list back on each call.
 * VoicePrefrence uses the same preferences file, so the same key there shares one entry.
 */
package com.bravenix.xrun.prefrence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONTokener;

public class HistoryItemsPrefrence
{
	private static Map<String, HistoryItemsPrefrence> historyPrefrence = new HashMap<String, HistoryItemsPrefrence>();
	private SharedPreferences mPreference;
	private String mKey;
	private List<String> dataLists = new ArrayList<String>();
	
	public static HistoryItemsPrefrence getInstance(Context context, String key)
	{
		HistoryItemsPrefrence i = null;
		if(historyPrefrence.containsKey(key))
		{
			i = historyPrefrence.get(key);
		}else
		{
			i = new HistoryItemsPrefrence(context, key);
			historyPrefrence.put(key, i);
			
		}
		
		return i;
	}
	
	private HistoryItemsPrefrence(Context context, String key)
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
		// The in-memory list keeps duplicates, but what gets saved is the deduplicated copy from
		// getDataLists. For example, with [b, a], adding a gives [a, b, a] in memory and ["a","b"]
		// in storage.
		this.dataLists.add(0, content);
		List<String> r = this.getDataLists();
		JSONArray datas = new JSONArray();
		for(String d: r)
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
		// Writes an empty string instead of removing the key. The constructor skips empty content,
		// so this reads back as no items.
		editor.putString(this.mKey, "");
		editor.commit();
	}

	/**
	 * Keeps the first, newest occurrence of each string and builds a new list on every call.
	 */
	public List<String> getDataLists()
	{
		List<String> r = new ArrayList<String>();
		for(String s: dataLists)
		{
			if(!r.contains(s))
				r.add(s);
		}
		return r;
	}

	/**
	 * Replaces the list without writing it. The new list reaches preferences only on the next
	 * addItem.
	 */
	public void setDataLists(List<String> dataLists)
	{
		this.dataLists = dataLists;
	}
	
	
}
