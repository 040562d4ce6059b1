// Stand-in for the AMap SDK: POI search without a server (no real AMap code). The app sets no
// search bound, so the centre is the camera target of the map moved last; a keyword that reads
// "lat,lon" is a place of its own. Page 0 holds the one place named by the query, later pages
// none; an empty keyword finds nothing.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    public static class Query {
        private final String keyword;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.category = category;
            this.city = city;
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
     * The result reaches the listener on the main looper with code 0.
     */
    public void searchPOIAsyn() {
        ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
        String k = query.keyword == null ? "" : query.keyword.trim();
        if (k.length() > 0 && query.pageNum == 0 && query.pageSize > 0) {
            LatLng c = AMap.getLastCameraTarget();
            LatLonPoint p = new LatLonPoint(c.latitude, c.longitude);
            String[] ll = k.split(",");
            try {
                if (ll.length == 2) {
                    p = new LatLonPoint(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
                }
            } catch (NumberFormatException e) {
                // not coordinates: the place stays at the centre
            }
            boolean hasCategory = query.category != null && query.category.length() > 0;
            pois.add(new PoiItem(p, hasCategory ? k + " " + query.category : k));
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
}
