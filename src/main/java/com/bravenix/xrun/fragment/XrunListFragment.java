/*
 * Base fragment for a paged pull-to-refresh list whose rows can open an inline comment box.
 * onCreateView has the subclass build the list view, loader and progress container. It then wires
 * one shared ScrollHandler into an AutoScrollLoader, a FingerTracker and the ListAdapter, and the
 * adapter asks getView for each row. The loader reports each page through result or fault, and
 * parseJsonResult turns every JSON item into an entry of mItems. mCommentPos marks the row whose
 * comment box is open. It must hold a valid index before showCommentView runs, and it goes back to
 * -1 when the box closes, on back press or after a comment result.
 */
package com.bravenix.xrun.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.adapter.ListAdapter;
import com.bravenix.xrun.listener.AutoScrollLoader;
import com.bravenix.xrun.listener.CommentClickFuncListener;
import com.bravenix.xrun.listener.EditTextBackListener;
import com.bravenix.xrun.listener.FingerTracker;
import com.bravenix.xrun.listener.ScrollHandler;
import com.bravenix.xrun.model.IDataLoader;
import com.bravenix.xrun.model.IDataLoaderFactory;
import com.bravenix.xrun.model.IDataResult;
import com.bravenix.xrun.model.RunFriendsCircle;
import com.bravenix.xrun.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * 列表基类
 * 
 * */
