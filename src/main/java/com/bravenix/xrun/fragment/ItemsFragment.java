/*
 * Shows a pull-to-refresh list of items fetched by a CommonLoader from the /item/getitems path
 * with empty parameters, and opens an item's link when its row is tapped. Each JSON result becomes
 * an Item, and getView binds its price, title and picture. Row taps are routed through onClick by
 * a fixed view id; onItemClick only logs.
 */
package com.bravenix.xrun.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.model.CommonLoader;
import com.bravenix.xrun.model.Item;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;

import org.json.JSONObject;

public class ItemsFragment extends
		XrunListFragment implements View.OnClickListener,AdapterView.OnItemClickListener {

	private boolean loadLater = false;
	/**
	 * Set as the id of every row's root view so onClick can recognise row taps in its switch.
	 */
	private final int ITEM_ID = 1001;

	public ItemsFragment(boolean loadLater) {
		super();
		this.loadLater = loadLater;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		parentView = inflater.inflate(R.layout.items_fragment, container,
				false);
		super.onCreateView(inflater, container, savedInstanceState);
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When loadLater is true, the first page waits for an explicit loadData call.
		if (!this.loadLater) {
			loadData();
		}
	}

	@Override
	public void loadData() {
		loader.getItems(1);
	}

	@Override
	public View getView(int pos, View convertView, boolean isLoaded) {
		UIUtils.ItemListViewHolder holder;
		if (convertView == null) {
			holder = UIUtils.generateItemListViewHolder(getActivity());
			convertView = holder.view;
			// The id, tag and listener are set only when the row is created; the holder's image
			// tag is refreshed on each bind below.
			convertView.setId(ITEM_ID);
			convertView.setTag(holder);
			convertView.setOnClickListener(this);
		} else {
			holder = (UIUtils.ItemListViewHolder) convertView.getTag();
		}
		Item item = (Item) mItems.get(pos);
		holder.price.setText(item.getPrice());
		holder.title.setText(item.getTitle());
		// The picture is requested on every bind, including for recycled rows.
		AsyncImageDownloader.asyncMap(item.getItemPic(), holder.image);

		holder.image.setTag(pos);

		return convertView;
	}

	@Override
	public Object parseJsonResult(JSONObject item) {
		return new Item(item);
	}

	@Override
	public void initListView() {
		pullListView = (PullToRefreshListView) parentView
				.findViewById(R.id.items_list);
	}

	@Override
	public void initLoader() {
		loader = new CommonLoader(this, "/item/getitems", new JSONObject());
	}

	@Override
	public ViewGroup initProgressParentView() {
		return (ViewGroup) parentView;
	}

	@Override
	public void reloadChildView(View view) {

	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos,
			long arg3) {
		OtzLog.d("item click",String.format("%d", pos));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case ITEM_ID:
			OtzLog.i("item click");
			UIUtils.ItemListViewHolder holder = (UIUtils.ItemListViewHolder) view
					.getTag();
			// The position comes from the image tag set in the latest getView call, so a recycled
			// row opens the item it currently shows.
			int npos = (Integer) holder.image.getTag();
			Item item = (Item) mItems.get(npos);
			Utils.startItemUrl(getActivity(), item);
			break;
		}

	}

}
