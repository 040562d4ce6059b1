/*
 * Shows a follow control for one friends-circle run item and sends a follow request when it is
 * tapped. The layout and the look depend on viewType, which is read from the XML attributes before
 * init inflates either the list layout or the non-list layout. setItem must run before anything
 * else touches the item: it stores the item, then either renders it through showFollowView or
 * hides the view. A tap goes through onClick to FollowAction.commit. The view registers itself as
 * FollowAction's result receiver, so followSuccess updates the shared item and the widgets, while
 * followFailure only shows a message.
 */
package com.bravenix.xrun.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.model.FollowAction;
import com.bravenix.xrun.model.RunFriendsCircle;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowView extends LinearLayout implements FollowAction.IFollowActionResult, View.OnClickListener {
	public static final String INFO = "info";
	public static final String LIST = "list";
	/**
	 * Null until setItem runs; showFollowView, onClick and followSuccess all dereference it.
	 */
	protected RunFriendsCircle mRunFriendsCircleItem;
	private FollowAction mFollowAction;
	/**
	 * Assigned only in the list layout, so it stays null in the non-list layout.
	 */
	protected TextView mFollowNumView;
	protected View mFollowView;
	protected ImageView mFollowBtnView;
	/**
	 * Assigned only in the non-list layout.
	 */
	protected TextView mFollowBtnTextView;
	protected String viewType;
	/**
	 * Username from UserInfo.getUser, read once in init and compared with each item's owner.
	 */
	private String ownUsername;

	public FollowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getAttrs(context, attrs);
		init();
	}

	public FollowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getAttrs(context, attrs);
		init();
	}

	public FollowView(Context context) {
		super(context);
		getAttrs(context, null);
		init();
	}

	/**
	 * A view created in code has no attributes, so it defaults to the list layout.
	 */
	private void getAttrs(Context context, AttributeSet attrs) {
		if (attrs == null) {
			viewType = LIST;
		} else {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.markViewType);
			// viewType is the only attribute read from markViewType. getString returns null when it
			// is unset, which selects the non-list layout.
			viewType = ta.getString(R.styleable.markViewType_viewType);
			ta.recycle();
		}
	}

	public void init() {
		ownUsername = UserInfo.getUser(getContext()).getUsername();
		mFollowAction = new FollowAction(this);
		// Both layouts use the id follow_info_btn, but it is cast to ImageView in list mode and to
		// TextView otherwise; onClick dispatches on that one id.
		if (LIST.equals(viewType)) {
			LayoutInflater.from(getContext()).inflate(R.layout.follow_info_view, this);
			mFollowNumView = (TextView) findViewById(R.id.follow_info_num);
			mFollowBtnView = (ImageView) findViewById(R.id.follow_info_btn);
			mFollowBtnView.setOnClickListener(this);
		} else {
			LayoutInflater.from(getContext()).inflate(R.layout.follow_view, this);
			mFollowBtnTextView = (TextView) findViewById(R.id.follow_info_btn);
			mFollowBtnTextView.setOnClickListener(this);
		}
	}

	/**
	 * In list mode an unfollowed item gets follow_default, a followed item with a follow tour id
	 * gets follow, a followed item without one gets follow_red, and the follower count is shown.
	 * Otherwise the text is start_running for the user's own item or a followed item with a tour
	 * id, follow_exist for a followed item without one, and route_detail_follow for an unfollowed
	 * item.
	 */
	private void showFollowView() {
		if (LIST.equals(viewType)) {
			int bgId = R.drawable.follow_default;
			if (mRunFriendsCircleItem.ismFollowed()) {
				if (mRunFriendsCircleItem.getMyFollowTourId() != null) {
					bgId = R.drawable.follow;
				} else {
					bgId = R.drawable.follow_red;
				}
			}
			mFollowBtnView.setImageResource(bgId);
			mFollowNumView.setText(String.valueOf(mRunFriendsCircleItem.getmFollowerNum()));
		} else {
			if (ownUsername.equals(mRunFriendsCircleItem.getUserItem().getUsername())) {
				mFollowBtnTextView.setText(R.string.start_running);
			} else if (mRunFriendsCircleItem.ismFollowed()) {
				if (mRunFriendsCircleItem.getMyFollowTourId() != null) {
					mFollowBtnTextView.setText(R.string.start_running);
				} else {
					mFollowBtnTextView.setText(R.string.follow_exist);
				}
			} else {
				mFollowBtnTextView.setText(R.string.route_detail_follow);
			}
		}

		// Visibility is reset because setItem can be called again with another item after hide().
		setVisibility(VISIBLE);
	}

	public void setItem(RunFriendsCircle item, int pos) {
		mRunFriendsCircleItem = item;
		OtzLog.i("setItem " + ownUsername + " " + mRunFriendsCircleItem.getUserItem().getUsername());
		// For the user's own item, its own tour id is stored as the follow tour id, so a non-list
		// tap opens that route; list mode hides the control instead.
		if (ownUsername.equals(mRunFriendsCircleItem.getUserItem().getUsername())) {
			mRunFriendsCircleItem.setMyFollowTourId(mRunFriendsCircleItem.getmTourId());
			if (LIST.equals(viewType)) {
				hide();
			} else {
				showFollowView();
			}
		} else {
			showFollowView();
		}
	}

	public void hide() {
		setVisibility(GONE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.follow_info_btn:
			// In list mode a followed item with a tour id opens that route, a followed item
			// without one does nothing, and an unfollowed item sends a request.
			if (LIST.equals(viewType)) {
				if (mRunFriendsCircleItem.ismFollowed()) {
					if (mRunFriendsCircleItem.getMyFollowTourId() != null) {
						UIUtils.startRunRouteActivity(getContext(), mRunFriendsCircleItem.getMyFollowTourId(),true);
					}
				} else {
					// The request carries the username and the item's tour id; a JSONException
					// from put is only printed, and commit still runs with whatever was added.
					JSONObject params = new JSONObject();
					try {
						params.put("username", ownUsername);
						params.put("tourid", mRunFriendsCircleItem.getmTourId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mFollowAction.commit(params, view);
				}
			} else {
				// Non-list mode sends a request only for someone else's unfollowed item; every
				// other case opens the follow tour route when one is known.
				if (!mRunFriendsCircleItem.ismFollowed() && !ownUsername.equals(mRunFriendsCircleItem.getUserItem().getUsername())) {
					JSONObject params = new JSONObject();
					try {
						params.put("username", ownUsername);
						params.put("tourid", mRunFriendsCircleItem.getmTourId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					OtzLog.i("follow params: " + ownUsername + " | " + mRunFriendsCircleItem.getmTourId());
					mFollowAction.commit(params, view);
				} else {
					if (mRunFriendsCircleItem.getMyFollowTourId() != null) {
						UIUtils.startRunRouteActivity(getContext(), mRunFriendsCircleItem.getMyFollowTourId(),true);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void followSuccess(Object context, Object result) {
		// The result is cast to JSONObject and must contain follownum and tourid; a missing key
		// throws JSONException, which is printed, and the item stays unchanged.
		JSONObject res = (JSONObject) result;
		try {
			int follownum = res.getInt("follownum");
			String tourid = res.getString("tourid");
			// A follownum of -1 counts as already following: only the follow_exist toast appears
			// and the item keeps its state.
			if (follownum != -1) {
				mRunFriendsCircleItem.setmFollowed(true);
				mRunFriendsCircleItem.setmFollowerNum(follownum);
				// Once tourid is stored, a later tap opens that route instead of committing again.
				mRunFriendsCircleItem.setMyFollowTourId(tourid);

				if (LIST.equals(viewType)) {
					mFollowNumView.setText(String.valueOf(mRunFriendsCircleItem.getmFollowerNum()));
					mFollowBtnView.setImageResource(R.drawable.follow_red);
					// Shrink and fade the button, then pop it back with the followed icon
					AnimationSet animationSet = new AnimationSet(true);
					// The icon scales from full size to zero around its centre, starting after 200
					// ms and lasting 150 ms; the fade has the same offset but ends after 100 ms,
					// so the icon is invisible for the last 50 ms of the shrink.
					ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

					animation.setStartOffset(200L);
					animation.setDuration(150L);

					AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
					alphaAnimation.setStartOffset(200L);
					alphaAnimation.setDuration(100L);

					animationSet.addAnimation(animation);
					animationSet.addAnimation(alphaAnimation);
					// The listener sits on the scale animation, the longer of the two, so it fires
					// when the shrink finishes.
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation anim) {
						}

						@Override
						public void onAnimationRepeat(Animation anim) {
						}

						@Override
						public void onAnimationEnd(Animation anim) {
							mFollowBtnView.setImageResource(R.drawable.follow);

							// This pops the icon from zero to 1.15 times its size, starting after
							// 350 ms and lasting 20 ms.
							ScaleAnimation animation = new ScaleAnimation(0f, 1.15f, 0f, 1.15f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

							animation.setStartOffset(350L);
							animation.setDuration(20L);
							mFollowBtnView.startAnimation(animation);
						}
					});
					mFollowBtnView.startAnimation(animationSet);
				} else {
					mFollowBtnTextView.setText(R.string.start_running);
				}
				Toast.makeText(getContext(), R.string.follow_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getContext(), R.string.follow_exist, Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void followFailure(int code, Object context) {
		// The error code is ignored; every failure shows the same message.
		Toast.makeText(getContext(), R.string.follow_fail, Toast.LENGTH_SHORT).show();

	}
}
