/*
 * Contract for paged loaders: request a given page, fetch the next one, replace the query
 * parameters, or ask whether the list is exhausted.
 */
package com.bravenix.xrun.model;

import org.json.JSONObject;

public interface IDataLoader {
	public boolean isNoMore() ;
	public void getItems(int pageno);
	public void getItems(int pageno,Object context);
	public void setmParams(JSONObject para);
	public void nextItems();
}
