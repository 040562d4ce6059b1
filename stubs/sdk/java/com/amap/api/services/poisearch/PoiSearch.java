// Stand-in for the AMap SDK: POI search asked of AMap's place search host, which the stub server
// answers (no real AMap code): it finds the places its geocoder finds for the keyword (coordinates
// "lat,lon", grid-cell names, names of stored routes), a page of them; an unknown keyword finds none.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    public static class Query {
        private final String keyword;
        private int pageSize = 20;
        private int pageNum;

        /**
         * The category and city are ignored here, so the keyword alone decides the search, while
         * AMap narrows its search by them.
         */
        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public String getQueryString() {
            return keyword;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The result (page pageNum, from 0) reaches the listener on the main looper with code 0.
     */
    public void searchPOIAsyn() {
        new Thread("AMap POI search") {
            @Override
            public void run() {
                ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
                try (InputStream in = new URL("http://restapi.amap.com/v3/place/text?keywords="
                        + URLEncoder.encode(query.keyword, "UTF-8") + "&offset=" + query.pageSize
                        + "&page=" + (query.pageNum + 1)).openStream()) {
                    JSONArray a = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("pois");
                    for (int i = 0; i < a.length(); i++) {
                        String[] lngLat = a.getJSONObject(i).getString("location").split(",");
                        pois.add(new PoiItem(new LatLonPoint(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])),
                                a.getJSONObject(i).getString("name")));
                    }
                } catch (IOException | JSONException e) {
                    Log.w("PoiSearch", "search failed: " + e);
                }
                final PoiResult result = new PoiResult(query, pois);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPoiSearched(result, 0);
                        }
                    }
                });
            }
        }.start();
    }
}
