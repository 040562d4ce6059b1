/*
 * Pages a ViewPager through views built by an IViewCreator, and recycles page views through
 * RecyclingPagerAdapter. With infinite looping on, the count is Integer.MAX_VALUE and the raw
 * position is passed through unchanged. The creator must therefore map positions at or past size
 * back into range itself.
 */
package com.bravenix.xrun.adapter;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.jakewharton.salvage.RecyclingPagerAdapter;

public class ViewPageAdapter extends RecyclingPagerAdapter { 
	
	
	public interface IViewCreator{
		public View getView(int pos,View convertView);
	}

	private int size;
	private boolean infiniteLoop = false;
	private IViewCreator mViewCreator;
	
	public static class Item{
		private String url;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
	
	/**
	 * Rejects a null creator at construction, so getView can call it without a check.
	 */
	public ViewPageAdapter(int mSize,IViewCreator iCreator)throws Exception{
		this.size=mSize;
		if(iCreator==null){
			throw new Exception("Must set view creator");
		}
		mViewCreator=iCreator;
	}

	@Override
	public int getCount() {
		// For example, size 0 gives 0 even with looping on, size 3 without looping gives 3, and
		// size 3 with looping gives Integer.MAX_VALUE.
		return  size >0 ? ((isInfiniteLoop())?Integer.MAX_VALUE:size) : 0;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView((View)object);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		return mViewCreator.getView(position, convertView);
	}
	
	public boolean isInfiniteLoop() {
		return infiniteLoop;
	}

	/**
	 * getCount reads this flag on every call, so call notifyDataSetChanged after changing it for
	 * the pager to see the new count.
	 */
	public void setInfiniteLoop(boolean infiniteLoop) {
		this.infiniteLoop = infiniteLoop;
	}

}
