/*
 * Collects user feedback from four preset statements and a free-text box, then posts it as a reply
 * in the feedback agent's default conversation along with a contact string. The intent's "type"
 * extra picks which set of title and statement strings fills the fixed views. The "unsaved" type
 * also reads a tour and a count, and when the count is positive it zips two recorded files and
 * uploads the zip on a background thread. Any finish of this screen, including the one after a
 * failed agent setup, first starts the main activity.
 */
package com.bravenix.xrun.activity;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bravenix.applib.http.FileUpload;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.utils.UIUtils;
import com.bravenix.xrun.utils.Utils;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseSLActivity implements View.OnClickListener, ActionBarController.OnRightClickListener {

    /**
     * Values of the "type" extra checked in initFeedbackData; a missing or empty type counts as
     * NORMAL, and any other value leaves the layout's own text in place.
     */
    public static final String NORMAL = "normal";
    public static final String UNSAVED = "unsaved";
    public static final String SAVED = "saved";
    private EditText mTxt;
    private View mOtherView;
    private CheckBox checkItem1, checkItem2, checkItem3, checkItem4;
    private TextView feedItem1, feedItem2, feedItem3, feedItem4;
    private TextView mFeedbackTitle;
    private EditText mContactTxt;
    /**
     * Key under which setUserContact stores the signed-in username beside the "phone" entry.
     */
    private static final String KEY_UMENG_CONTACT_INFO_PLAIN_TEXT = "plain";
    private FeedbackAgent agent;
    private Conversation defaultConversation;
    /**
     * mTour and count are set only for the unsaved type; count falls back to -1 when the extra is
     * absent, which skips the upload.
     */
    private Tour mTour;
    private int count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        ActionBarController.BarConfig config = ActionBarController.BarConfig.generate(getString(R.string.setting_feedback), getString(R.string.submit_feedback));
        ActionBarController bar = new ActionBarController(getApplicationContext(), getSupportActionBar(), config);
        bar.setBackListener(mBackLsn);
        bar.setRightListener(this);

        mTxt = (EditText)findViewById(R.id.feedback_desc);
        mOtherView = findViewById(R.id.feedback_other_view);
        mContactTxt = (EditText)findViewById(R.id.feedback_contact_info);
        // The four checkbox rows start hidden, and only the other-view row gets this activity as
        // its click listener.
        findViewById(R.id.feedback_check_view1).setVisibility(View.GONE);
        findViewById(R.id.feedback_check_view2).setVisibility(View.GONE);
        findViewById(R.id.feedback_check_view3).setVisibility(View.GONE);
        findViewById(R.id.feedback_check_view4).setVisibility(View.GONE);
        mOtherView.setOnClickListener(this);
        initFeedbackData();
        // Fills the contact field with the line number when the telephony service reports one;
        // otherwise the user must type a contact, since submit rejects an empty one.
        TelephonyManager mTM = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNum = mTM.getLine1Number();
        if(!TextUtils.isEmpty(phoneNum)) {
            mContactTxt.setText(phoneNum);
        }
        // Submit uses both the agent and its default conversation, so if either can't be created
        // the screen closes at once. Push and audio feedback are switched off only when setup
        // succeeds.
        try{
            agent = new FeedbackAgent(FeedbackActivity.this);
            defaultConversation = agent.getDefaultConversation();
            agent.closeFeedbackPush();
            agent.closeAudioFeedback();
        } catch(Exception e) {
            e.printStackTrace();
            FeedbackActivity.this.finish();
        }
    }

    /**
     * Binds the statement and checkbox views, then fills the title and four statements from the
     * string set chosen by the "type" extra. Example: "saved" uses the feedback_save_* strings,
     * and "unsaved" with count 3 uses feedback_unsave_* and starts the upload thread.
     */
    public void initFeedbackData() {
        feedItem1 = (TextView)findViewById(R.id.feedback_desc_item1);
        feedItem2 = (TextView)findViewById(R.id.feedback_desc_item2);
        feedItem3 = (TextView)findViewById(R.id.feedback_desc_item3);
        feedItem4 = (TextView)findViewById(R.id.feedback_desc_item4);

        checkItem1 = (CheckBox)findViewById(R.id.feedback_check_item1);
        checkItem2 = (CheckBox)findViewById(R.id.feedback_check_item2);
        checkItem3 = (CheckBox)findViewById(R.id.feedback_check_item3);
        checkItem4 = (CheckBox)findViewById(R.id.feedback_check_item4);

        mFeedbackTitle = (TextView)findViewById(R.id.feedback_title);

        String feedType = getIntent().getStringExtra("type");

        if (TextUtils.isEmpty(feedType) || NORMAL.equals(feedType)) {
            mFeedbackTitle.setText(getString(R.string.feedback_user_title));
            feedItem1.setText(getString(R.string.feedback_user_desc1));
            feedItem2.setText(getString(R.string.feedback_user_desc2));
            feedItem3.setText(getString(R.string.feedback_user_desc3));
            feedItem4.setText(getString(R.string.feedback_user_desc4));
        } else if (SAVED.equals(feedType)) {
            mFeedbackTitle.setText(getString(R.string.feedback_save_title));
            feedItem1.setText(getString(R.string.feedback_save_desc1));
            feedItem2.setText(getString(R.string.feedback_save_desc2));
            feedItem3.setText(getString(R.string.feedback_save_desc3));
            feedItem4.setText(getString(R.string.feedback_save_desc4));
        } else if (UNSAVED.equals(feedType)) {
            mFeedbackTitle.setText(getString(R.string.feedback_unsave_title));
            feedItem1.setText(getString(R.string.feedback_unsave_desc1));
            feedItem2.setText(getString(R.string.feedback_unsave_desc2));
            feedItem3.setText(getString(R.string.feedback_unsave_desc3));
            feedItem4.setText(getString(R.string.feedback_unsave_desc4));
            String tour = getIntent().getStringExtra("tour");
            mTour = Tour.fromString(tour);
            count = getIntent().getIntExtra("count", -1);

            // A count of zero, a negative count or the -1 default all skip the upload.
            if (count > 0) {
                // The zip and upload run on a thread of their own, off the main thread. mTour is
                // already set by then.
                new Thread(new Runnable(){

                    @Override
                    public void run() {
                        updateAutoInfo();
                    }
                    
                }).start();
            }
        }
    }

    // Zips the recorded run data and uploads it for an unsaved tour
    private void updateAutoInfo() {
        // The zip name joins the tour ID, the current time as yyyy-MM-dd-HH-mm-ss, the count and
        // "_unsave.zip". For example, tour ID 7 with count 2 gives 7_<time>_2_unsave.zip under the
        // SD path.
        String outPath = Utils.getSDPath(FeedbackActivity.this)+mTour.getTourID()+"_"+Utils.timestampToStr(System.currentTimeMillis(), "yyyy-MM-dd-HH-mm-ss")+"_"+count+"_unsave.zip";
        // The zip must be written before FileUpload starts, because the upload is given only the
        // output path.
        Utils.zipFile(this,
                outPath,
                Utils.getSDPath(FeedbackActivity.this)+"v.vid",
                Utils.getSDPath(FeedbackActivity.this)+"v.txt");
        FileUpload fileUpload = new FileUpload("https://uploads.example/tour/upload", outPath);
        fileUpload.execute("");
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.feedback_check_view1:
                checkItem1.setChecked(checkItem1.isChecked() ? false : true);
                break;
            case R.id.feedback_check_view2:
                checkItem2.setChecked(checkItem2.isChecked() ? false : true);
                break;
            case R.id.feedback_check_view3:
                checkItem3.setChecked(checkItem3.isChecked() ? false : true);
                break;
            case R.id.feedback_check_view4:
                checkItem4.setChecked(checkItem4.isChecked() ? false : true);
                break;
            case R.id.feedback_other_view:
                Utils.joinQQGroup(this);
                break;
        }
    }

    /**
     * Reuses the agent's stored info and contact map when present, creating them only when absent,
     * so other contact entries are kept. The typed contact goes under "phone" and the username
     * under the plain key. Pushing the info to the server runs on its own thread so the UI thread
     * doesn't wait on it.
     */
    private void setUserContact(String contactInfo) {
        UserInfo info = agent.getUserInfo();
        if (info == null) {
            info = new UserInfo();
        }
        Map<String, String> contact = info.getContact();
        if (contact == null) {
            contact = new HashMap<String, String>();
        }
        contact.put("phone", contactInfo);
        String contact_info = com.bravenix.xrun.model.UserInfo.getUser(getApplicationContext()).getUsername();
        contact.put(KEY_UMENG_CONTACT_INFO_PLAIN_TEXT, contact_info);
        info.setContact(contact);
        OtzLog.d(info.toJson().toString());
        agent.setUserInfo(info);
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                agent.updateUserInfo();
                
            }
        }).start();
    }

    @Override
    public void finish() {
        // Opens the main activity with "refresh" before closing, whether finish comes from
        // onCreate's catch or from a successful submit.
        UIUtils.startMainActivity(this, "refresh" ,false);
        super.finish();
    }

    /**
     * Right action-bar button: submits. Each checked statement is appended with a trailing space.
     * Submit needs either a checked statement or typed text, and also a non-empty contact; each
     * failed check shows a toast and keeps the screen open.
     */
    @Override
    public void onClick() {
        String checkDesc = "";
        if(checkItem1.isChecked()) {
            checkDesc = checkDesc + feedItem1.getText() + " ";
        }
        if(checkItem2.isChecked()) {
            checkDesc = checkDesc + feedItem2.getText()+ " ";
        }
        if(checkItem3.isChecked()) {
            checkDesc = checkDesc + feedItem3.getText() + " ";
        }
        if(checkItem4.isChecked()) {
            checkDesc = checkDesc + feedItem4.getText() + " ";
        }
        String content = mTxt.getText().toString().trim();
        if (TextUtils.isEmpty(content)&&TextUtils.isEmpty(checkDesc)) {
            Utils.toastMsg(R.string.feedback_null, getApplicationContext());
            return;
        }
        String contactInfo = mContactTxt.getText().toString().trim();
        if (TextUtils.isEmpty(contactInfo)) {
            Utils.toastMsg(R.string.feedback_contact_null, getApplicationContext());
            mContactTxt.requestFocus();
            return;
        }
        // The text box is cleared only after both checks pass, so a rejected submit keeps what the
        // user typed.
        mTxt.getEditableText().clear();
        setUserContact(contactInfo);
        // The reply is the statements, then CRLF and the typed text when present. For example,
        // checked "A" plus typed "slow GPS" gives "A \r\nslow GPS", and typed text alone gives
        // "\r\nslow GPS".
        String reply = "";
        if (!TextUtils.isEmpty(checkDesc)) {
            reply = reply + checkDesc;
        }
        if (!TextUtils.isEmpty(content)) {
            reply = reply + "\r\n" + content;
        }
        defaultConversation.addUserReply(reply);
        OtzLog.d("user feedback " + reply);
        // The done toast and finish follow the sync call without waiting for its outcome.
        agent.sync();
        Utils.toastMsg(R.string.feedback_done, getApplicationContext());
        FeedbackActivity.this.finish();
    }

}
