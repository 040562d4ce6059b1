/*
 * Offers ways to find friends: searching by nickname opens AddFriendsByNickActivity, and a
 * platform button opens the user list for that source through UIUtils. The WeChat and QQ buttons
 * are always hidden. The Weibo button is shown and wired only for users whose platform is exactly
 * "Weibo".
 */
package com.bravenix.xrun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bravenix.xrun.R;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.UIUtils;

public class AddFriendsActivity extends BaseSLActivity implements View.OnClickListener {

	private UserInfo user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friends_activity);

		ActionBarController bar  = new ActionBarController(this,
				getSupportActionBar(),
				ActionBarController.BarConfig.generate("添加好友",null));
		bar.setBackListener(mBackLsn);
		user = UserInfo.getUser(this);

		findViewById(R.id.add_friends_by_nick).setOnClickListener(this);
		findViewById(R.id.add_friends_by_weixin).setVisibility(View.GONE);
		findViewById(R.id.add_friends_by_qq).setVisibility(View.GONE);
		// The comparison is case-sensitive and calls equals on the stored platform, so the user's
		// platform must be non-null here.
		if(user.getPlatForm().equals("Weibo")) {
			findViewById(R.id.add_friends_by_weibo).setOnClickListener(this);
		}else{
			findViewById(R.id.add_friends_by_weibo).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
			case R.id.add_friends_by_nick:
				i = new Intent(getApplicationContext(), AddFriendsByNickActivity.class);
				startActivity(i);
				break ;
			case R.id.add_friends_by_weixin:
				// The string passed selects which user list the target screen loads; no extra
				// parameters are sent.
				UIUtils.startUserListActivity(getApplicationContext(),"wechat", null);
				break ;
			case R.id.add_friends_by_qq:
				UIUtils.startUserListActivity(getApplicationContext(),"qq",null);
				break ;
			case R.id.add_friends_by_weibo:
				UIUtils.startUserListActivity(getApplicationContext(),"weibo",null);
				break ;

			default:
				break ;
		}
	}
}
