/*
 * Reports a POI search's success, or its failure with a result code.
 */
package com.bravenix.xrun.map;

public interface PoiSearchListener {
	public void searchSuccess();
	
	public void searchFailure(int rCode);

}
