/*
 * Builds an IDataLoader from a type key, a result receiver, query parameters and a URL.
 */
package com.bravenix.xrun.model;

import org.json.JSONObject;

public interface IDataLoaderFactory {
	public IDataLoader createLoader(String type,IDataResult result, JSONObject params,String url);
}
