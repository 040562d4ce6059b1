/*
 * Shows four share buttons that send the same invite title, text and link, all taken from string
 * resources, to WeChat chat, WeChat Moments, Weibo or QQ. onCreate sets up a back-only action bar
 * and registers this activity as the click listener for each button. onClick then builds the
 * shared content and picks the target by the tapped view's ID.
 */
package com.bravenix.xrun.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.bravenix.applib.http.FileCache;
import com.bravenix.applib.utils.LibShare;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.component.ActionBarController;
import com.bravenix.xrun.utils.ShareScreen;
import com.bravenix.xrun.utils.Utils;

public class InviteActivity extends BaseSLActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_activity);
        ActionBarController.BarConfig config = ActionBarController.BarConfig.generate(getString(R.string.invite_title), null);
        ActionBarController bar = new ActionBarController(this.getApplicationContext(), getSupportActionBar(), config);
        bar.setBackListener(mBackLsn);
        findViewById(R.id.invite_wechat).setOnClickListener(this);
        findViewById(R.id.invite_moments).setOnClickListener(this);
        findViewById(R.id.invite_weibo).setOnClickListener(this);
        findViewById(R.id.invite_qq).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both image forms are made on every tap. The WeChat targets take the launcher icon as a
        // byte array, while Weibo and QQ take a file path that FileCache writes from the same
        // drawable as logo_new.png.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        String logoFile = FileCache.outFileByResource(this, R.drawable.ic_launcher, "logo_new.png");
        OtzLog.i("logoFile", logoFile);
        String title = getString(R.string.invite_share_title);
        String text = getString(R.string.invite_share_content);
        String url = getString(R.string.invite_share_url);
        switch(view.getId()) {
            case R.id.invite_wechat:
                // The second argument selects the WeChat scene, and only "Wechat" and
                // "WechatMoments" are used here. The final argument is null for both.
                ShareScreen.shareToWechat(this,
                        "Wechat",
                        url,
                        title,
                        text,
                        Utils.bmpToByteArray(icon, true),
                        null);
                break;
            case R.id.invite_moments:
                ShareScreen.shareToWechat(this,
                        "WechatMoments",
                        url,
                        title,
                        text,
                        Utils.bmpToByteArray(icon, true),
                        null);
                break;
            case R.id.invite_weibo:
                // Weibo gets the application context, while QQ gets this activity plus an extra
                // "xrun" argument.
                LibShare.shareToWeibo(getApplicationContext(),
                        title,
                        text,
                        logoFile,
                        url);
                break;
            case R.id.invite_qq:
                LibShare.shareToQQ(this,
                        title,
                        text,
                        logoFile,
                        url,
                        "xrun");
                break;
        }
    }

}
