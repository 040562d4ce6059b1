/*
 * Search popup for a new route. It lists the saved search history, replaces it with suggestions
 * fetched from a remote endpoint while the user types, and opens NewRouteActivity with the chosen
 * word. ActionBarController reports typing through onSearchChanged and submission through
 * onSearch. onSearchChanged issues a GET whose text reply responseCallback parses into TipAdapter
 * rows. Picking a row or submitting records the word in the "new_route_history" store, then
 * launches the next screen and finishes this one. TipAdapter routes row clicks back to this
 * activity's onClick, where each row's tag holds the word.
 */
package com.bravenix.xrun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.http.XrunConnector;
import com.bravenix.xrun.prefrence.HistoryItemsPrefrence;
import com.bravenix.xrun.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPopActivity extends BaseSLActivity implements View.OnClickListener, ActionBarController.OnBackClickListener, ActionBarController.OnSearch, Inputtips.InputtipsListener {
	private ActionBarController mBar;

	private ListView mListView;
	private TipAdapter mAdapter;
	private HistoryItemsPrefrence mHistory;
	private UIUtils.DropdownItemViewHolder header;
	private UIUtils.DropdownItemViewHolder footer;
	private XrunConnector conn;
	private Inputtips mTips;
	
	
	/**
	 * Suggestion endpoint queried on every non-empty change of the search text.
	 */
	private static String GTIP_URLS = "http://www.google.cn/s";
	private ResponseCallback responseCallback;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.search_pop_activity);
        ActionBarController.BarConfig config = ActionBarController.BarConfig.generate(ActionBarController.BarConfig.BarType.SEARCH);
        config.setSearchPop(true);
        mBar = new ActionBarController(this.getApplicationContext(), this.getSupportActionBar(), config);
        mBar.setBackListener(this);
        mBar.setSearchListener(this);
        
        header = UIUtils.generateDropDownHeaderView(this.getApplicationContext());
        header.contentView.setText(this.getResources().getString(R.string.history_label));
        
        footer = UIUtils.generateDropDownFooterView(this.getApplicationContext());
        footer.contentView.setText(this.getResources().getString(R.string.history_label2));
        footer.contentView.setOnClickListener(this);
        conn = new XrunConnector(this, ServerConfig.getInstance());
        mAdapter = new TipAdapter(this);
        mListView = (ListView)findViewById(R.id.search_pop_list_view);
        mHistory = HistoryItemsPrefrence.getInstance(this.getApplicationContext(), "new_route_history");
        // Header and footer are added only when history exists, and before setAdapter, since
        // ListView on older platforms expects decorations to be added ahead of the adapter. With
        // no history the list starts empty.
        if(mHistory.getDataLists().size() != 0) {
            mListView.addHeaderView(header.view);
            mListView.addFooterView(footer.view);
        	reloadHistory();
        }
        mListView.setAdapter(mAdapter);
        
        
        mBar.onSearchFocus();
        
        responseCallback = new ResponseCallback() {

			@Override
			public void resultHandler(String arg0) {

		        processResult();
		        // the response carries a 4-character prefix before the JSON payload
		        String json = arg0.substring(4).replace("\n", "");
		    	try {
		    		OtzLog.d("Google tip", "content "+ json);
					JSONArray res = new JSONArray(json);
					// The payload is nested arrays, and element 0 holds the entry list at its
					// index 1. For each entry, the last element is an array. Its index 1 starts
					// with the suggestion text, and its index 2, when that is an array, starts
					// with a location; otherwise the location stays empty. For example, an entry
					// ending in [x, ["park"], ["city"]] gives content "park" and location "city".
					JSONArray result = (JSONArray) res.get(0);
					result = (JSONArray) result.get(1);
					OtzLog.d("Google tip", "result size "+ result.length());
					List<TipAdapter.PopupItem> items = new ArrayList<TipAdapter.PopupItem>();
					for(int i = 0; i < result.length(); i++) {
						JSONArray tmp = (JSONArray) result.get(i);
						JSONArray obj = (JSONArray) tmp.get(tmp.length() - 1);
						OtzLog.d("Google tip","result child size " + obj.length() + " content "+ obj.toString());
						String sugItem = obj.getJSONArray(1).getString(0);
						String sugLocation = "";
						Object lObj = obj.get(2);
						if(lObj instanceof JSONArray) {
							sugLocation = obj.getJSONArray(2).getString(0);
						}
						TipAdapter.PopupItem item = new TipAdapter.PopupItem();
						item.content = sugItem;
						item.location = sugLocation;
						item.tag = sugItem;
						items.add(item);
					}
					mAdapter.setItems(items);
					
				} catch (JSONException e) {
					// A malformed payload leaves the list as it was; JSON errors are printed and
					// any other exception is dropped.
					e.printStackTrace();
				} catch (Exception e) {
				}
				
			}

			@Override
			public void resultJsonHandler(JSONObject arg0) {
				
			}

			@Override
			public void faultHandler(int arg0) {
				
			}
        	
        };
	}
	/**
	 * Rebuilds rows from the stored history words, using each word as both text and click tag; the
	 * location stays null.
	 */
	private void reloadHistory() {
		List<TipAdapter.PopupItem> items = new ArrayList<TipAdapter.PopupItem>();
		for (String t : mHistory.getDataLists()) {
			
			TipAdapter.PopupItem item = new TipAdapter.PopupItem();
			item.content = t;
			item.tag = t;
			items.add(item);
		}
        mAdapter.setItems(items);
		mAdapter.notifyDataSetChanged();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// The footer's clear action empties the history and then shows the now empty list.
		case R.id.dropdown_list_item_footer:
			OtzLog.i("pop", "clear");
			mHistory.clear();
			reloadHistory();
			break;
		case R.id.dropdown_list_item_content:
			Intent i = new Intent(this.getApplicationContext(), NewRouteActivity.class);
			// The tag set in getView carries the word, for history rows and suggestion rows alike.
			i.putExtra("word", v.getTag().toString());
			mHistory.addItem(v.getTag().toString());
			startActivity(i);
			finish();
			break;
		}
	}
	@Override
	public void onSearch(String word) {
		Intent i = new Intent(this.getApplicationContext(), NewRouteActivity.class);
		i.putExtra("word", word);
		mHistory.addItem(word);
		startActivity(i);
		finish();
	}
	@Override
	public void onSearchChanged(String word) {
		// Null or empty text sends no request, so the list keeps whatever it last showed.
		if(word != null && word.length() > 0) {
			JSONObject params = new JSONObject();
			try {
				// Only "q" varies, carrying the typed word; the other parameters are fixed. The
				// reply is requested as text, so responseCallback.resultHandler receives it.
				params.put("q", word);
				params.put("tbm", "map");
				params.put("fp", 1);
				params.put("gs_ri", "maps");
				params.put("suggest", "p");
				params.put("authuser", "0");
				params.put("hl", "zh-CN");
				params.put("sugexp", "msedr");
				params.put("pf", "p");
				params.put("tcp", 1);
				params.put("ech", 2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			conn.doGet(GTIP_URLS, params, responseCallback, "txt");
		}
		
	}
	@Override
	public void onBack() {
		finish();
		
	}
	/**
	 * Once suggestions arrive, the header label changes and the clear-history footer is hidden.
	 * Both are only in the list when history existed at creation.
	 */
	private void processResult() {
        header.contentView.setText(this.getResources().getString(R.string.header_item));
        footer.view.setVisibility(View.GONE);
        
	}
	@Override
	public void onGetInputtips(List<Tip> result, int code) {

        header.contentView.setText(this.getResources().getString(R.string.header_item));
        footer.view.setVisibility(View.GONE);
        // A code of 0 is treated as success; each tip's name becomes both text and tag, with no
        // location.
        if(code == 0) {
        	List<TipAdapter.PopupItem> items = new ArrayList<TipAdapter.PopupItem>();
	    	for(Tip t : result) {
	    		TipAdapter.PopupItem item = new TipAdapter.PopupItem();
	    		item.content = t.getName();
	    		item.tag = t.getName();
	    		items.add(item);
	    	}
	    	mAdapter.setItems(items);
        }
        
	}
	public static class TipAdapter extends BaseAdapter {
		private List<PopupItem> mItems = new ArrayList<PopupItem>();
		private SearchPopActivity mActivity;
		public TipAdapter(SearchPopActivity activity) {
			mActivity = activity;
		}
		/**
		 * A null list becomes an empty one; otherwise the caller's list is kept as given and the
		 * view is refreshed.
		 */
		public void setItems(List<PopupItem> items) {
			if(items == null) {
				mItems = new ArrayList<PopupItem>();
			} else {
				mItems = items;
			}
	        notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			UIUtils.DropdownItemViewHolder holder;
	        // New row views get the activity as click listener on their content view; a recycled
	        // view is expected to carry its holder as its tag.
	        if(convertView==null) {
	        	holder = UIUtils.generateDropdownItemView(mActivity.getApplicationContext());
	        	convertView = holder.view;
	        	holder.contentView.setOnClickListener(mActivity);
	        } else {
	        	holder = (UIUtils.DropdownItemViewHolder)convertView.getTag();
	        }
	        holder.contentView.setText(mItems.get(pos).content);
	        // The tag is what onClick reads back as the chosen word.
	        holder.contentView.setTag(mItems.get(pos).tag);
	        holder.locationView.setText(mItems.get(pos).location);
	    
			return convertView;
		}
		public static class PopupItem {
			public String content;
			public String location;
			public Object tag;
			
		}
		
	}
}
