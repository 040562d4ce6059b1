/*
 * Wires one comment input row. It watches the edit text to switch the send button between its idle
 * and active looks, and sends the text on the button click or the keyboard's send action as a
 * CommentAction request tagged with the current user's name. CommentAction reports back through
 * commentSuccess or commentFailure. On success the row is hidden, the keyboard closed, a toast
 * shown, the counter view updated, and an optional OnCommentResultListener told the new count. The
 * username is read once at construction.
 */
package com.bravenix.xrun.listener;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.model.CommentAction;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentClickFuncListener implements View.OnClickListener,TextWatcher, TextView.OnEditorActionListener,CommentAction.ICommentActionResult {
	
	public static final String COMMENT_IN_LIST = "list";
	public static final String COMMENT_IN_DETAIL = "detail";
	
	private Context mContext;
	private String username;
	private UIUtils.CommentViewHolder     mHolder;
	private String mTourId;
	private TextView mComment;			//评论按钮
	private String mViewType;
	
	private OnCommentResultListener mLsn;
	
	private InputMethodManager imm;

	/**
	 * Used where the row sits inside a list item; it also keeps that item's comment TextView so
	 * the returned count can be written into it.
	 */
	public CommentClickFuncListener(Context context, UIUtils.UserListRouteViewHolder holder, String tourid, String viewType)
	{
		mContext = context;
		
		UserInfo user = UserInfo.getUser(context);
		username = user.getUsername();
		
		mHolder = holder.commentHolder;
		mHolder.editText.addTextChangedListener(this);
		mHolder.editText.setOnEditorActionListener(this);
		mHolder.sendView.setOnClickListener(this);
		
		mTourId = tourid;
		
		mComment = holder.comment;
		
		mViewType = viewType;
		
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
	}

	/**
	 * Used where there is no separate counter view, so commentSuccess updates only the row and the
	 * listener.
	 */
	public CommentClickFuncListener(Context context, UIUtils.CommentViewHolder holder, String tourid, String viewType)
	{
		mContext = context;
		
		UserInfo user = UserInfo.getUser(context);
		username = user.getUsername();
		
		mHolder = holder;
		mHolder.editText.addTextChangedListener(this);
		mHolder.editText.setOnEditorActionListener(this);
		mHolder.sendView.setOnClickListener(this);
		
		mTourId = tourid;
		
		mComment = null;
		
		mViewType = viewType;

		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	public void onClick(View view) 
	{
		switch (view.getId())
		{
		case R.id.send_comment_btn:
			sendComment();
			break;
		default:
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		String content = mHolder.editText.getText().toString();
		// Empty text shows the normal send background and the default text colors; any text
		// switches to the active background with white text.
		if (TextUtils.isEmpty(content)) 
		{
			mHolder.sendView.setBackgroundResource(R.drawable.send_button_normal);
			mHolder.sendView.setTextColor(mContext.getResources().getColorStateList(R.drawable.button_default_text));
		}
		else
		{
			mHolder.sendView.setBackgroundResource(R.drawable.send_button_active);
			ColorStateList csl = mContext.getResources().getColorStateList(R.color.white);
			mHolder.sendView.setTextColor(csl);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		OtzLog.d("on edit action "+ actionId + " key " + event);
		if (actionId == EditorInfo.IME_ACTION_SEND)
		{
			sendComment();
		}
		// Returning false leaves the editor action to the default handling after the comment is
		// sent.
		return false;
	}

	@Override
	public void commentSuccess(Object request, Object result) 
	{
		if (mComment != null)
		{
			mComment.setText(result.toString());
		}
		
		mHolder.view.setVisibility(View.GONE);
		imm.hideSoftInputFromWindow(mHolder.editText.getWindowToken(), 0);
		Toast.makeText(mContext, R.string.comment_success, Toast.LENGTH_SHORT).show();
		
		if ( mLsn != null)
		{
			// result must be the new comment count as a decimal string, the same value written
			// into mComment; Integer.parseInt throws otherwise.
			mLsn.onCommentResult(true, Integer.parseInt(result.toString()));
		}
	}

	@Override
	public void commentFailure(int error, Object context) 
	{
		Toast.makeText(mContext, R.string.comment_fail, Toast.LENGTH_SHORT).show();
	}
	
	private void sendComment()
	{
		EditText edit = mHolder.editText;
		// Line breaks are removed before the empty check, so input made only of newlines sends
		// nothing; the field is cleared either way.
		String commentStr = edit.getText().toString().replace("\n", "");		// remove line breaks
		if ( !commentStr.equals("") )
		{
			comment(commentStr, mTourId, null);
		}
		OtzLog.i("comment", commentStr);
		edit.setText("");
	}
	
	public void comment(String comment, String tour_id, Object ctx)
	{
		// A new CommentAction is made for each send, with this listener receiving its result.
		CommentAction commentaction = new CommentAction(this);

		JSONObject json = CommentAction.makeCommentRequest(comment, tour_id);
		try {
			// If adding the username fails, the error is printed and the request is still
			// committed without it.
			json.put("username", username);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		commentaction.commit(json, ctx);
	}
	
	public void setOnCommentResultListener(OnCommentResultListener lsn)
	{
		mLsn = lsn;
	}
	
	public interface OnCommentResultListener
	{
		public void onCommentResult(boolean success, int count);
	}

}
