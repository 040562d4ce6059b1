// Stand-in for the ShareSDK class Platform: a share target that reports each share as done (no real ShareSDK code).
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_SHARE = 9;

    private final String mName;
    private PlatformActionListener mListener;

    Platform(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /** Reports completion on the main thread, with the shared values as the result. */
    public void share(ShareParams params) {
        final PlatformActionListener listener = mListener;
        final HashMap<String, Object> res = new HashMap<String, Object>(params.mValues);
        if (listener == null) {
            return;
        }
        // No share is made: with a listener set, onComplete always follows with a copy of the
        // params, and onError and onCancel never come, unlike ShareSDK.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Platform.this, ACTION_SHARE, res);
            }
        });
    }

    public static class ShareParams {
        final HashMap<String, Object> mValues = new HashMap<String, Object>();

        public void setTitle(String title) {
            mValues.put("title", title);
        }

        public void setText(String text) {
            mValues.put("text", text);
        }

        public void setImagePath(String imagePath) {
            mValues.put("imagePath", imagePath);
        }

        public void setUrl(String url) {
            mValues.put("url", url);
        }

        public void setShareType(int shareType) {
            mValues.put("shareType", shareType);
        }
    }
}
