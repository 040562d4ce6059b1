/*
 * Reads location-based texts aloud during a run and animates a pop-up image over a backdrop view.
 * Each go() call speaks the next queued chunk through a single AudioTour when none is playing, and
 * geocodes the point on the first call and every 60th after it. onRegeocodeSearched then requests
 * /voice/get for the area and page, and an "ok" reply replaces the queued texts and pictures. The
 * pop-up runs as a chain through this Handler: a 5 s scale-in, a 5 s hold posted as POP_DONE, a 5
 * s fade-out, then POP_DISMISS hides both views and records lastpop.
 */
package com.bravenix.xrun.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.prefrence.SettingPrefrence;
import com.bravenix.xrun.prefrence.VoicePrefrence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunSplash extends Handler implements PopImageDownloader.IImageResult, GeocodeSearch.OnGeocodeSearchListener
{
	private boolean poping = false;
	private long lastpop = 0;
	private Context mContext;
	private ImageView mPopImage;
	private View mBackView;
	private List<String> pictures = new ArrayList<String>();
	private List<TextItem> texts = new ArrayList<TextItem>();
	private int piccursor = 0;
	/**
	 * Grows from nothing to full size around the image centre; its listener shows the backdrop at
	 * the start and schedules the fade five seconds after the end.
	 */
	ScaleAnimation inanimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f);
	AlphaAnimation outanimation = new AlphaAnimation(1.0f, 0.0f);
	private AudioTour mTour;
	private int textCursor = 0;

	private int pageno = 1;

	private static final int POP_DONE = 0;
	private static final int POP_DISMISS = 1;
	/**
	 * Starts at 60 so the first query() call geocodes at once; the cursor then counts 1 to 60 over
	 * the following calls, and the 61st call geocodes again.
	 */
	private int queryCursor = 60;
	/**
	 * Area of the last page that loaded with an "ok" reply; null until then, so the first geocode
	 * result always counts as a change.
	 */
	private String lastProvince = null;
	private String lastCity= null;
	private String lastDistrict = null;
	private VoicePrefrence voice;
	/**
	 * Page number of the texts now queued; compared with pageno to tell that a further page is
	 * wanted.
	 */
	private int lastpageno = 0;
	
	private GeocodeSearch geocodeSearch;
	
	/**
	 * Created on first use, so mContext must already be set.
	 */
	private VoicePrefrence getVoice() {
		if (voice == null) {
			voice = VoicePrefrence.getInstance(mContext, "voice");
		}
		return voice;
	}
	
	public RunSplash(Context context, ImageView popImage, View backView) {
		geocodeSearch = new GeocodeSearch(context);
		geocodeSearch.setOnGeocodeSearchListener(this);
		mContext = context;
		mPopImage = popImage;
		mBackView = backView;
		inanimation.setDuration(5000);
		inanimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				mBackView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				popViewDone(POP_DONE, 5000);
			}
		});
		outanimation.setDuration(5000);
		outanimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// After the fade, POP_DISMISS is posted with no delay to reset the state.
				popViewDone(POP_DISMISS, 0);
				mBackView.setVisibility(View.GONE);
			}
		});
	}
	
	private void popViewDone(int what, int delay) {
		sendEmptyMessageDelayed(what, delay);
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case POP_DONE:
			mPopImage.startAnimation(outanimation);
			break;
		case POP_DISMISS:
			mPopImage.setVisibility(View.GONE);
			mBackView.setVisibility(View.GONE);
			poping = false;
			lastpop = System.currentTimeMillis();
			break;
		}
	}
	
	/**
	 * When no tour is speaking, plays the next unplayed chunk and marks its id as played. Once the
	 * chunks run out, pageno is bumped once, so the next geocode result fetches the following page.
	 */
	public void go(LatLng point, MixRunRoute.Mode m)
	{
		// With the setting off, neither speaking nor geocoding happens, so queryCursor also stays
		// still.
		if (SettingPrefrence.getInstance(mContext).getValue("audio_flag")) {
	
			if (mTour == null || mTour.isFinished()) {
				if (texts.size() > 0 && textCursor < texts.size()) {
					speak(texts.get(textCursor).text);
					getVoice().addItem(texts.get(textCursor).textId);
					textCursor++;
				} else if (pageno == lastpageno) {
					pageno ++;
				}
			}
			// Geocoding is counted on every enabled call, whether or not a chunk was spoken.
			query(point);
		}
	}
	
	public void stop() {
		if (mTour != null) {
			mTour.stop();
		}
	}
	
	/**
	 * Empties both queues and rewinds both cursors before a new page is filled in.
	 */
	private void reset() {
		texts.clear();
		pictures.clear();
		piccursor = 0;
		textCursor = 0;
	}
	
	private void speak(String text) {
		
		// One AudioTour is kept and reused, so go() checks isFinished() on the last text started.
		if (mTour == null) {
			mTour = new AudioTour(mContext);
		}
		mTour.start(text);
	}
	
	@Override
	public void failure() {
		poping = false;
	}

	public static class TextItem {
		public String text;
		public String textId;
	}
	
	private void query(LatLng point) {
	      // only reverse-geocode once every 60 calls
	      if (queryCursor >= 60) {
	    	  // The AMap query takes the point, a 100 metre search radius and the coordinate type.
	    	  RegeocodeQuery query = new RegeocodeQuery(AMapServicesUtil.convertToLatLonPoint(point), 100, "autonavi");
	          geocodeSearch.getFromLocationAsyn(query);
	          queryCursor = 0;
	      }
	      queryCursor++;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Only result code 0 is handled; any other code leaves all state as it was.
		if (rCode == 0) {
			final RegeocodeAddress addr = result.getRegeocodeAddress();
			if (lastpageno != pageno || 
				!addr.getProvince().equals(lastProvince) ||
				!addr.getCity().equals(lastCity) ||
				!addr.getDistrict().equals(lastDistrict)
			) {
				// Moving to another province or city restarts at page 1; a new district alone
				// keeps the current page number.
				if (!addr.getProvince().equals(lastProvince) ||
					!addr.getCity().equals(lastCity)) {
					pageno = 1;
				}
				
				JSONObject params = new JSONObject();
				 try {
					params.put("province", addr.getProvince());
					params.put("city", addr.getCity());
					params.put("district", addr.getDistrict());
					params.put("township", addr.getTownship());
					params.put("building", addr.getBuilding());
					params.put("neighborhood", addr.getNeighborhood());
					params.put("page_no", pageno);
					params.put("page_size", 5);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The area fields and page number are only saved on an "ok" reply, so a failed
				// request is sent again on the next geocode result.
				final int requestedPage = pageno;
				LibConnector conn = new LibConnector(mContext, ServerConfig.getInstance());
				conn.doGet("/voice/get", params, new  ResponseCallback() {
					
					@Override
					public void resultJsonHandler(JSONObject json) {
							 try {
								if (json.getString("status").equals("ok")) {
									// The new page replaces, rather than extends, the queued texts
									// and pictures.
									RunSplash.this.reset();
									JSONArray r = json.getJSONArray("result");
									for (int i = 0; i < r.length(); i ++) {
										JSONArray pics =  r.getJSONObject(i).getJSONArray("pics");
										for (int j = 0; j < pics.length(); j++) {
											pictures.add(pics.getString(j));
										}
										String id = r.getJSONObject(i).getString("id");
										String text = r.getJSONObject(i).getString("text");
										// split the text into chunks of 1000 characters, skipping chunks already played
										for (int loop = 0 ; loop < 100; loop++) {
											TextItem item = new TextItem();
											item.textId = id + loop;
											if (getVoice().isPlayed(item.textId)) {
												// A played chunk still needs the end check so the
												// loop stops after the last chunk instead of probing
												// further ids.
												if (text.length() <= (loop + 1) * 1000) {
													break;
												}
												continue;
											}
											item.text = text.substring(loop * 1000, Math.min((loop + 1) * 1000, text.length()));
											texts.add(item);
											if (text.length() <= (loop + 1) * 1000){
												break;
											}
										}
										
									}
									// Saving the area here makes the condition above false for
									// later results in the same district and page, so no repeat
									// request is sent.
									lastpageno = requestedPage;
									lastProvince = addr.getProvince();
									lastCity = addr.getCity();
									lastDistrict = addr.getDistrict();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}

					@Override
					public void faultHandler(int code) {
						
					}

					@Override
					public void resultHandler(String content) {
						
					}
				}, "json");
			}
		}
	}
}
