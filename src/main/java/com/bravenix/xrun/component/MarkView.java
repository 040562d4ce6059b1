/*
 * Shows a mark or unmark control for one user, either in a list or on an info screen, and toggles
 * that user's mark through MarkOperation when tapped. getAttrs sets viewType before init runs;
 * init inflates mark_info_view for INFO and mark_view for anything else, including a null
 * attribute. setUserItem must be called before any tap: it stores the user and renders through
 * showMarkView, or hides the view for the user's own entry. markSuccess flips the stored flag and
 * re-renders, so the displayed state follows the last reported success.
 */
package com.bravenix.xrun.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravenix.xrun.R;
import com.bravenix.xrun.model.MarkOperation;
import com.bravenix.xrun.model.MarkResult;
import com.bravenix.xrun.model.UserInfo;
import com.bravenix.xrun.model.UserListItem;
import com.bravenix.xrun.utils.UIUtils;

public class MarkView extends RelativeLayout implements MarkResult, View.OnClickListener {
    public static final String INFO = "info";
    public static final String LIST = "list";
    protected TextView mMarkTextView;
    protected UserListItem mUserItem;
    /**
     * Built with this view as the result receiver and with the own username.
     */
    private MarkOperation mMarkOp;
    protected View mMarkView;
    /**
     * Found only in the info layout and null otherwise; only showMarkViewInInfo uses it.
     */
    protected ImageView mMarkImageView;

    protected String viewType;
    private String ownUsername;

    public MarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttrs(context, attrs);
        init();
    }

    public MarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttrs(context, attrs);
        init();
    }

    public MarkView(Context context) {
        super(context);
        getAttrs(context, null);
        init();

    }

    private void getAttrs(Context context, AttributeSet attrs) {
        if (attrs == null) {
            // A view created in code defaults to LIST, which selects mark_view.
            viewType = LIST;
        } else {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.markViewType);
            viewType = ta.getString(R.styleable.markViewType_viewType);
            ta.recycle();
        }
    }

    public void init() {
        ownUsername = UserInfo.getUser(getContext()).getUsername();
        mMarkOp = new MarkOperation(this, ownUsername);
        int layoutId = INFO.equals(viewType) ? R.layout.mark_info_view : R.layout.mark_view;
        LayoutInflater.from(getContext()).inflate(layoutId, this);

        if (INFO.equals(viewType)) {
            mMarkImageView = (ImageView) findViewById(R.id.markinfo_image_view);
            mMarkView = findViewById(R.id.markinfo_view);
            mMarkTextView = (TextView) findViewById(R.id.markinfo_text_view);
        } else {
            mMarkView = findViewById(R.id.mark_view);
            mMarkTextView = (TextView) findViewById(R.id.mark_text_view);
        }
        // In both layouts the whole mark area takes the click, not just the text.
        mMarkView.setOnClickListener(this);
    }

    public void showMarkView() {
        // Any viewType other than INFO, including LIST and null, uses the list rendering.
        if (!INFO.equals(viewType)) {
            showMarkViewInList();
        } else {
            showMarkViewInInfo();
        }
    }

    private void showMarkViewInInfo() {
        // A marked user gets the marked icon, black text and the unbg background; an unmarked user
        // gets the mark icon, white text and the mark background.
        if (mUserItem.isMarked()) {
            mMarkImageView.setImageResource(R.drawable.userlist_header_marked);
            mMarkTextView.setText(R.string.marked);
            mMarkTextView.setTextColor(UIUtils.getColorByResourceId(getContext(), R.color.xrun_black_block_bg));
            mMarkView.setBackgroundResource(R.drawable.userlist_header_mark_unbg);
        } else {
            mMarkImageView.setImageResource(R.drawable.userlist_header_mark);
            mMarkView.setBackgroundResource(R.drawable.userlist_header_mark_bg);
            mMarkTextView.setText(R.string.mark);
            mMarkTextView.setTextColor(UIUtils.getColorByResourceId(getContext(), R.color.white));
        }
    }

    private void showMarkViewInList() {
        if (mUserItem.isMarked()) {
            UIUtils.setTextViewImage(mMarkTextView, R.drawable.attention, 1);
            mMarkTextView.setText(getContext().getResources().getString(R.string.marked));
            mMarkTextView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        } else {
            // An unmarked user gets no text and the mark_selector background. Compound drawables
            // are cleared so the attention icon from an earlier marked render does not remain.
            mMarkTextView.setText("");
            mMarkTextView.setBackgroundResource(R.drawable.mark_selector);
            mMarkTextView.setCompoundDrawables(null, null, null, null);
        }
    }

    public void setUserItem(UserListItem userItem, int pos) {
        mUserItem = userItem;
        // The list position is kept as the text view's tag.
        mMarkTextView.setTag(Integer.valueOf(pos));
        if (ownUsername.equals(userItem.getUsername())) {
            hidden();
        } else {
            // Visibility is reset because a view hidden for the own user can later be given
            // another user.
            setVisibility(VISIBLE);
            showMarkView();
        }
    }

    public void hidden() {
        setVisibility(GONE);
    }

    @Override
    public void markSuccess() {
        // The flag is inverted rather than set, because the callback carries no state. The toast
        // reads the new value, so a mark shows mark_success and an unmark shows unmark_success.
        mUserItem.setMarked(!mUserItem.isMarked());
        showMarkView();
        int msgId = mUserItem.isMarked() ? R.string.mark_success : R.string.unmark_success;
        Toast.makeText(getContext(), msgId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void markFault(int code) {
        // The code is ignored; every failure shows the same message.
        Toast.makeText(getContext(), R.string.mark_fail, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.markinfo_view:
        case R.id.mark_view:
            // The current local flag picks unmark or mark; the flag changes only in markSuccess,
            // not here.
            if (mUserItem.isMarked()) {
                mMarkOp.unmark(mUserItem.getUsername());
            } else {
                mMarkOp.mark(mUserItem.getUsername());
            }
            break;
        default:
            break;
        }
    }
}
