/*
 * Shows the detail page of one tour: onCreate builds the views and asks Utils.loadTourDetail for
 * the tour, with this activity as the ILoadTourCallback. onLoadSucess then fills the header (map,
 * numbered work-unit tabs, owner, meet persons, follow and comment counts), seeds the comment and
 * follow lists from the same reply, and only then creates the list adapter. A single ListView
 * under that header shows either comments or follows, chosen by isListFollow. Both MarkListLoaders
 * deliver pages through result, tagged with a Boolean naming their tab, and the adapter draws rows
 * through getView. The action bar's right button opens a share popup.
 */
package com.bravenix.xrun.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.adapter.ListAdapter;
import com.bravenix.xrun.adapter.ListAdapter.IViewCreator;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.component.ActionBarController.OnRightClickListener;
import com.bravenix.xrun.component.FollowView;
import com.bravenix.xrun.listener.AutoScrollLoader;
import com.bravenix.xrun.listener.CommentClickFuncListener;
import com.bravenix.xrun.listener.CommentClickFuncListener.OnCommentResultListener;
import com.bravenix.xrun.listener.FingerTracker;
import com.bravenix.xrun.listener.ScrollHandler;
import com.bravenix.xrun.map.ILoadTourCallback;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.map.WorkUnit;
import com.bravenix.xrun.map.XMapView;
import com.bravenix.xrun.model.IDataLoader;
import com.bravenix.xrun.model.IDataResult;
import com.bravenix.xrun.model.MarkListLoader;
import com.bravenix.xrun.model.RunFriendsCircle;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.model.UserListItem;
import com.bravenix.xrun.utils.AsyncImageDownloader;
import com.bravenix.xrun.utils.ShareRoute;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.UIUtils.CommentItemViewHolder;
import com.bravenix.xrun.utils.UIUtils.CommentViewHolder;
import com.bravenix.xrun.utils.UIUtils.FollowItemViewHolder;
import com.bravenix.xrun.utils.UIUtils.LoaderOperation;
import com.bravenix.xrun.utils.UIUtils.LoaderProgress;
import com.bravenix.xrun.utils.UIUtils.RouteDetailHeaderViewHolder;
import com.bravenix.xrun.utils.UIUtils.ShareViewHolder;
import com.bravenix.xrun.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteDetailActivity extends BaseSLActivity implements OnClickListener,
		IDataResult, IViewCreator, OnRightClickListener, ILoadTourCallback, LoaderOperation {
	/**
	 * Action bar whose title stays empty until the tour name arrives and whose right button is
	 * wired to onClick().
	 */
	private ActionBarController bar;

	// ListView 默认显示评论列表
	private boolean isListFollow = false;

	/**
	 * Row data for both tabs, indexed by getView's pos. They are seeded in onLoadSucess, then
	 * replaced on page 1 or extended on later pages in result.
	 */
	List<JSONObject> followItems = new ArrayList<JSONObject>();
	List<JSONObject> commentItems = new ArrayList<JSONObject>();
	
	/**
	 * Created in initLoader; followLoader tags its results with true and commentLoader with false,
	 * which is how result tells the two apart.
	 */
	private IDataLoader followLoader, commentLoader;
	/**
	 * tourID comes from the intent; tourName is filled on load and used for sharing; tourOwner is
	 * the owner's username, or "XRun" for a recommended tour.
	 */
	private String tourID, tourName, tourOwner;
	/**
	 * For recommended tours the meet section, owner time and avatar list are hidden and the mark
	 * view is not shown.
	 */
	private boolean isRecommend;

	private RouteDetailHeaderViewHolder mHeader;
	private CommentViewHolder commentHolder;

	/**
	 * After a successful comment it updates the count label and forces page 1 of comments, which
	 * also switches the list to the comment tab.
	 */
	private OnCommentResultListener crLsn;
	private FollowView followBtn;

	private InputMethodManager imm;

	private ListView listView;

	private Tour mTour;

	/**
	 * The work-unit tab currently drawn at the larger focus size; each tab click shrinks this one
	 * before enlarging the clicked tab.
	 */
	private TextView currentWorkunitView;
	/**
	 * Full-screen loading view that is put over the content; its retry goes to datareload.
	 */
	private LoaderProgress progress;
	
	private ListAdapter adapter;
	
	private Long lastModifyTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Initialize
		super.onCreate(savedInstanceState);
		// Used to force the soft keyboard open when the comment bar is shown.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		setContentView(R.layout.route_detail_activity);
		listView = (ListView) findViewById(R.id.user_list);
		mHeader = UIUtils.generateRouteDetailHeader(getApplicationContext());
		// Comment input bar, kept hidden until route_detail_comment is clicked.
		commentHolder = UIUtils.includeCommentView(findViewById(R.id.route_detail_main));
		crLsn = new OnCommentResultListener() {
			@Override
			public void onCommentResult(boolean successful, int commentNum) {
				if (successful) {
					mHeader.commentTxt.setText("评论"+String.valueOf(commentNum));
					reloadComments(true);
				}
			}
		};
		
		// Get arguments
		tourID = getIntent().getStringExtra("tourID");
		// Defaults to false when the intent does not carry the flag.
		isRecommend = getIntent().getBooleanExtra("isRecommend", false);

		// Add view
		ActionBarController.BarConfig config = ActionBarController.BarConfig.generate("", null);
		config.setRightResourceId(R.drawable.route_more);
		bar = new ActionBarController(getApplicationContext(), getSupportActionBar(), config);
		bar.setBackListener(mBackLsn);
		bar.setRightListener(this);
		followBtn = (FollowView) findViewById(R.id.route_detail_follow);
		followBtn.setOnClickListener(this);
		View meetView = (View) mHeader.view.findViewById(R.id.route_detail_meet_view);
		View meetTextView = (View) mHeader.view.findViewById(R.id.route_detail_meet_text_view);
		// Recommended tours have no meet persons, so their meet views are hidden from the start.
		if (isRecommend) {
			meetView.setVisibility(View.GONE);
			meetTextView.setVisibility(View.GONE);
		}
		findViewById(R.id.route_detail_comment).setOnClickListener(this);

		// 设置listener
		mHeader.meetUser.setOnClickListener(this);
		mHeader.followTxt.setOnClickListener(this);
		mHeader.commentTxt.setOnClickListener(this);
		// The loaders must exist before initialListView, which runs later from onLoadSucess, binds
		// them to the adapter.
		initLoader();
		ViewGroup vg = (ViewGroup) findViewById(R.id.route_detail_main);
		progress = UIUtils.initialLoaderProgress(getApplicationContext(), this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Index 0 with MATCH_PARENT puts the progress view first in the main layout and lets it
		// fill it.
		vg.addView(progress.getMainView(), 0, params);
		
		initialBasic(tourID);
	}

	@Override
	public void datareload() {
		Utils.loadTourDetail(tourID, isRecommend, this);
	}
	
	/**
	 * Order matches the avatar tags set in refreshUserList, so a tag is an index into this list.
	 */
	List<UserListItem> tourMeetPersons = new ArrayList<UserListItem>();
	
	private void initialBasic(String tourID) {
		Utils.loadTourDetail(tourID, isRecommend, this);
	}

	/**
	 * Raw JSON of the meet persons, passed unchanged to the user list screen.
	 */
	String tourMeetPersonsStr;
	private void initialMeetPersons(JSONArray persons) {
		tourMeetPersonsStr = persons.toString(); 
		// An entry missing any of the four fields is skipped after its stack trace is printed, so
		// the list may be shorter than the array.
		for (int i = 0; i < persons.length(); i++) {
			try {
				JSONObject user = (JSONObject) persons.getJSONObject(i);
				UserListItem item = new UserListItem(user.getString("username"), 
						user.getString("nickname"), user.getString("header"), user.getBoolean("marked"));
				tourMeetPersons.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		refreshUserList(tourMeetPersons);
	}

	/**
	 * Counts the avatar slots that fit in one row: (screen width − two paddings) / (avatar size +
	 * margin), by integer division. For example, with a 1080 width, 30 padding, a 90 avatar and a
	 * 12 margin, (1080 − 60) / 102 = 10.
	 */
	private int calculateMaxCounts() {
		int width = (int) UIUtils.getScreenWidth(getApplicationContext());
		int leftWidth = (int) getResources().getDimensionPixelSize(R.dimen.xrun_padding) * 2;
		int unWidth = getResources().getDimensionPixelSize(R.dimen.headerview_small_size) + 
				getResources().getDimensionPixelSize(R.dimen.route_detail_header_margin);
		
		int unCount = (width - leftWidth) / unWidth;
		return unCount;
	}
	
	private void refreshUserList(List<UserListItem> users) {
		if (users.size() > 0) {
			int maxCount = calculateMaxCounts();
			
			List<UserListItem> realItems = new ArrayList<UserListItem>();
			// Shows at most maxCount − 1 avatars, so with 10 slots only the first 9 persons
			// appear, while the label below still shows the full count.
			for (int i=0; i<maxCount-1 && i<users.size(); i++) {
				realItems.add(users.get(i));
			}
			
			mHeader.userList.removeAllViews();
			mHeader.userCount.setText(String.format(getString(R.string.route_detail_meet_label), users.size()));
			
			for (int i = 0; i < realItems.size(); i++) {
				OtzLog.i(realItems.get(i).toString());
				LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
						new ViewGroup.LayoutParams(
								getResources().getDimensionPixelSize(R.dimen.headerview_small_size),
								getResources().getDimensionPixelSize(R.dimen.headerview_small_size)));
				// The first avatar is offset by the page padding and the rest by the header
				// margin, the same widths calculateMaxCounts assumes.
				if (i == 0) {
					margin.setMargins(getResources().getDimensionPixelSize(R.dimen.xrun_padding), 0, 0, 0);
				} else {
					margin.setMargins(getResources().getDimensionPixelSize(R.dimen.route_detail_header_margin), 0, 0, 0);
				}
				ImageView imageView = new ImageView(getApplicationContext());
				LinearLayout.LayoutParams layoutParams = new LayoutParams(40, 40);
				imageView.setLayoutParams(layoutParams);
				if (realItems.get(i).getHeader() != null) {
					AsyncImageDownloader.asyncHeader(realItems.get(i).getHeader(), imageView);
				}
				
				
				// The tag is the index into tourMeetPersons, which the click handler uses to open
				// that user's page.
				imageView.setTag(i);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						int index = Integer.parseInt(arg0.getTag().toString());
						UserListItem item = (UserListItem) tourMeetPersons.get(index);
						UIUtils.startUserActivity(getApplicationContext(), item.getUsername());
					}
				});
				mHeader.userList.addView(imageView, margin);
			}
			// The meet row is visible only when there is at least one person.
			mHeader.meetLayout.setVisibility(View.VISIBLE);
		} else {
			mHeader.meetLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one tab per work unit, highest number first. Each tab's tag is its index into
	 * tour.getWorkUnits(). The first tab starts focused and its stats fill the info row, matching
	 * the last unit that onLoadSucess draws on the map.
	 */
	private void refreshWorkunitList(final int workunitSize) {
		if (workunitSize > 0) {
			mHeader.workunitList.removeAllViews();
			final XMapView xMapView = mHeader.mapView;
			final Tour tour = mTour;
			final TextView distance = mHeader.unitDistance;
			final TextView duration = mHeader.unitDuration;
			final TextView speed = mHeader.unitSpeed;
			
			// Turns dp sizes into pixels, rounded. At density 3, 35 × 3 + 0.5 = 105.5 becomes 105
			// and the focus size becomes 120.
			final double density = getResources().getDisplayMetrics().density;
			final int normalWidth = (int) (35 * density + 0.5f);
			final int normalHeight = (int) (35 * density + 0.5f);
			
			final int focusWidth = (int) (40 * density + 0.5f);
			final int focusHeight = (int) (40 * density + 0.5f);
			
			// For 3 units the tabs are "3", "2", "1" with tags 2, 1, 0. "3" gets the left tape and
			// the focus size, "1" the right tape, and "2" the plain tape; a single unit gets the
			// single tape.
			for (int i = workunitSize; i > 0; i--) {
				TextView unitView = new TextView(getApplicationContext());
				unitView.setTag(i-1);
				
				
				if (i == workunitSize) {
					unitView.setHeight(focusHeight);
					unitView.setWidth(focusWidth);
					unitView.setText(String.valueOf(i));
					if (workunitSize == 1) {
						unitView.setBackgroundResource(R.drawable.xrun_workunit_tape_single);
					} else {
						unitView.setBackgroundResource(R.drawable.xrun_workunit_tape_left);
					}
					WorkUnit workUnit = tour.getWorkUnits().get(i-1);
					
					// Distance is divided by 1000 and speed multiplied by 3.6, each shown with two
					// decimals: 2500 shows as 2.50 and 2.5 shows as 9.00.
					mHeader.unitDistance.setText(String.format("%.2f", workUnit.getDistance()/1000f));
					mHeader.unitDuration.setText(Utils.secondToDurationEng(workUnit.getDuration()));
					mHeader.unitSpeed.setText(String.format("%.2f", workUnit.getSpeed() * 3.6));
					
					currentWorkunitView = unitView;
					
					mHeader.unitInfoLayout.setVisibility(View.VISIBLE);
				} else {
					if (i == 1) {
						unitView.setHeight(normalHeight);
						unitView.setWidth(normalWidth);
						unitView.setText(String.valueOf(i));
						unitView.setBackgroundResource(R.drawable.xrun_workunit_tape_right);
					} else {
						unitView.setHeight(normalHeight);
						unitView.setWidth(normalWidth);
						unitView.setText(String.valueOf(i));
						unitView.setBackgroundResource(R.drawable.xrun_workunit_tape);
					}
				}
				
				unitView.setGravity(Gravity.CENTER);
				unitView.setTextColor(getResources().getColor(R.color.white));
				unitView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Click order: shrink the old focus, redraw the map for the clicked unit,
						// update the three stats, then make the clicked tab the new focus.
						currentWorkunitView.setHeight(normalHeight);
						currentWorkunitView.setWidth(normalWidth);
						
						int pos = (Integer)arg0.getTag();
						
						xMapView.RunReport(tour, pos);
						
						WorkUnit workUnit = tour.getWorkUnits().get(pos);
						distance.setText(String.format("%.2f", workUnit.getDistance()/1000f));
						duration.setText(Utils.secondToDuration(workUnit.getDuration()));
						speed.setText(String.format("%.2f", workUnit.getSpeed() * 3.6));
						
						currentWorkunitView = (TextView) arg0;
						currentWorkunitView.setHeight(focusHeight);
						currentWorkunitView.setWidth(focusWidth);
					}
				});
				mHeader.workunitList.addView(unitView);
			}
			mHeader.unitLayout.setVisibility(View.VISIBLE);
		} else {
			mHeader.unitLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the AutoScrollLoader to the active tab's loader. FingerTracker and the adapter share
	 * the same ScrollHandler. The header is added before setAdapter, which older ListView versions
	 * require. The adapter starts at size 0 until showList sets the real size and loader.
	 */
	private void initialListView() {
		AutoScrollLoader scroll;
		ScrollHandler scrollHandler = new ScrollHandler();
		if (isListFollow) {
			scroll = new AutoScrollLoader(scrollHandler, followLoader, null);
		} else {
			scroll = new AutoScrollLoader(scrollHandler, commentLoader, null);
		}
		listView.addHeaderView(mHeader.view);
		
		FingerTracker ft = new FingerTracker(scroll, scrollHandler);
		scroll.setFingerTrack(ft);
		listView.setOnScrollListener(scroll);
		listView.setOnTouchListener(ft);
		
		try {
			adapter = new ListAdapter(scroll, scrollHandler, 0, this);
	
			listView.setAdapter(adapter);
			showList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both loaders query the same tour_id from the intent. The comment loader takes an extra
	 * argument of 1.
	 */
	public void initLoader() {
	    JSONObject param = new JSONObject();
	    try {
	        param.put("tour_id", getIntent().getStringExtra("tourID"));
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }

	    followLoader = new MarkListLoader(this, param, "follow");
	    commentLoader = new MarkListLoader(this, param, "comments", 1);
	    // Each loader reports its tab (true for follows) as the context of its results.
	    ((MarkListLoader) followLoader).setCtx(true);
	    ((MarkListLoader) commentLoader).setCtx(false);
	}
	
	/**
	 * Switches the list to comments. It fetches page 1 through the loader just passed to
	 * changeLoader, but only when nothing is cached or when forced, which happens after a posted
	 * comment.
	 */
	private void reloadComments(boolean forced) {
		mHeader.commentTxt.setBackgroundResource(R.drawable.comment_follow_tab_bg);
		mHeader.followTxt.setBackgroundResource(R.color.transparent);
		adapter.changeLoader(commentLoader, true);
		adapter.setSize(commentItems.size());
		
		isListFollow = false;
		if (commentItems.size() == 0 || forced) {
			adapter.getMScroll().getLoader().getItems(1, false);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.route_detail_comment: 
				// A new CommentClickFuncListener is bound to the shared comment bar on each click,
				// then the keyboard is forced open on the focused field.
				commentHolder.view.setVisibility(View.VISIBLE);
				commentHolder.editText.requestFocus();

			    CommentClickFuncListener lsn;
				lsn = new CommentClickFuncListener(getApplicationContext(), commentHolder, tourID, "list");
				lsn.setOnCommentResultListener(crLsn);

				imm.showSoftInput(commentHolder.editText, InputMethodManager.SHOW_FORCED);
			break;
		case R.id.route_detail_meetuser:
			OtzLog.i("routedetail", "userlist");
			Map<String, String> params = new HashMap<String, String>();
			// The user list screen receives the raw meet persons JSON under the key userList.
			params.put("userList", tourMeetPersonsStr);
			UIUtils.startUserListActivity(getApplicationContext(), "nicks", params);
			break;
		case R.id.route_detail_comment_count:
			reloadComments(false);
			break;
		// Mirror of reloadComments for the follow tab, except that page 1 is only fetched when no
		// follows are cached.
		case R.id.route_detail_follow_count:
			view.setBackgroundResource(R.drawable.comment_follow_tab_bg);
			mHeader.commentTxt.setBackgroundResource(R.color.transparent);
			adapter.changeLoader(followLoader, true);
			adapter.setSize(followItems.size());
			
			isListFollow = true; 
			if (followItems.size() == 0) {
				adapter.getMScroll().getLoader().getItems(1, true);
			}
			break;
		// Buttons of the share popup: each of the four channels shares tourName and tourID with
		// −1, and back also leaves to the main screen.
		case R.id.share_total_window:
			sharePopWindow.dismiss();
			break;
		case R.id.share_popview_wechat:
			OtzLog.i("share", "wechat");
			ShareRoute.share(this, "Wechat", tourName, tourID, -1);
			break;
		case R.id.share_popview_wechat_moments:
			OtzLog.i("share", "wechatmoments");
			ShareRoute.share(this, "WechatMoments", tourName, tourID, -1);
			break;
		case R.id.share_popview_weibo:
			OtzLog.i("share", "weibo");
			ShareRoute.share(this, "weibo", tourName, tourID, -1);
			break;
		case R.id.share_popview_qq:
			ShareRoute.share(RouteDetailActivity.this, "qq", tourName, tourID, -1);
			OtzLog.i("share", "qq");
			break;
		case R.id.share_pop_view_back:
			sharePopWindow.dismiss();
			UIUtils.startMainActivity(getApplicationContext());
			break;
		case R.id.share_pop_view_cancel:
			sharePopWindow.dismiss();
			break;

		default:
			break;
		}
	}

	private void showList() {
		if (isListFollow) {
			adapter.setSize(followItems.size());
			adapter.changeLoader(followLoader, true);
		} else {
			adapter.setSize(commentItems.size());
			adapter.changeLoader(commentLoader, true);
		}
	}

	/**
	 * Rows of both tabs pass through one ListView, so a recycled view is reused only if its tag
	 * holder class matches the active tab; otherwise a new holder is made. pos indexes the active
	 * tab's list.
	 */
	@Override
	public View getView(int pos, View cv, boolean isLoaded) {
		View convertView = cv;
		FollowItemViewHolder followItemHolder = null;
		CommentItemViewHolder commentItemHolder = null;
		
		boolean needInit = false;
		if (convertView == null) {
			needInit = true;
		} else if ((isListFollow && convertView.getTag().getClass() != FollowItemViewHolder.class)
				       || (!isListFollow && convertView.getTag().getClass() != CommentItemViewHolder.class)) {
			needInit = true;
		} else {
			if (isListFollow) {
				followItemHolder = (FollowItemViewHolder) convertView.getTag();
			} else {
				commentItemHolder = (CommentItemViewHolder) convertView.getTag();
			}
		}
		
		if (needInit) {
			if (isListFollow) {
				followItemHolder = UIUtils.generateFollowItemView(getApplicationContext());
				convertView = followItemHolder.view;
			} else {
				commentItemHolder = UIUtils.generateCommentItemView(getApplicationContext());
				convertView = commentItemHolder.view;
			}
		}
		
		if (isListFollow) {
			setFollowItem(followItemHolder, followItems.get(pos), pos, isLoaded);
		} else {
			setCommentItem(commentItemHolder, commentItems.get(pos), pos, isLoaded);
		}
		return convertView;
	}
	
	/**
	 * The avatar is downloaded only when isLoaded is true. A missing field stops filling at that
	 * point, and the row keeps whatever the recycled view held.
	 */
	private void setFollowItem(FollowItemViewHolder holder, JSONObject follow, int pos, boolean isLoaded) {
		try {
			holder.username.setText(follow.getString("nickname"));
			holder.time.setText(com.bravenix.applib.http.Utils.timestampToDate(follow.getLong("time") * 1000L).toString());
			holder.time.setText(Utils.pastTimeToStr(follow.getLong("time")));
			holder.headerView.setTag(pos);
			if (isLoaded)
				AsyncImageDownloader.asyncHeader(follow.getString("header"), holder.headerView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as setFollowItem, with the comment text added. Avatars load only once isLoaded
	 * is true.
	 */
	private void setCommentItem(CommentItemViewHolder holder, JSONObject comment, int pos, boolean isLoaded) {
		OtzLog.d("scrolling: getview " + isLoaded);
		try {
			holder.username.setText(comment.getString("nickname"));
			holder.comment.setText(comment.getString("comment"));
			holder.time.setText(Utils.pastTimeToStr(comment.getLong("time")));
			holder.headerView.setTag(pos);
			if (isLoaded)
				AsyncImageDownloader.asyncHeader(comment.getString("header"), holder.headerView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The extra object is ignored; handling is the same as the three-argument result.
	 */
	@Override
	public void result(JSONObject extra, List<JSONObject> items, int pageId, Object context) {
		result(items, pageId, context);
	}

	@Override
	public void reload() {
		
	}

	@Override
	public void scrolling() {

	}

	@Override
	public void scrollend() {
		
	}

	/**
	 * context is the Boolean set in initLoader. Page 1 for comments replaces commentItems, and
	 * page 2 appends to it. The adapter size follows only the active tab, so a result for the
	 * other tab just updates its data.
	 */
	@Override
	public void result(List<JSONObject> items, int pageId, Object context) {
		OtzLog.i("in result");
		// Page 1 replaces the list of the tab that asked for it, named by the context; later pages
		// append.
		if (pageId == 1) {
			if ((Boolean) context) {
				followItems = items;
			} else {
				commentItems = items;
			}
		} else {
			if ((Boolean) context) {
				followItems.addAll(items);
			} else {
				commentItems.addAll(items);
			}

		}
		OtzLog.i("before setsize");
		adapter.setSize(isListFollow ? followItems.size() : commentItems.size());
	}

	@Override
	public void fault(int pageId, Object context) {
	}
	
	/**
	 * Created once on the first share click and reused afterwards.
	 */
	private View shareView;
	private PopupWindow sharePopWindow;
	@Override
	public void onClick() {
		if (shareView == null) {
			ShareViewHolder holder;
			holder = (ShareViewHolder) UIUtils.generateShareView(getApplicationContext());
			
			shareView = holder.view;
			holder.totalView.setOnClickListener(this);
			holder.wechat.setOnClickListener(this);
			holder.wechatmoments.setOnClickListener(this);
			holder.weibo.setOnClickListener(this);
			holder.qq.setOnClickListener(this);
			holder.back.setOnClickListener(this);
			holder.cancel.setOnClickListener(this);
		}
		if (sharePopWindow == null) {
			sharePopWindow = new PopupWindow(shareView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			sharePopWindow.setFocusable(true);
			sharePopWindow.setOutsideTouchable(true);
			sharePopWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
			sharePopWindow.update();
		}
		if (!sharePopWindow.isShowing()) {
			sharePopWindow.showAtLocation(mHeader.headerView, Gravity.BOTTOM, 0, 0);
		}
	}
	
	@Override
	public void onLoadSucess(JSONObject json) {
		OtzLog.d(json.toString());
		try {
			tourName = json.getString("tour_name");
			bar.setTitle(tourName);

			mTour = Tour.fromString(json.getString("tour"));
			OtzLog.i("tourId:" + mTour.getTourID());

			int workunitSize = mTour.getWorkUnits().size();
			// Draws the last work unit, index size − 1, which is the tab refreshWorkunitList
			// focuses first.
			mHeader.mapView.RunReport(mTour, workunitSize - 1);
			refreshWorkunitList(workunitSize);
			
			
			// Recommended tours show the editor label and a fixed icon instead of owner info.
			if (isRecommend) {
				mHeader.username.setText(getResources().getString(R.string.xrun_editor));
				tourOwner = "XRun";
				lastModifyTime = json.getLong("modify_time");
				mHeader.lastTime.setVisibility(View.GONE);
				mHeader.userList.setVisibility(View.GONE);
				mHeader.userCount.setVisibility(View.GONE);
				mHeader.headerView.setImageResource(R.drawable.menu_found);
			} else {
				mHeader.username.setText(json.getJSONObject("userinfo").getString("nickname"));
				tourOwner = json.getJSONObject("userinfo").getString("username");
				lastModifyTime = json.getLong("modify_time");
				mHeader.lastTime.setText(Utils.pastTimeToStr(lastModifyTime));
				AsyncImageDownloader.asyncHeader(json.getJSONObject("userinfo").getString("header"),
						mHeader.headerView);
				initialMeetPersons(json.getJSONArray("meet_persons"));
			}
			
			// Follow button state is built from the same reply, with the owner's username and the
			// tour ID.
			RunFriendsCircle rfc = new RunFriendsCircle(json);
			rfc.getUserItem().setUsername(tourOwner);
			rfc.setmTourId(mTour.getTourID());
			rfc.setmFollowed(json.getBoolean("followed"));
			OtzLog.i("followed: ", json.getBoolean("followed") ? "yes": "no");

			followBtn.setItem(rfc, 0);
			mHeader.followTxt.setText("收藏"+String.valueOf(json.getInt("follow_count")));
			mHeader.commentTxt.setText("评论"+String.valueOf(json.getInt("comments_count")));
			
			// The mark view appears only when the viewer is not the owner, the tour is not
			// recommended, and userinfo is present.
			if (!tourOwner.equals(UserInfo.getUser(this).getUsername()) && !isRecommend) {
				if (json.has("userinfo")) {
					UserListItem userItem = new UserListItem(json.getJSONObject("userinfo"));
					mHeader.markView.setUserItem(userItem, -1);
				}
			} else {
				mHeader.markView.hidden();
			}
			
			// Embedded comments and follows are appended to the lists that the first page will be
			// read from.
			JSONArray cmts = json.getJSONArray("comments");
			for (int i = 0; i < cmts.length(); i++) {
				commentItems.add(((JSONObject)cmts.get(i)));
			}
			JSONArray flws = json.getJSONArray("follow");
			for (int i = 0; i < flws.length(); i++) {
				followItems.add(((JSONObject)flws.get(i)));
			}
			initialListView();
			progress.loadSuccess();
		} catch (JSONException e) {
			e.printStackTrace();
			progress.loadFailure();
		}
	}

	@Override
	public void onLoadFailed(int code) {
		// Shows a toast and the failure state, from which datareload can retry.
		Utils.toastMsg(R.string.load_tour_fail, getApplicationContext());
		progress.loadFailure();
	}
}
