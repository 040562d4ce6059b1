/*
 * Callbacks taking the AMap, XStreetViewLoader, StreetView or SVLoader instance, one overload
 * each.
 */
package com.bravenix.xrun.map;

import com.amap.api.maps.AMap;
import com.bravenix.xrun.street.StreetView;

public interface IViewInitialized {

	public void viewCreated(AMap aMap);

	public void viewCreated(XStreetViewLoader xStreetViewLoader);

	public void viewCreated(StreetView streetView);

	public void viewCreated(SVLoader svLoader);

}
