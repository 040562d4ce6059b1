/*
 * Abstract base for a paged, pull-to-refresh list screen. Subclasses supply, in this order, the
 * list view (initListView), the loader (initLoader), the container for the progress view, the row
 * views and the JSON parsing; onCreate then wires scroll and touch tracking, builds the adapter
 * and requests page 1. The loader reports back through result and fault, which stop a pull
 * refresh, append parsed rows to mItems and resize the adapter. mCommentPos tracks the one row
 * whose comment box is open: showCommentView opens it, checkCommentView and onPause close it, and
 * crLsn writes the new comment count into that row.
 */
package com.bravenix.xrun.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.adapter.ListAdapter;
import com.bravenix.xrun.listener.AutoScrollLoader;
import com.bravenix.xrun.listener.CommentClickFuncListener;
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

public abstract class BaseListResultActivity extends BaseSLActivity implements IDataResult
,ListAdapter.IViewCreator,UIUtils.LoaderOperation {

    /**
     * Set by the subclass in initListView; if it is still null, onCreate stops before any loader,
     * progress view or adapter is created.
     */
    protected PullToRefreshListView pullListView;

    protected IDataLoaderFactory mDataLoaderFactory;

    /**
     * Created by initLoader; it delivers pages back to this activity through result and fault.
     */
    protected IDataLoader loader;

    protected UIUtils.LoaderProgress progress;

    protected ListAdapter adapter;

    /**
     * Parsed rows in display order across every loaded page; the adapter learns only their count,
     * through setSize.
     */
    protected List<Object> mItems = new ArrayList<Object>();

    /**
     * Index in mItems of the row whose comment box is open, or -1 when none is open.
     */
    protected int mCommentPos = -1;

    protected InputMethodManager imm;

    protected CommentClickFuncListener.OnCommentResultListener crLsn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes mCommentPos still points at a RunFriendsCircle when the result arrives; a result
        // after the box was closed is ignored. Afterwards the box is marked closed.
        crLsn = new CommentClickFuncListener.OnCommentResultListener() {
            @Override
            public void onCommentResult(boolean successful, int commentNum) {
                // Drops a result that arrives after mCommentPos was reset to -1, or after a page 1
                // reload shrank the list.
                if (mCommentPos < 0 || mCommentPos >= mItems.size()) {
                    return;
                }
					RunFriendsCircle friend = (RunFriendsCircle) mItems.get(mCommentPos);
					friend.setmCommentNum(commentNum);
                    mItems.set(mCommentPos,friend);
                mCommentPos = -1 ;
            }
        };

        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        initListView();
        if (pullListView == null) {
            return;
        }

        // Must follow initListView, because the pull list view is then handed this loader for pull
        // refresh.
        initLoader();
        UIUtils.initialPullListView(pullListView, this.loader);

        // The scroll handler is shared: the auto loader, the finger tracker and the adapter all
        // receive the same instance.
        ScrollHandler sh = new ScrollHandler();
        AutoScrollLoader scroll = new AutoScrollLoader(sh, this.loader, null);
        FingerTracker ft = new FingerTracker(scroll, sh);
        // The scroll loader and the finger tracker refer to each other, so the tracker is attached
        // only after both exist.
        scroll.setFingerTrack(ft);
        pullListView.getRefreshableView().setOnScrollListener(scroll);
        pullListView.getRefreshableView().setOnTouchListener(ft);

        ViewGroup v = initProgressParentView();
        progress = UIUtils.initialLoaderProgress(this.getApplicationContext(), this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // Index 0 puts the progress view first among the parent's children, sized to fill the
        // parent.
        v.addView(progress.getMainView(), 0, p);

        try {

            // Passing this as the view creator makes the adapter call getView for each row; if
            // construction or the first request throws, the stack trace is printed and the list
            // stays empty.
            adapter = new ListAdapter(scroll,sh,0, this);
            pullListView.getRefreshableView().setAdapter(adapter);
            // Page numbers start at 1; result treats page 1 as a fresh list.
            this.loader.getItems(1);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public abstract void initListView();

    public abstract void initLoader();

    public abstract ViewGroup initProgressParentView();

    public abstract View getView(int index, View v, boolean isSelected);


    public abstract Object parseJsonResult(JSONObject json);

    @Override
    public void result(List<JSONObject> items,int pageno, Object obj) {
        this.progress.loadSuccess();
        // A context whose class is exactly PullToRefreshListView marks a pull-refresh request,
        // whose spinner is stopped; an instance of a subclass would not match.
        if( obj != null && obj.getClass() == PullToRefreshListView.class ) {
            PullToRefreshListView pull = (PullToRefreshListView)obj;
            pull.onRefreshComplete();
        }

        // Example: page 1 with 10 items gives 10 rows, then page 2 with 5 items gives 15, and a
        // new page 1 with 3 items gives 3.
        if( pageno == 1 ) {
            mItems.clear();
        }

        for(int i=0;i<items.size();i++) {
            JSONObject item = items.get(i);
            // Whatever the subclass returns, null included, is appended as is.
            Object route = parseJsonResult(item);
            mItems.add(route);
        }

        // An empty later page leaves the adapter size unchanged; an empty page 1 empties the list.
        if( items.size() > 0 || pageno == 1 ) {
            adapter.setSize( mItems.size());
        }

    }

    @Override
    public void result(JSONObject extraObj, List<JSONObject> items,int pageno, Object obj) {
    }

    public abstract void reloadChildView(View v);

    @Override
    public void fault(int code, Object context) {
        OtzLog.d("handle fault error!" + code);
        if( context != null && context.getClass() == PullToRefreshListView.class ) {
            PullToRefreshListView pull = (PullToRefreshListView)context;
            pull.onRefreshComplete();
        }
        // Code -3 only ends the refresh; any other code marks the progress as failed and shows a
        // toast, e.g. -2 shows server_error and -1 shows network_error.
        if( code != -3 ) {
            this.progress.loadFailure();
            int string = (code == -2 ? R.string.server_error : R.string.network_error);
            Toast.makeText(getApplicationContext(), getString(string), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void datareload() {
        // Requests page 1 again, so the list is replaced when the result arrives.
        this.loader.getItems(1);
    }

    @Override
    public void reload() {
        // Visits only the child views currently attached; untagged children are skipped, so
        // reloadChildView receives only rows carrying a tag.
        int count = pullListView.getRefreshableView().getChildCount();
        for(int i=0;i<count;i++) {
            View v = pullListView.getRefreshableView().getChildAt(i);
            if (v.getTag() != null) {
                reloadChildView(v);
            }
        }
    }

    @Override
    public void scrolling() {

    }

    @Override
    public void scrollend() {

    }

    protected UIUtils.UserListRouteViewHolder getCurrentHolder() {
        // Returns the holder of the row at mCommentPos among the visible views, or null.
        return UIUtils.getUserListRouteViewHolderByPos(mCommentPos,pullListView);
    }

    /**
     * Hides the keyboard and the open comment box, then clears the position. If no holder is found
     * for mCommentPos, only the position is cleared.
     */
    protected void checkCommentView() {
        if( mCommentPos >= 0 ) {

            UIUtils.UserListRouteViewHolder holder = getCurrentHolder();
            if( holder != null ) {
                imm.hideSoftInputFromWindow(holder.commentHolder.editText.getWindowToken(),0);

                OtzLog.d("hidden comment view");
                holder.commentHolder.view.setVisibility(View.GONE);
            }
            mCommentPos = -1;
        }
    }

    /**
     * Precondition: mCommentPos must index a RunFriendsCircle in mItems, because that item is read
     * even when a holder is passed in. When holder is null it is looked up from mCommentPos; if
     * none is found, nothing happens.
     */
    protected void showCommentView(UIUtils.UserListRouteViewHolder holder, boolean changeInputMethod) {
        UIUtils.UserListRouteViewHolder mHolder ;
        if( holder == null ) {
            mHolder = getCurrentHolder();
        } else {
            mHolder = holder;
        }
        if( mHolder != null ) {
            mHolder.commentHolder.view.setVisibility(View.VISIBLE);
            mHolder.commentHolder.editText.requestFocus();
            RunFriendsCircle route = (RunFriendsCircle)mItems.get(mCommentPos);
            // Each call builds a new listener for this holder and the item's tour id with the
            // "list" tag, then links crLsn so the row's comment count gets updated.
            CommentClickFuncListener lsn = new CommentClickFuncListener(getApplicationContext(),mHolder, route.getmTourId(),"list");
            lsn.setOnCommentResultListener(crLsn);
            // With true, the keyboard is forced open on the comment field.
            if( changeInputMethod ) {
                imm.showSoftInput(mHolder.commentHolder.editText,InputMethodManager.SHOW_FORCED);
            }
        }
    }

    @Override
    public void onPause() {
        // Closing the comment box before pausing hides the keyboard and resets mCommentPos, so a
        // later comment result is dropped by crLsn's bounds check.
        checkCommentView();
        super.onPause();
    }
}
