/*
 * Routes clicks in a user-list header. The constructor registers this listener on six header
 * views, and onClick picks an action by view id: finishing the activity, going home, opening the
 * mark or fans list for the header's user, or opening that user's notify list.
 */
package com.bravenix.xrun.listener;

import android.content.Intent;
import android.view.View;

import com.bravenix.xrun.R;
import com.bravenix.xrun.activity.NotifyListActivity;
import com.bravenix.xrun.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class UserListHeaderClickListener implements View.OnClickListener
{

	private UIUtils.UserListHeaderViewHolder mHolder;
	
	public UserListHeaderClickListener(UIUtils.UserListHeaderViewHolder holder)
	{
		mHolder = holder;
		mHolder.fansInfo.setOnClickListener(this);
		mHolder.markInfo.setOnClickListener(this);
		mHolder.notifyInfo.setOnClickListener(this);
		
		mHolder.markView.setOnClickListener(this);
		mHolder.backView.setOnClickListener(this);
		mHolder.homeView.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		switch ( view.getId() )
		{
		case R.id.userlist_header_back_view:
			mHolder.mActivity.finish();
			break;
		case R.id.userlist_header_home_view:
			UIUtils.startMainActivity(mHolder.mContext);
			break;
		case R.id.userlist_header_btnmark:
			{
				// The mark and fans lists share one launcher and differ only in the list type
				// string; the user's name is passed as the username parameter.
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", mHolder.userItem.getUsername());
				UIUtils.startUserListActivity(mHolder.mContext, "mark", params);
			}
			break;
		case R.id.userlist_header_btnfans:
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", mHolder.userItem.getUsername());
				UIUtils.startUserListActivity(mHolder.mContext, "fans", params);
			}
			break;
		case R.id.userlist_header_btnnotify:
			{
				Intent intent = new Intent(mHolder.mContext, NotifyListActivity.class);
				intent.putExtra("username", mHolder.userItem.getUsername());
				intent.putExtra("nickname", mHolder.userItem.getNickname());
				
				// NEW_TASK lets this start work from the holder's context even when that context
				// is not an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mHolder.mContext.startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
	
}
