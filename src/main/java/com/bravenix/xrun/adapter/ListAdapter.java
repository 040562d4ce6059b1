/*
 * Supplies a list whose row count is only a number, and leaves building each row to an
 * IViewCreator. While getView runs, the scroll state read from AutoScrollLoader decides whether a
 * row is drawn in full or in light form. ScrollHandler messages are routed to the creator's
 * reload, scrollend and scrolling callbacks. The creator must be non-null, because both getView
 * and the message callback call it without a check.
 */
package com.bravenix.xrun.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;

import com.bravenix.xrun.listener.AutoScrollLoader;
import com.bravenix.xrun.listener.ScrollHandler;
import com.bravenix.xrun.model.IDataLoader;

public class ListAdapter extends BaseAdapter {
	public interface IViewCreator{
		public View getView(int pos,View convertView, boolean isReload);
		public void reload();
		public void scrolling();
		public void scrollend();
	}
	
	private int mSize;
	private AutoScrollLoader mScroll;
	private ScrollHandler mScrollHandler;
	
	private IViewCreator mViewCreator;

	public ListAdapter(AutoScrollLoader scroll,ScrollHandler handler,int size,IViewCreator iCreator) throws Exception{
		mScroll=scroll;
		mScrollHandler=handler;
		mSize=size;
		mViewCreator=iCreator;
		
		if (mScrollHandler!=null) {
			// Maps message codes to creator callbacks: 0 reloads, 1 ends scrolling, 2 marks
			// scrolling in progress. Any other code is ignored.
			mScrollHandler.setmProc(new ScrollHandler.MessageProc() {
				
				@Override
				public void run(int msg) {
					switch (msg) {
					case 0:
						mViewCreator.reload();
						break;
					case 1:
						mViewCreator.scrollend();
						break;
					case 2:
						mViewCreator.scrolling();
						break;
					}		
				}
			});
		}
		
	}
	

	public void setSize(int size){
		if(size!=mSize){
		}
		mSize=size;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mSize;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	public AutoScrollLoader getMScroll() {
		return mScroll;
	}


	public void setMScroll(AutoScrollLoader mScroll) {
		this.mScroll = mScroll;
	}
	
	/**
	 * A null loader keeps the current one. A non-null loader needs mScroll to be set, because
	 * mScroll is dereferenced without a check.
	 */
	public void changeLoader(IDataLoader loader,boolean isnotify){
		if(loader!=null){
			mScroll.setLoader(loader);
		}
		
		if (isnotify) {
			notifyDataSetChanged();
		}
	}
	

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// Full content is loaded only while the list is not flinging and no cover update is pending
		boolean reload = false;

		if (mScroll != null) {           
			int state = mScroll.getmScrollState();

			// For example, a fling, or a pending cover update in any state, gives false. An idle
			// or touch-scroll state with no pending update gives true. With no AutoScrollLoader,
			// rows are always drawn with false.
			reload = state != OnScrollListener.SCROLL_STATE_FLING
					&& !mScroll.ismPendingCoversUpdate();
		}
		return mViewCreator.getView(pos, convertView,reload);
	}
	
	

}
