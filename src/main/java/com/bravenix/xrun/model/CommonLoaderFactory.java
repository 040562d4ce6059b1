/*
 * Chooses an IDataLoader implementation for a LoaderType string. Any type without its own branch,
 * TYPE_COMMON_USER included, gets a plain CommonLoader for the given url.
 */
package com.bravenix.xrun.model;

import org.json.JSONObject;

public class CommonLoaderFactory implements IDataLoaderFactory {

	@Override
	public IDataLoader createLoader(String type,IDataResult result,JSONObject params,String url) {
		IDataLoader loader = null;
		if(type == LoaderType.TYPE_MARKLIST_USER){
			// For mark lists the url argument is passed as the list kind, which MarkListLoader
			// maps to an endpoint.
			loader = new MarkListLoader(result,params, url);
		}else if (type == LoaderType.TYPE_WEIBO_USER) {
			loader = new WeiboFriendsLoader(result,params);
		}else if(type == LoaderType.TYPE_NOTIFYLIST){
			loader = new NotifyListLoader(result, params);
		}else if(type == LoaderType.TYPE_RANKLIST_USER){
			loader = new RankListLoader(result, params);
		}else if(type == LoaderType.TYPE_ROUTE_LIST){
			loader = new RouteListLoader(result,params);
		}else{
			loader = new CommonLoader(result,url, params);
		}
		return loader;
	}

}
