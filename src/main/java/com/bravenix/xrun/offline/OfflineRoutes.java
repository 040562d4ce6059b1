/*
 * Keeps up to two tours for offline use in one shared file, stored as a JSON array of Tour strings
 * and held in memory by tour id. getInstance builds one instance on its first call, and that
 * instance loads from the file. addRoute and removeRoute change the map and then rewrite the whole
 * file.
 */
package com.bravenix.xrun.offline;

import android.content.Context;

import com.bravenix.xrun.map.Tour;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class OfflineRoutes extends OfflineFile
{
	private static OfflineRoutes offlineRoutes = null;
	private static String ROUTES_NAME = "xrun_offline_routes_%s";
	private final int MAX_ROUTES = 2;
	
	private Map<String, Tour> tours = new HashMap<String, Tour>();
	
	public static OfflineRoutes getInstance(Context context)
	{
		if(offlineRoutes == null)
		{
			offlineRoutes = new OfflineRoutes(context);
		}
		
		return offlineRoutes;
	}
	
	public OfflineRoutes(Context context)
	{
		super(context, ROUTES_NAME);
		
		reload();
	}
	
	public void reload()
	{
		try
		{
			String content = getFileContent();
			if(content != null)
			{
				JSONTokener tokener = new JSONTokener(content);
				JSONArray arrays = new JSONArray(tokener);
				for(int i = 0; i < arrays.length(); i ++)
				{
					String strt = arrays.getString(i);
					Tour t = Tour.fromString(strt);
					tours.put(t.getTourID(), t);
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void save()
	{
		JSONArray arrays = new JSONArray();
		Set<String> keys = tours.keySet();
		for(String k : keys)
		{
			arrays.put(tours.get(k).toString());
		}
		saveFile(arrays.toString());
	}
	
	/**
	 * The cap is checked before the id. With two tours stored, even re-adding an id that is
	 * already there returns false. Below the cap, a tour with an existing id replaces the old one.
	 */
	public boolean addRoute(Tour t)
	{
		boolean r = true;
		if(tours.size() >= MAX_ROUTES)
		{
			r = false;
		}else
		{
			tours.put(t.getTourID(), t);
			save();
		}
		return r;
	}
	
	public void removeRoute(String tourId)
	{
		tours.remove(tourId);
		save();
	}
	
	/**
	 * Returns a new list in HashMap order, so callers can change it without touching the stored
	 * tours.
	 */
	public List<Tour> getRoutes()
	{
		Set<String> keys = tours.keySet();
		List<Tour> ts = new ArrayList<Tour>();
		for(String k : keys)
		{
			ts.add(tours.get(k));
		}
		return ts;
	}
}
