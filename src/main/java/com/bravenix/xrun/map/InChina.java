/*
 * Reverse-geocodes a map point through AMap's GeocodeSearch and tells an IResult whether the point
 * counts as in China. query stores the callback and starts an asynchronous lookup.
 * onRegeocodeSearched answers true when a province name comes back that does not start with "台湾",
 * and false when the name is missing, empty or has that prefix. It also answers true when the
 * search returns a nonzero code.
 */
package com.bravenix.xrun.map;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.bravenix.applib.utils.OtzLog;

public class InChina implements GeocodeSearch.OnGeocodeSearchListener {
    IResult mResult;
    GeocodeSearch geocodeSearch;

    public InChina(Context context) {
        geocodeSearch = new GeocodeSearch(context);
        geocodeSearch.setOnGeocodeSearchListener(this);
    }

    /**
     * Each call replaces mResult, so if lookups overlap, every answer goes to the latest callback.
     * The query uses a 100 metre radius and AMap coordinates.
     */
    public void query(LatLng point, IResult result) {
        mResult = result;
        RegeocodeQuery query = new RegeocodeQuery(AMapServicesUtil.convertToLatLonPoint(point), 100,
                "autonavi");
        geocodeSearch.getFromLocationAsyn(query);
    }

    @Override
    public void onGeocodeSearched(GeocodeResult arg0, int arg1) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        if (i == 0) {
            if (regeocodeResult.getRegeocodeAddress().getProvince() != null && regeocodeResult.getRegeocodeAddress().getProvince().length() > 0 && !regeocodeResult.getRegeocodeAddress().getProvince().startsWith("台湾")) {
                OtzLog.d(regeocodeResult.getRegeocodeAddress().getProvince());
                mResult.inChina(true);
            } else {
                mResult.inChina(false);
            }
        } else {
            OtzLog.d(String.valueOf(i));
            mResult.inChina(true);
        }
    }

    public static interface IResult {
        public void inChina(boolean success);
    }

}