public abstract class XrunListFragment extends XrunFragment implements IDataResult,
		ListAdapter.IViewCreator, UIUtils.LoaderOperation ,EditTextBackListener{
	
	/**
	 * Created in onCreateView and added as the first child of the subclass container. result calls
	 * loadSuccess on it and fault calls loadFailure.
	 */
	protected UIUtils.LoaderProgress progress;

	protected PullToRefreshListView pullListView;

	protected ListAdapter adapter;
	
	/**
	 * Parsed rows in display order. The comment code casts entries to RunFriendsCircle, so lists
	 * that use comments must store that type.
	 */
	protected List<Object> mItems = new ArrayList<Object>();
	
	protected IDataLoader loader;
	
	protected IDataLoaderFactory mDataLoaderFactory;
	protected CommentClickFuncListener.OnCommentResultListener crLsn;
	protected InputMethodManager imm;
	/**
	 * -1 means no comment box is open.
	 */
	protected int mCommentPos = -1;
	public XrunListFragment(){
		super("FriendsFragment");
	}
	public XrunListFragment(String tag){
		super(tag);
	}
	
	@Override
	public abstract View getView(int position, View convertView,
			boolean canScroll);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Used to hide and show the keyboard for the comment box.
		imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Below API level 11 the window is set to resize when the keyboard appears.
		if (Build.VERSION.SDK_INT < 11) {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		
		// crLsn is created before any row is built.
		initCommentLsn();
		initListView();
		// If initListView left pullListView unset, the layout is returned with no loader, scroll
		// handling, progress view or adapter.
		if (pullListView == null) {
			return this.parentView;
		}
		// initLoader must set loader, because both the pull list and AutoScrollLoader are given it
		// next.
		initLoader();
		UIUtils.initialPullListView(pullListView, loader);

		// The same ScrollHandler goes to the scroll loader, the finger tracker and the adapter.
		// The scroll loader and the finger tracker also hold references to each other.
		ScrollHandler sh = new ScrollHandler();
		AutoScrollLoader scroll = new AutoScrollLoader(sh, loader, null);
		FingerTracker ft = new FingerTracker(scroll, sh);
		scroll.setFingerTrack(ft);
		pullListView.getRefreshableView().setOnScrollListener(scroll);
		pullListView.getRefreshableView().setOnTouchListener(ft);

		ViewGroup v = initProgressParentView();
		progress = UIUtils.initialLoaderProgress(getActivity()
				.getApplicationContext(), this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		v.addView(progress.getMainView(), 0, p);

		// If ListAdapter's constructor throws, the error is printed, adapter stays null and the
		// list gets no adapter.
		try {
			adapter = new ListAdapter(scroll, sh, 0, this);
			pullListView.getRefreshableView().setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this.parentView;
	}
	
	public abstract void initListView();

	public abstract void initLoader();

	public abstract ViewGroup initProgressParentView();

	/**
	 * Example: with mCommentPos 2 and five items, item 2 gets the new comment count and the
	 * position resets to -1. An out-of-range position drops the result. The count is applied
	 * whatever the successful flag says.
	 */
	public void initCommentLsn(){
		crLsn = new CommentClickFuncListener.OnCommentResultListener() {

			@Override
			public void onCommentResult(boolean successful, int commentNum) {
				if (mCommentPos < 0 || mCommentPos >= mItems.size()) {
					return;
				}
				RunFriendsCircle friend = (RunFriendsCircle) mItems.get(mCommentPos);
				friend.setmCommentNum(commentNum);
				mItems.set(mCommentPos, friend);
				mCommentPos = -1;
			}
		};
	}
	/**
	 * Page 1 replaces the list and any other page appends to it. The adapter size is updated on
	 * page 1 and when the page had items.
	 */
	public void result(List<JSONObject> finds, int pageno, Object obj) {
		progress.loadSuccess();
		// Only an object whose class is exactly PullToRefreshListView gets its refresh indicator
		// stopped.
		if (obj != null && obj.getClass() == PullToRefreshListView.class) {
			PullToRefreshListView pull = (PullToRefreshListView) obj;
			pull.onRefreshComplete();
		}
		if (pageno == 1) {
			mItems.clear();
		}

		for (int i = 0; i < finds.size(); i++) {
			JSONObject item = (JSONObject) finds.get(i);
			mItems.add(parseJsonResult(item));
		}
		// Example: page 1 with no items clears the list and sets size 0. Page 3 with no items
		// leaves the size unchanged.
		if (finds.size() > 0 || pageno == 1)
			adapter.setSize(mItems.size());
		OtzLog.i("result", String.format("%d", mItems.size()));

	}

	/**
	 * extraObj is ignored.
	 */
	@Override
	public void result(JSONObject extraObj, List<JSONObject> finds, int pageno,
			Object obj) {
		result(finds, pageno, obj);
	}
	
	

	/**
	 * Code -3 only stops the refresh indicator. Code -2 shows server_error, and every other code
	 * shows network_error.
	 */
	@Override
	public void fault(int code, Object context) {
		OtzLog.d("handle fault error!" + code);
		if (context != null && context.getClass() == PullToRefreshListView.class) {
			PullToRefreshListView pull = (PullToRefreshListView) context;
			pull.onRefreshComplete();
		}
		if (code == -3) {
			return;
		}
		progress.loadFailure();
		int t = 0;
		if (code == -2) {
			t = R.string.server_error;
		} else {
			t = R.string.network_error;
		}

		// getString needs an attached activity, so the toast is skipped when the fragment is
		// detached.
		if (getActivity() == null) {
			return;
		}
		Toast.makeText(getActivity().getApplicationContext(), getString(t),
				Toast.LENGTH_SHORT).show();
	}

	public abstract void reloadChildView(View v);

	@Override
	public void datareload() {
		// Asks for page 1, whose result clears and refills the list.
		loader.getItems(1);
	}

	@Override
	public void reload() {
		// Only the visible child rows that carry a tag are refreshed.
		int count = pullListView.getRefreshableView().getChildCount();
		for (int i = 0; i < count; i++) {
			View v = pullListView.getRefreshableView().getChildAt(i);
			if(v.getTag() != null)
				reloadChildView(v);
		}

	}

	@Override
	public void scrolling() {
	}

	@Override
	public void scrollend() {
	}

	/**
	 * Returns the holder for the row at mCommentPos, which may be null.
	 */
	protected UIUtils.UserListRouteViewHolder getCurrentHolder(){
		return UIUtils.getUserListRouteViewHolderByPos(mCommentPos,pullListView);
	}
	/**
	 * Hides the keyboard and the box when the row's holder is found. The position resets even when
	 * it is not found.
	 */
	protected void checkCommentView(){
		if(mCommentPos >= 0){
			UIUtils.UserListRouteViewHolder holder = getCurrentHolder();
			if (holder != null) {
				imm.hideSoftInputFromWindow(holder.commentHolder.editText.getWindowToken(), 0);
				OtzLog.d("hidden comment view");
				holder.commentHolder.view.setVisibility(View.GONE);
			}
			mCommentPos = -1;
		}
	}
		
	/**
	 * Requires mCommentPos to index a RunFriendsCircle in mItems. Builds a
	 * CommentClickFuncListener for that row's tour id, whose result comes back through crLsn. The
	 * keyboard is forced open only when changeInputMethod is true.
	 */
	protected void showCommentView(UIUtils.UserListRouteViewHolder holder,boolean changeInputMethod){
		if(holder == null) holder = getCurrentHolder();
		if(holder != null){
			holder.commentHolder.view.setVisibility(View.VISIBLE);
			holder.commentHolder.editText.requestFocus();
			holder.commentHolder.editText.setEditTextBackAcitivityListener(this);
			RunFriendsCircle friend = (RunFriendsCircle) mItems.get(mCommentPos);
			CommentClickFuncListener lsn = new CommentClickFuncListener(
					getActivity().getApplicationContext(), holder, friend.getmTourId(), "list");
			lsn.setOnCommentResultListener(crLsn);
			if(changeInputMethod){
				imm.showSoftInput(holder.commentHolder.editText, InputMethodManager.SHOW_FORCED);
			}
		}

	}
	
	@Override
	public void onPause() {
		OtzLog.d("go pause");
		// Closes any open comment box before the fragment pauses.
		checkCommentView();
		super.onPause();
	}
	
	@Override
	public void onEditTextBackPress() {
		// Clears only the position. The box view and the keyboard are left as they are.
		mCommentPos = -1;
	}
	
	public abstract Object parseJsonResult(JSONObject item);
}
