/*
 * Receives a loaded page of JSON items with its page number and the caller's context, optionally
 * with a relation object. On failure it receives an error code instead.
 */
package com.bravenix.xrun.model;

import java.util.List;

import org.json.JSONObject;

public interface IDataResult {
	public void result(List<JSONObject> items,int currentPage,Object context);
	public void result(JSONObject relation,List<JSONObject> items,int currentPage,Object context);
	public void fault(int error,Object context);
}
