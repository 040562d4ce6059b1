/*
 * Map view callbacks: ok once initialized, routeOk once its route loads.
 */
package com.bravenix.xrun.map;

public interface MapLoadedListener {
	public abstract void ok();
	public abstract void routeOk();
}
