/*
 * Resolves a street-view panorama and its neighbours through two HTTP requests, both handled by
 * this one callback object. query(LatLng) asks the summary endpoint for the nearest panorama id.
 * resultHandler, routed by status, unwraps the JSONP reply and chains to query(id, false).
 * parseMeta turns that XML reply into a position, a heading and a list of linked ids. For a
 * top-level query, each link is then resolved by its own QQLinker with internal set, and
 * LinkerResult.result fires once every link has answered; an internal query reports its parse
 * result at once.
 */
package com.bravenix.xrun.street;

import android.util.Xml;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class QQLinker extends ResponseCallback implements Linker {

    private LibConnector conn;
    private LinkerResult mResult;
    /**
     * Coordinate of a coordinate query, kept for the 5 m check on the panorama found.
     * query(String) clears it, but query(String, boolean) does not, so the chained call keeps it.
     */
    private LatLng mInput;
    /**
     * JSONP callback name sent as cb; its length also decides where the JSON starts in the reply.
     */
    private String cb = "qq.maps._svcb2.cbi89op2yr3";

    private String panoId;
    /**
     * True for link sub-queries, which report their own meta without resolving further links.
     */
    private boolean _internal = false;
    /**
     * Cleared by any link sub-query that fails or returns no target. All sub-query callbacks of
     * one request share it.
     */
    private boolean linkOk = true;

    public QQLinker(LinkerResult result) {
        mResult = result;
        conn = new LibConnector(null, null);
    }

    @Override
    public void query(LatLng ll) {
        String summaryUrl = "http://sv.map.qq.com/xf";
        JSONObject param = new JSONObject();
        try {
            param.put("lat", ll.latitude);
            param.put("lng", ll.longitude);
            param.put("r", 20);
            param.put("key", "YOUR_QQ_MAP_KEY");
            param.put("output", "jsonp");
            param.put("pf", "jsapi");
            param.put("ref", "jsapi");
            param.put("cb", cb);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mInput = ll;
        // Routes the next reply to the summary branch of resultHandler.
        status = READY;
        conn.doGet(summaryUrl, param, this, "content", true);
    }

    @Override
    public void query(String panoId) {
        mInput = null;
        query(panoId, false);
    }

    /**
     * Shared by both entry points. It sets status so the reply is parsed as panorama XML.
     */
    public void query(String panoId, boolean internal) {
        this.panoId = panoId;
        String metaUrl = "http://sv.map.qq.com/sv";
        JSONObject params = new JSONObject();
        try {
            params.put("pf", "web");
            params.put("svid", panoId);
            params.put("from", "http://map.qq.com/");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        _internal = internal;
        status = PANO_OK;
        conn.doGet(metaUrl, params, this, "content", true);
    }

    /**
     * Reply states: READY expects the JSONP summary, and PANO_OK expects the panorama XML.
     */
    private final int READY = 0;
    private final int PANO_OK = 1;
    private int status;

    @Override
    public void resultHandler(String content) {
        if (status == READY) { // first get id
            // The reply is taken to have cb.length() * 2 + 3 characters before the JSON and two
            // after it. With this 26-character cb, replies under 57 characters are faults, and the
            // JSON starts at offset 55.
            if (content.length() < cb.length() * 2 + 5) {
                mResult.fault();
            } else {
                String r = content.substring(cb.length() * 2 + 3, content.length() - 2);
                JSONTokener tokener = new JSONTokener(r);
                JSONObject json;
                try {
                    json = new JSONObject(tokener);
                    JSONObject info = json.getJSONObject("info");
                    int errnno = info.getInt("errno");

                    // errno 0 means a panorama was found. Its svid starts the metadata request on
                    // this same object.
                    if (errnno == 0) {
                        JSONObject detail = json.getJSONObject("detail");
                        panoId = detail.getString("svid");
                        query(panoId, false);
                    } else {
                        mResult.fault();
                    }
                } catch (JSONException e) {
                    mResult.fault();
                }
            }
        } else if (status == PANO_OK) { // get pano meta
            ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes());
            MetaItem meta = null;
            try {
                // A parse error leaves meta null, which isValidMeta turns into a fault.
                meta = parseMeta(stream, panoId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!isValidMeta(meta)) {
                OtzLog.e("pano meta", String.format("invalid %s", panoId));
                mResult.fault();
                return;
            }
            
            // For coordinate queries, a panorama farther than 5 m from the input is rejected.
            if (mInput != null) {
            	double distance = AMapUtils.calculateLineDistance(mInput, meta.target);
            	if(distance > 5)
            	{
            	    OtzLog.e("QQ_distance",String.valueOf(distance));
            		mResult.fault();
            		return;
            	}
            }
            
            // Reset before the sub-queries start, so a failure from an earlier request on this
            // object does not carry over.
            linkOk = true;
            final LatLng start = meta.target;
            final double center = meta.centerHeading;
            final LinkItem[] links = meta.links;
            if (!_internal) {
                // One sub-query runs per link. isValidMeta guarantees at least one, so the request
                // finishes in the checkLinks call of the last sub-query to answer.
                for (int i = 0; i < links.length; i++) {
                    final int index = i;
                    new QQLinker(new LinkerResult() {

                        // Records one link's answer, using headingInitialize as the answered mark.
                        // Only when every link is marked is the request finished: result, with
                        // this panorama's position and heading, if every link gave a target; fault
                        // otherwise.
                        private void checkLinks(LatLng target) {
                            if (target == null) {
                                linkOk = false;
                            }
                            links[index].headingInitialize = true;
                            links[index].target = target;
                            boolean isOk = true;
                            for (int k = 0; k < links.length; k++) {
                                if (!links[k].headingInitialize) {
                                    isOk = false;
                                }
                            }
                            if (isOk) {
                                if (linkOk) {
                                    mResult.result(panoId, links, start, center);
                                } else {
                                    mResult.fault();
                                }
                            }
                        }

                        @Override
                        public void result(String panoId, LinkItem[] subLinks, LatLng target, double centerHeading) {
                            if (target == null) {
                                OtzLog.e("link sub error2", String.format("invalid %s", links[index].link));
                            }
                            checkLinks(target);
                        }

                        @Override
                        public void fault() {
                            OtzLog.e("link sub error", String.format("invalid %s", links[index].link));
                            // A failed sub-query still counts as answered, so the request can
                            // finish with a fault rather than wait.
                            checkLinks(null);
                        }
                    }).query(links[i].link, true);
                }
            } else {
                // Internal queries return the parsed links as they are, with heading 180 and no
                // target.
                mResult.result(panoId, meta.links, meta.target, meta.centerHeading);
            }
        }
    }

    /**
     * A meta needs a position and at least one link.
     */
    private boolean isValidMeta(MetaItem item) {
        if (item != null && item.target != null && item.links != null && item.links.length != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the panorama XML with a pull parser until END_DOCUMENT (event 1). basic.dir sets
     * centerHeading, which defaults to 180, and addr sets target. The all_scene ids give the ids
     * just before and just after svid. Link tags after a vpoint whose svid matches are collected
     * as links.
     */
    private MetaItem parseMeta(InputStream in, String svid) throws XmlPullParserException, IOException {
        MetaItem meta = new MetaItem();
        meta.centerHeading = 180;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        int event = parser.getEventType();
        String previous = null;
        String next = null;
        // 0 before svid is seen in all_scene, 1 after it, and 2 once the following id is taken.
        // previous keeps being overwritten while the flag is 0, so it ends as the last id before
        // svid.
        int flag = 0;
        boolean addlink = false;
        List<String> links = null;
        while (event != 1) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equals("basic")) {
                        String v = parser.getAttributeValue(null, "dir");
                        if (v != null) {
                            meta.centerHeading = Float.parseFloat(v);
                        }
                    } else if (name.equals("addr")) {
                        String lat = parser.getAttributeValue(null, "y_lat");
                        String lng = parser.getAttributeValue(null, "x_lng");
                        if (lat != null && lng != null) {
                            double flat = Double.parseDouble(lat);
                            double flng = Double.parseDouble(lng);
                            meta.target = new LatLng(flat, flng);
                        }
                    } else if (name.equals("all_scene")) {
                        String id = parser.getAttributeValue(null, "svid");
                        if (id != null) {
                            if (id.equals(svid)) {
                                flag = 1;
                            } else if (flag == 0 && !id.equals(svid)) {
                                previous = id;
                            } else if (flag == 1 && !id.equals(svid)) {
                                next = id;
                                flag = 2;
                            }
                        }
                    } else if (name.equals("vpoint")) {
                        String id = parser.getAttributeValue(null, "svid");
                        if (id != null && id.equals(svid)) {
                            // A matching vpoint starts a fresh list; any other vpoint stops
                            // collection until the next match.
                            addlink = true;
                            links = new ArrayList<String>();
                        } else {
                            addlink = false;
                        }
                    } else if (name.equals("link") && addlink) {
                        String id = parser.getAttributeValue(null, "svid");
                        if (id != null) {
                            links.add(id);
                        }
                    }
                    break;
            }
            event = parser.next();
        }

        // Collected links come first, then next and previous when not already listed. Example:
        // links [A, B], next B and previous P give A, B, P.
        if (links != null) {
            int size = links.size();
            if (previous != null && !links.contains(previous)) {
                ++size;
            }
            if (next != null && !links.contains(next)) {
                ++size;
            }
            meta.links = new LinkItem[size];
            int cursor = 0;
            for (int l = 0; l < links.size(); l++) {
                meta.links[cursor++] = new LinkItem(links.get(l), 180, false);
            }
            if (next != null && !links.contains(next)) {
                meta.links[cursor++] = new LinkItem(next, 180, false);
            }
            if (previous != null && !links.contains(previous)) {
                meta.links[cursor++] = new LinkItem(previous, 180, false);
            }
        } else {
            int size = 0;
            if (previous != null) {
                ++size;
            }
            if (next != null) {
                ++size;
            }
            meta.links = new LinkItem[size];
            if (previous != null) {
                meta.links[0] = new LinkItem(previous, 180, false);
            }
            if (next != null) {
                meta.links[previous != null ? 1 : 0] = new LinkItem(next, 180, false);
            }
        }
        return meta;
    }

    @Override
    public void resultJsonHandler(JSONObject json) {

    }

    /**
     * For a link sub-query, this reaches the parent through fault() and counts as a failed link.
     */
    @Override
    public void faultHandler(int code) {
        OtzLog.e("link error", String.format("invalid %s", panoId));
        mResult.fault();
    }

    /**
     * Parsed panorama: position, heading from basic.dir, and neighbouring links.
     */
    class MetaItem {
        public LatLng target;
        public float centerHeading;
        public LinkItem[] links;
    }
}
