/*
 * Looks up a street panorama by position or by pano id through LibConnector at
 * XSVImage.GOOGLE_MAP_URL and reports panoId, links, position and center heading to a
 * LinkerResult. On a public query, each link in the answer is itself looked up by a nested
 * internal GoogleLinker; the result is delivered only after every link has answered, or fault() if
 * any of them failed. Internal queries, and answers without links, report straight away.
 */
package com.bravenix.xrun.street;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.map.XSVImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

class GoogleLinker extends ResponseCallback implements Linker {
	private LinkerResult mResult;
	private LibConnector conn;
	private LatLng mInput;
	private boolean isInternal;
	private String panoId;
	private boolean linkOk = true;
	
	
	public GoogleLinker(LinkerResult cb) {
		mResult = cb;
		conn = new LibConnector(null,null);
	}

    /**
     * Stores the input position so the answer can be checked against it; Locale.US keeps a dot as
     * the decimal separator.
     */
    public void query(LatLng ll) {
    	String url = XSVImage.GOOGLE_MAP_URL;
		JSONObject params = new JSONObject();
		try {
			params.put("output","json");
			params.put("ll", String.format(Locale.US, "%f,%f",ll.latitude, ll.longitude));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mInput = ll;
		conn.doGet(url, params, this, "json",true);
    }

    public void query(String panoId) {
    	query(panoId,false);
    }
	
	public void query(String panoId, final boolean internal) {
		// Clearing mInput skips the distance check for pano-id lookups; internal marks a nested
		// link check.
		mInput = null;
		isInternal = internal;
		this.panoId = panoId;
		
    	String url = XSVImage.GOOGLE_MAP_URL;
    	
		JSONObject params = new JSONObject();
		try {
			params.put("output","json");
			params.put("panoid", panoId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		conn.doGet(url, params, this, "json",true);
		
	}

	/**
	 * Plain-text responses are ignored; only resultJsonHandler acts on an answer.
	 */
	@Override
	public void resultHandler(String content) {
	}

	@Override
	public void resultJsonHandler(JSONObject json) {
		try {
			final String panoId = json.getJSONObject("Location").getString("panoId");
			
			final double centerHeading = json.getJSONObject("Projection").getDouble("pano_yaw_deg");
			
			final double lon = json.getJSONObject("Location").getDouble("lng");
			final double lat = json.getJSONObject("Location").getDouble("lat");
			
			this.panoId = panoId;
			
			
			final LatLng totaltarget = new LatLng(lat, lon);
			// Only position queries set mInput, so only they are checked against the returned
			// location.
			if (mInput != null) {
	    		double distance = AMapUtils.calculateLineDistance(mInput, totaltarget);
	    		// fault if the found position is more than 5 metres away
	    		if (distance > 5) {
	         		mResult.fault();
	         		return;
	    		}
			}
			
			
			LinkItem[] link = null;

			if (json.has("Links")) {
				JSONArray links = json.getJSONArray("Links");
		    	
		    	link = new LinkItem[links.length()];
				for (int i = 0; i < links.length(); i++) {
					String pid  = links.getJSONObject(i).getString("panoId");
					double heading = links.getJSONObject(i).getDouble("yawDeg");
					LinkItem item = new LinkItem(pid, heading, false);
					link[i] = item;
				}
			}
			
		    // Shared flag that any failed link lookup turns false before the final report.
		    linkOk = true;
		    final LinkItem[] links = link;
		    if (links != null && !isInternal) {
		    	//to judge if our links are valid
		    	
		    	for (int i = 0; i < links.length; i++) {
		    		final int ind = i;
		    		// Each nested callback marks its link as answered and stores its position;
		    		// once every link is marked, the outer result or a fault is sent exactly once,
		    		// from whichever lookup answers last.
		    		GoogleLinker gl = new GoogleLinker(new LinkerResult() {
		    			private void checkLinks(LatLng target) {
		    				if (target == null)
		    					linkOk = false;
		    				links[ind].headingInitialize = true;
		    				links[ind].target = target;
		    				boolean isOk = true;
		    				for (int k = 0; k < links.length; k++) {
		    					if (!links[k].headingInitialize)
		    						isOk = false;
		    				}
		    				if (isOk) {
		    					if (linkOk) 
		    						mResult.result(panoId, links, totaltarget, centerHeading);
		    					else
		    						mResult.fault();
		    				}
		    			}

		    			@Override
		    			public void result(String panoId, LinkItem[] links, LatLng target, double centerHeading) {
		     				checkLinks(target);
		    			}

		    			@Override
		    			public void fault() {
		    				checkLinks(null);
		    			}
	
		    		});
			    	// internal = true so nested lookups report at once instead of checking their
			    	// own links.
			    	gl.query(links[ind].link, true);
		    	}
		    } else {
		    	mResult.result(panoId, link, totaltarget, centerHeading);
		    }
		} catch (JSONException e) {
			// A missing field anywhere in the answer ends in fault().
			e.printStackTrace();
			if (this.panoId != null)
				OtzLog.e("invalid links", this.panoId);
			
			mResult.fault();
		}
	}

	@Override
	public void faultHandler(int code) {
		// A failed request is reported as a fault.
		mResult.fault();
	}
}
