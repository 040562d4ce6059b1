/*
 * Looks up a street-view panorama and gathers its ID, heading, depth data and position, then
 * reports them through GoogleSVSummaryInterface.summaryResult. Type 0 sends one JSON request, and
 * resultJsonHandler unpacks the reply. Any other type runs a chain of requests on the same
 * connector, with status recording which reply resultHandler expects next. A query by position
 * goes search, depth, metadata; a query by panorama ID starts at the depth stage and ends there.
 * Each failure passes a null ID, heading 0 and null depth and target, and every report hands back
 * the caller's obj.
 */
package com.bravenix.xrun.map;

import android.util.Xml;

import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class GoogleSVSummary extends ResponseCallback {

	private GoogleSVSummaryInterface result;
	private LatLng inputLatLng;
	private String panoId;
	private String depth;
	/**
	 * Caller's token, handed back untouched in every summaryResult call; a new query replaces it,
	 * so one instance serves one query at a time.
	 */
	private Object mObj;
	/**
	 * Which reply the next resultHandler call will get: READY for the search reply, SOK for depth
	 * data, MOK for metadata XML.
	 */
	private int status;
	private String summaryUrl = XSVImage.GOOGLE_MAP_URL;
	private int mType;
	
	
	class MetaItem {
		public float centerHeading;
		public LatLng target;
	};
	
	/**
	 * JSONP callback name sent with the position search; resultHandler also uses its length to cut
	 * the wrapper off the reply.
	 */
	private String cb = "qq.maps._svcb2.cbi89op2yr3";
	private final int READY = 0;
	private final int SOK = 1;
	private final int MOK = 2;
	/**
	 * Set by the query overload; picks the request built in _query and whether the SOK stage
	 * finishes the query.
	 */
	private boolean usePanoId = false;
			
	
	private LibConnector conn = new LibConnector(null, null);

	public GoogleSVSummary(GoogleSVSummaryInterface result, int type) {
		this.result = result;
		mType = type;
	}
	
	public void query(LatLng latLng, Object obj) {		
		inputLatLng = latLng;
		usePanoId = false;
		_query(obj);
	}
	
	public void query(String panoId, Object obj) {
		this.panoId = panoId;
		usePanoId = true;
		_query(obj);
	}
	
	private void _query(Object obj) {
		JSONObject param = null;
		if (mType == 0) {
			summaryUrl = XSVImage.GOOGLE_MAP_URL;
			param = new JSONObject();
			try {
				if (!usePanoId) {
					param.put("ll", String.format(Locale.US, "%f,%f", inputLatLng.latitude, inputLatLng.longitude));
				} else {
					param.put("panoid", panoId);					
				}
				param.put("output", "json");
				param.put("cb_client", "maps_sv");
				param.put("v", "4");
				param.put("dm", "1");
				param.put("pm", "1");
				param.put("ph", "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			status = READY;
		}else {
			// The branch depends on which query overload was called last.
			if(!usePanoId){
				summaryUrl = "http://sv.map.qq.com/xf";
				param = new JSONObject();
				try {
					param.put("lat", inputLatLng.latitude);
					param.put("lng", inputLatLng.longitude);
					param.put("r", 100);
					param.put("key", "YOUR_QQ_SV_KEY");
					param.put("output", "jsonp");
					param.put("pf", "jsapi");
					param.put("ref", "jsapi");
					param.put("cb", cb);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				status = READY;
			}else {
				summaryUrl = "http://sv0.map.qq.com/image";
				param = new JSONObject();
				try {
					param.put("svid", panoId);
					param.put("type", "dianyun_depth.di");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A panorama ID needs no search, so the first reply is already depth data.
				status = SOK;
			}
		}

		mObj = obj;
		conn.doGet(summaryUrl, param , this, mType == 0 ? "json": "content", true);
	}
	
	/**
	 * 腾讯全景图片返回result格式兼容
	 */
	@Override
	public void resultHandler(String result) {
		// The callback wrapper of a search reply is cut off by position, not parsed: with a
		// callback name of length L, the first 2L+3 characters and the last 2 are dropped. A reply
		// shorter than 2L+5 would put substring's end before its start, so it is reported as a
		// failure instead.
		if (status == READY) {
			if (result.length() < cb.length() * 2 + 5) {
				this.result.summaryResult(null, 0, mObj, null, null);
			} else {
				int bpos = cb.length() * 2 + 3;
				int epos = result.length() - 2;
				result = result.substring(bpos, epos);
				JSONTokener tokener = new JSONTokener(result);
				JSONObject json;
				try {
					json = new JSONObject(tokener);
					// Any errno other than 0, or a missing info, detail or svid key
					// (JSONException), ends in a failure report.
					if (json.getJSONObject("info").getInt("errno") == 0) {
						panoId = json.getJSONObject("detail")
								.getString("svid");
						// The caller may stop here; it then gets the ID alone, with heading 0 and
						// no depth or target.
						if (this.result.isContinue(panoId)) {
							status = SOK;
							JSONObject params = new JSONObject();
							params.put("svid", panoId);
							params.put("type", "dianyun_depth.di");

							String url = "http://sv0.map.qq.com/image";
							conn.doGet(url, params, this, "content", true);
						} else {
							this.result.summaryResult(panoId, 0, mObj, null,
									null);
						}
					} else {
						this.result.summaryResult(null, 0, mObj, null, null);
					}
				} catch (JSONException e) {
					this.result.summaryResult(null, 0, mObj, null, null);
				}
			}
		} else if (status == SOK) {
			depth = result;
			status = MOK;
			// A query by ID ends at this stage, so it reports heading 0 and a null target.
			if (usePanoId) {
				this.result.summaryResult(panoId, 0, mObj, depth, null);
			} else {
				String url = "http://sv.map.qq.com/sv";
				JSONObject params = new JSONObject();
				try {
					params.put("pf", "web");
					params.put("svid", panoId);
					params.put("from", "http://map.qq.com/");

					conn.doGet(url, params, this, "content", true);
				} catch (JSONException e) {
					e.printStackTrace();
					this.result.summaryResult(null, 0, mObj, null, null);
				}
			}
		} else if (status == MOK) {
			// XML metadata for the panorama; any parse error turns into a failure report.
			ByteArrayInputStream stream = new ByteArrayInputStream(
					result.getBytes());
			MetaItem item = null;
			try {
				item = parseMeta(stream);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (item != null) {
				this.result.summaryResult(panoId,
						item.centerHeading, mObj, depth, item.target);
			} else {
				this.result.summaryResult(null, 0, mObj, null, null);
			}
		}
	}

	/**
	 * Scans for the first basic and addr start tags and stops once both were seen. Heading comes
	 * from basic's dir and stays 180 if absent; target comes from addr's y_lat and x_lng and stays
	 * null unless both exist. With neither tag the item still returns, heading 180 and no target.
	 */
	private MetaItem parseMeta(InputStream in) throws XmlPullParserException,
			IOException {
		MetaItem item = new MetaItem();
		item.centerHeading = 180;

		boolean basicok = false;
		boolean addrok = false;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String startTagName = parser.getName();
				if (startTagName.equals("basic")) {
					String str = parser.getAttributeValue(null, "dir");
					if (str != null)
						item.centerHeading = Float.parseFloat(str);

					basicok = true;
				} else if (startTagName.equals("addr")) {
					String latstr = parser.getAttributeValue(null, "y_lat");
					String lngstr = parser.getAttributeValue(null, "x_lng");
					if (latstr != null && lngstr != null) {
						float lat = Float.parseFloat(latstr);
						float lng = Float.parseFloat(lngstr);
						item.target = new LatLng(lat, lng);
					}

					addrok = true;
				}
				break;
			default:
				break;
			}

			if (basicok && addrok)
				break;

			eventType = parser.next();
		}

		return item;
	}

	
	/**
	 * 谷歌全景图片返回json格式兼容
	 */
	@Override
	public void resultJsonHandler(JSONObject json) {
		// Only type 0 replies are read here; a missing key in any of the five fields makes the
		// whole result a failure.
		if (mType == 0) {
			try {
				String panoId = json.getJSONObject("Location").getString("panoId");
				double centerHeading = json.getJSONObject("Projection").getDouble("pano_yaw_deg");
				String depth = json.getJSONObject("model").getString("depth_map");
				double lon = json.getJSONObject("Location").getDouble("lng");
				double lat = json.getJSONObject("Location").getDouble("lat");
				LatLng target = new LatLng(lat, lon);
				result.summaryResult(panoId, centerHeading, mObj, depth, target);
			} catch (Exception e) {
				result.summaryResult(null, 0, mObj, null, null);
			}
		
		}
	}

	/**
	 * A transport failure at any stage ends the query with a failure report.
	 */
	@Override
	public void faultHandler(int status) {
		OtzLog.i("error");
		result.summaryResult(null, 0, mObj, null, null);
	}

	

}
