/*
 * Saves one tour's route for offline use as a single JSON object: an ordered "points" array of
 * point strings and a "pictures" array of {point, url} pairs built from a point-to-picture map.
 * The constructor names the file from the tour id and then calls reload, so a new instance already
 * holds whatever was saved before. put replaces both collections and writes them back through
 * save. Points go to text through PointResult.toString and come back through
 * PointResult.fromString, so those two must agree on the format.
 */
package com.bravenix.xrun.offline;

import android.content.Context;

import com.bravenix.xrun.map.RunRouteInternal.PointResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OfflineRoute extends OfflineFile
{
	private static String ROUTE_NAME = "xrun_offline_route_%s_";
	
	private List<PointResult> mPoints = new ArrayList<PointResult>();
	private Map<PointResult, String> mStreetPictures = new HashMap<PointResult, String>();
	
	public static OfflineRoute makeOfflineRoute(Context context, String tourId)
	{
		return new OfflineRoute(context, tourId);
	}
	
	public OfflineRoute(Context context, String tourId)
	{
		super(context, ROUTE_NAME + tourId);
		reload();
	}
	
	/**
	 * Keeps the caller's list and map themselves, not copies, so later changes by the caller show
	 * in getPoints, getPictureUrl and the next save.
	 */
	public void put(List<PointResult> points, Map<PointResult, String> streetPictures)
	{
		mPoints = points;
		mStreetPictures = streetPictures;
		save();
	}
	
	public void remove()
	{
		deleteFile();
	}
	
	/**
	 * Adds to the current collections without clearing them first. A JSONException partway through
	 * keeps the entries read before it, and a missing "pictures" array throws only after all
	 * points are loaded.
	 */
	public void reload()
	{
		try
		{
			String content = getFileContent();
			if(content != null)
			{
				JSONTokener tokener = new JSONTokener(content);
				JSONObject obj = new JSONObject(tokener);
				JSONArray arrays = obj.getJSONArray("points");
				for(int i = 0; i < arrays.length(); i ++)
				{
					String strt = arrays.getString(i);
					PointResult p = PointResult.fromString(strt);
					mPoints.add(p);
				}
				
				JSONArray pictures = obj.getJSONArray("pictures");
				for(int i = 0; i < pictures.length(); i ++)
				{
					JSONObject o = pictures.getJSONObject(i);
					PointResult p = PointResult.fromString(o.getString("point"));
					String url = o.getString("url");
					mStreetPictures.put(p, url);
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void save()
	{
		try
		{
			JSONObject obj = new JSONObject();
			JSONArray points = new JSONArray();
			for(PointResult p : mPoints)
			{
				points.put(p.toString());
			}
			obj.put("points", points);
			Set<PointResult> keys = mStreetPictures.keySet();
			JSONArray pictures = new JSONArray();
			// The pictures array follows map iteration order, and reload puts the pairs back into
			// a map, so that order is never used.
			for(PointResult p : keys)
			{
				JSONObject o = new JSONObject();
				o.put("point", p.toString());
				o.put("url", mStreetPictures.get(p));
				pictures.put(o);
			}
			obj.put("pictures", pictures);
			
			// Any exception while building or writing is caught below and dropped, so callers get
			// no sign of failure.
			saveFile(obj.toString());
		} catch (Exception e)
		{
		}
	}
	
	public List<PointResult> getPoints()
	{
		return this.mPoints;
	}
	
	public Map<PointResult, String> getPictureUrl()
	{
		return this.mStreetPictures;
	}
}
