/*
 * Decodes an encoded polyline string into points, each step adding a signed delta to running
 * latitude and longitude in units of 1e-5 degrees.
 */
package com.bravenix.xrun.map;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class GoogleUtils {

	
	public static List<LatLonPoint> decode(final String encodedPath) { 
		int len = encodedPath.length(); 

		final List<LatLonPoint> path = new ArrayList<LatLonPoint>(); 
		int index = 0; 
		int lat = 0; 
		int lng = 0; 

		while (index < len) { 
			int result = 1; 
			int shift = 0; 
			int b=0; 
			do { 
				// Each character minus 64 is a 5-bit chunk minus one; b >= 31 means more chunks
				// follow, and starting at 1 cancels the extra ones: '?' gives 0, '@' gives 1,
				// decoded as -1.
				b = encodedPath.charAt(index++) - 63 - 1; 
				result += b << shift; 
				shift += 5; 
			} while (b >= 0x1f); 
			lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1); 

			result = 1; 
			shift = 0; 
			do { 
				b = encodedPath.charAt(index++) - 63 - 1; 
				result += b << shift; 
				shift += 5; 
			} while (b >= 0x1f); 
			lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1); 

			path.add(new LatLonPoint(lat * 1e-5, lng * 1e-5)); 
		} 

		return path; 
	} 
}
