/*
 * Extends IDataResult with a callback that delivers one extra JSON object alongside a page of
 * items.
 */
package com.bravenix.xrun.model;

import java.util.List;

import org.json.JSONObject;

public interface IExtraDataResult extends IDataResult {

	void resultExtra(JSONObject obj1, List<JSONObject> items,
			int currentPage, Object context);

}
