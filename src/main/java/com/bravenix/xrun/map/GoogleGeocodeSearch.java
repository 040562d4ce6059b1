/*
 * Queries a Google geocoding JSON endpoint in two directions. An AddressQuery sends a coordinate
 * as "latlng" and yields an Address, and a LocationQuery sends text as "address" and yields a
 * Location holding every result. Both search methods build a one-key parameter object and hand it
 * to query, which issues the GET and parses the reply inside the callback. Results go to the one
 * listener set through setResult, and when none is set the parsed data is dropped. The code passed
 * with a result is 0 on success, -1 when the request faults, and -2 when the status does not end
 * in OK, parsing throws, or an address reply has no result.
 */
package com.bravenix.xrun.map;

import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGeocodeSearch {
	/**
	 * The query object is stored in the result's query field, so tag lets a listener match a reply
	 * to its request.
	 */
	public static class AddressQuery {
		public LatLng latLng;
		public Object tag;
	}
	public static class LocationQuery {
		public String addr;
		public Object tag;
	}
	/**
	 * level1 to level4 hold the components that come before the country in the first result, with
	 * level1 the nearest to it.
	 */
	public static class Address {
		public AddressQuery query;
		public String country;
		public String shortCountry;
		public String level1;
		public String level2;
		public String level3;
		public String level4;
		public String format_address;
		
		/**
		 * For China the fourth level is tried first. Otherwise it falls back from level3 to level2
		 * to level1, and returns null if all of them are unset.
		 */
		private String getDetailName(boolean isChina){
			if (isChina){
				if(level4!=null)
					return level4;
			}
			
			if (level3!=null)
				return level3;
			else if(level2!=null)
				return level2;
			else
				return level1;
		}
		
		/**
		 * Builds the label as the detail name plus a bracketed region: inside CN the bracket holds
		 * level1, and elsewhere it holds the country name.
		 */
		public String getName(){
			if (shortCountry.equals("CN"))
				return String.format("%s(%s)", getDetailName(true),level1);
			else
				return String.format("%s(%s)", getDetailName(false),country);
		}
	}
	
	public static class LocationItem{
		public String address;
		public String shortCountry;
		public LatLng location;
		public List<LatLng> bounds;
	}
	
	public static class Location{
		public LocationQuery query;
		public List<LocationItem> locations;
	}
	
	private IGeocodeResult searchResult;
	/**
	 * Replaces any earlier listener, and requests already in flight report to whichever listener
	 * is set when their reply arrives.
	 */
	public void setResult(IGeocodeResult searchResult){
		this.searchResult = searchResult;
	}
	
	private String directionUrl = "http://ditu.google.cn/maps/api/geocode/json";
	
	private LibConnector conn=new LibConnector(null,null);
	
	
	public interface IGeocodeResult {
        void onAddressSearched(Address result, int retCode);
        void onLocationSearched(Location result, int retCode);
    }
	
	public void search(AddressQuery query){
		JSONObject param = new JSONObject();
		try {
			// A failed put is only printed, and the request still goes out without the key.
			param.put("latlng", Tour.latLng2String(query.latLng));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		query(param,query,true);
	}
	
	public void search(LocationQuery query){
		JSONObject param = new JSONObject();
		try {
			param.put("address", query.addr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		query(param,query,false);
	}
	
	private void query(JSONObject param,final Object query, final boolean isAddressQuery){
		conn.doGet(directionUrl,param,new ResponseCallback() {
			
			@Override
			public void resultJsonHandler(JSONObject json) {
				if(isAddressQuery){
					Address data = new Address();
					data.query=(AddressQuery) query;
					// Stays -2 unless the status ends in OK, a first result exists, and all of its
					// fields parse.
					int retcode = -2;
					String ststus = "ERROR";;
					// A missing or unreadable status keeps the ERROR default, so parsing is
					// skipped.
					if(json.has("status"))
						try {
							ststus = json.getString("status");
						} catch (JSONException e) {
						}
					if(ststus.endsWith("OK")){
						try {
							JSONArray results = json.getJSONArray("results");
							int country_level = -1;
							if(results.length()>0){
								JSONObject result0 = results.getJSONObject(0);
								JSONArray address_components = result0.getJSONArray("address_components");
								int len = address_components.length();
								// Walks the components from last to first. Once the country is
								// found at index i, each earlier component gets level
								// (country_level - i). With [street, district, city, province,
								// country] the country sits at 4, so province becomes level1, city
								// level2, district level3 and street level4. Before any country is
								// met country_level is -1, so the difference is negative and no
								// case matches.
								for(int i=len-1;i>=0;i--){
									JSONObject component = address_components.getJSONObject(i);
									JSONArray address_type = component.getJSONArray("types");
									if (address_type.length()>0 && address_type.getString(0).equals("country")){
										data.country = component.getString("long_name");
										data.shortCountry = component.getString("short_name");
										country_level = i;
									}
									switch(country_level - i){
									case 1: 
										data.level1 = component.getString("long_name");
										break;
									case 2: 
										data.level2 = component.getString("long_name");
										break;
									case 3: 
										data.level3 = component.getString("long_name");
										break;
									case 4: 
										data.level4 = component.getString("long_name");
										break;
									}
								}
								data.format_address = result0.getString("formatted_address");
								
								retcode = 0;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					
					// The result is delivered even on failure, carrying the query and whatever
					// fields were filled before parsing stopped.
					if (searchResult!=null)
						searchResult.onAddressSearched(data, retcode);
				}else{
					Location data = new Location();
					data.query=(LocationQuery) query;
					int retcode = -2;
					String ststus = "ERROR";;
					if(json.has("status"))
						try {
							ststus = json.getString("status");
						} catch (JSONException e) {
						}
					if(ststus.endsWith("OK")){
						try {
							JSONArray results = json.getJSONArray("results");
							// The list exists only when the status is OK. An OK reply with no
							// results gives an empty list and code 0.
							data.locations = new ArrayList<LocationItem>();
							for(int i=0;i<results.length();i++){
								JSONObject result = results.getJSONObject(i);
								LocationItem item = new LocationItem();
								item.address = result.getString("formatted_address");
								item.location = new LatLng(result.getJSONObject("geometry").getJSONObject("location").getDouble("lat"),
														   result.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
								JSONObject northeast= result.getJSONObject("geometry").getJSONObject("viewport").getJSONObject("northeast");
								JSONObject southwest= result.getJSONObject("geometry").getJSONObject("viewport").getJSONObject("southwest");
								// bounds holds the viewport as [northeast, southwest].
								item.bounds = new ArrayList<LatLng>();
								item.bounds.add(new LatLng(northeast.getDouble("lat"),northeast.getDouble("lng")));
								item.bounds.add(new LatLng(southwest.getDouble("lat"),southwest.getDouble("lng")));
								JSONArray address_components = result.getJSONArray("address_components");
								int len=address_components.length();
								// Scanning from the end, the first component typed country
								// supplies the short code, and the loop stops there.
								for(int j=len-1;j>=0;j--){
									JSONObject component = address_components.getJSONObject(j);
									JSONArray address_type = component.getJSONArray("types");
									if (address_type.length()>0 && address_type.getString(0).equals("country")){
										item.shortCountry = component.getString("short_name");
										break;
									}
								}
								
								data.locations.add(item);
							}
							
							retcode = 0;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (searchResult!=null)
						searchResult.onLocationSearched(data, retcode);
				}
			}
			
			@Override
			public void resultHandler(String content) {
				
			}
			
			@Override
			public void faultHandler(int errorCode) {
				// On a transport fault the listener receives an otherwise empty result that
				// carries only the query, with code -1.
				if(isAddressQuery){
					Address data = new Address();
					data.query=(AddressQuery) query;
					if (searchResult!=null)
						searchResult.onAddressSearched(data, -1);
				}else{
					Location data = new Location();
					data.query=(LocationQuery) query;
					if (searchResult!=null)
						searchResult.onLocationSearched(data, -1);
				}
			}
		},"json",true);
	}
	
}
