/*
 * An IDataLoader whose methods do nothing. It never requests data or calls a result receiver, and
 * isNoMore always returns false.
 */
package com.bravenix.xrun.model;

import org.json.JSONObject;

public class OpenPlatformLoader implements IDataLoader {

	@Override
	public boolean isNoMore() {
		return false;
	}

	@Override
	public void getItems(int pageno) {

	}

	@Override
	public void getItems(int pageno, Object context) {

	}

	@Override
	public void nextItems() {

	}

	@Override
	public void setmParams(JSONObject mParams) {

	}

}
