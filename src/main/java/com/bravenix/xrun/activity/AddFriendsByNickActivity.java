/*
 * Lets the user type a nickname and, on search, opens the "nicklist" user list with that nickname
 * as the username parameter; an empty field shows a toast instead.
 */
package com.bravenix.xrun.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravenix.xrun.R;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class AddFriendsByNickActivity extends BaseSLActivity implements View.OnClickListener{
	private EditText edit;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friends_by_nick_activity);
		ActionBarController bar  = new ActionBarController(getApplicationContext(),getSupportActionBar(),
				ActionBarController.BarConfig.generate("搜索跑友",null));
		bar.setBackListener(mBackLsn);
		
		findViewById(R.id.add_friends_search).setOnClickListener(this);
		
		edit = (EditText)findViewById(R.id.add_friends_nick_text);
	}

	@Override
	public void onClick(View v) {
		Map<String,String> params;
		switch (v.getId()) {
		case R.id.add_friends_search:
			
			// Only a zero-length field is refused; text made of spaces passes and is sent
			// untrimmed.
			if(edit.getText().toString().length() ==0) {
				Toast.makeText(getApplicationContext(), "请输入昵称", Toast.LENGTH_SHORT).show();
			}else{
				params = new HashMap<String,String>();
				// The map is built on each click, so each search sends only the current text.
				params.put("username", edit.getText().toString());
				UIUtils.startUserListActivity(getApplicationContext(), "nicklist", params);
			}
			break ;
			
		default :break ;
		}
	}

	
}
