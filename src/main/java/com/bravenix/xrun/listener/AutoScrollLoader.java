/*
 * Scroll listener that asks an IDataLoader for the next page when a list comes to rest near its
 * end. It also posts UPDATE, SCROLLING and SCROLL_END codes to a ScrollHandler so other code can
 * defer work while the list flings. A FingerTracker, set separately, reports whether the finger is
 * off the screen; without one, SCROLLING and SCROLL_END are never posted. mPendingCoversUpdate
 * marks that an UPDATE is due, and FingerTracker also sets it through the setter.
 */
package com.bravenix.xrun.listener;

import android.os.Message;
import android.view.View;
import android.widget.AbsListView;

import com.bravenix.xrun.model.IDataLoader;

public class AutoScrollLoader implements AbsListView.OnScrollListener
{

	private IDataLoader loader;
	private View footView;

	private int mScrollState;			//滑动状态
	
	private FingerTracker fingerTrack;
	private int visibleLastIndex;
	private ScrollHandler handler;
	
	private boolean isTheend = false;

	private boolean mPendingCoversUpdate;
	
	public AutoScrollLoader()
	{
	}
	
	public AutoScrollLoader(ScrollHandler sh, IDataLoader adap, View v)
	{
		loader = adap;
		footView = v;
		handler = sh;
	}
	
	public AutoScrollLoader(IDataLoader aLoader)
	{
		loader = aLoader;
	}
	
	public AutoScrollLoader(IDataLoader aLoader, View v)
	{
		loader = aLoader;
		footView = v;
	}
	
	@Override
	public void onScroll(AbsListView view, int fitstVisibleItem, int visibleItemCount, int totalItemCount)
	{	
		// 计算最后可见item的索引
		visibleLastIndex = fitstVisibleItem + visibleItemCount;
		// True when the visible end reaches the second-to-last item, e.g. first 8, 5 visible and
		// 14 items gives 13 >= 13.
		setTheend((fitstVisibleItem + visibleItemCount) >= (totalItemCount -1));
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if ((mScrollState == SCROLL_STATE_FLING) && (scrollState != SCROLL_STATE_FLING))
		{	//fling刚结束
			if (handler != null)
			{
				Message message = handler.obtainMessage(ScrollHandler.UPDATE);
				handler.removeMessages(ScrollHandler.UPDATE);
				// The UPDATE is sent at once if the finger is already up, else after 50 ms;
				// removing earlier UPDATEs first keeps only one queued.
				handler.sendMessageDelayed(message, fingerTrack != null && fingerTrack.isFingerUp() ? 0 : 50);
			}
			mPendingCoversUpdate = true;
		}
		else if (scrollState == SCROLL_STATE_FLING)
		{	//开始fling
			mPendingCoversUpdate = false;
			if (fingerTrack != null && !fingerTrack.isFingerUp())
			{	//在又滚又摸的时候不更新db图片封面
				if (handler != null)
				{
					handler.removeMessages(ScrollHandler.UPDATE);
				}
			}
		}
		if (handler != null && fingerTrack != null)
		{
			if((scrollState != SCROLL_STATE_FLING) && fingerTrack.isFingerUp())
			{
				if (fingerTrack.isFingerUp())
				{
					Message message = handler.obtainMessage(ScrollHandler.SCROLL_END);
					handler.removeMessages(ScrollHandler.SCROLL_END);
					// SCROLL_END waits 500 ms and replaces any queued one, so only the last stop
					// in a burst of scrolling is reported.
					handler.sendMessageDelayed(message, 500);
				}
			}
			else	// 仍在fling或手指未抬起 则进入SCROLLING
			{
				Message message = handler.obtainMessage(ScrollHandler.SCROLLING);
				handler.removeMessages(ScrollHandler.SCROLLING);
				handler.sendMessage(message);
			}
		}

		mScrollState = scrollState;
		if(scrollState == SCROLL_STATE_IDLE)
		{
			int lastIndex = view.getAdapter().getCount(); // 数据集最后一项的索引
			// Loads more once fewer than five items lie past the visible end, e.g. 20 items with
			// visibleLastIndex 16 gives 15 < 16.
			if((lastIndex - 5) < visibleLastIndex)		// 加最底部5项视为需要load
			{
				if (footView != null)
				{
					footView.setVisibility(View.VISIBLE);
				}
				
				if ( loader != null && !loader.isNoMore())
				{
					loader.nextItems();
				}

				// Asking for the next page cancels any queued UPDATE and clears the pending flag.
				mPendingCoversUpdate = false;
				if (handler != null)
				{
					handler.removeMessages(ScrollHandler.UPDATE);
				}
			}
		}
	}

	public int getmScrollState()
	{
		return mScrollState;
	}

	public boolean ismPendingCoversUpdate()
	{
		return mPendingCoversUpdate;
	}

	public void setmPendingCoversUpdate(boolean val)
	{
		this.mPendingCoversUpdate = val;
	}

	public FingerTracker getFingerTrack()
	{
		return fingerTrack;
	}

	public void setFingerTrack(FingerTracker fingerTrack)
	{
		this.fingerTrack = fingerTrack;
	}

	public boolean isTheend()
	{
		return isTheend;
	}

	public void setTheend(boolean isScrollEnd)
	{
		this.isTheend = isScrollEnd;
	}

	public void setLoader(IDataLoader iLoader)
	{
		this.loader = iLoader;
	}
	
	public IDataLoader getLoader()
	{
		return this.loader;
	}
}
