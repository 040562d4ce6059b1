// Stand-in for the AMap SDK: reverse geocoding without a server (no real AMap code). Inside
// China's box, each address part names the grid cell holding the point, coarse to fine
// (e.g. province "28.000,120.000省"); outside it every part is empty.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        void onGeocodeSearched(GeocodeResult result, int rCode);

        void onRegeocodeSearched(RegeocodeResult result, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The answer reaches the listener on the main looper with code 0.
     */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint p = query.getPoint();
        double lat = p.getLatitude(), lon = p.getLongitude();
        RegeocodeAddress a = new RegeocodeAddress();
        if (lat >= 18 && lat <= 54 && lon >= 73 && lon <= 135) {
            a.province = cell(lat, lon, 4, "省");
            a.city = cell(lat, lon, 1, "市");
            a.district = cell(lat, lon, 0.25, "区");
            a.township = cell(lat, lon, 0.05, "镇");
            a.neighborhood = cell(lat, lon, 0.01, "社区");
            a.building = cell(lat, lon, 0.002, "号");
        }
        final RegeocodeResult result = new RegeocodeResult(query, a);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, 0);
                }
            }
        });
    }

    private static String cell(double lat, double lon, double size, String kind) {
        return String.format(Locale.US, "%.3f,%.3f%s", Math.floor(lat / size) * size,
                Math.floor(lon / size) * size, kind);
    }
}
