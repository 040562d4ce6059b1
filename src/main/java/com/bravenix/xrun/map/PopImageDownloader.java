/*
 * Downloads one bitmap from a fixed URL on a background thread. On success it shows both the
 * pop-up image and its backing view, and plays an optional scale animation; on failure it notifies
 * the IImageResult callback.
 */
package com.bravenix.xrun.map;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.http.WebUtil;

public class PopImageDownloader extends AsyncTask<LatLng, Void, Bitmap> {
    private ImageView mPopView;
    private View mBackView;
    private String url;
    private ScaleAnimation animation;
    private IImageResult mResult;

    public static interface IImageResult {

        abstract void failure();

    }

    public PopImageDownloader(ImageView streetView, String url,
            ScaleAnimation animation, View backView, IImageResult result) {
        mPopView = streetView;
        mBackView = backView;
        this.url = url;
        this.animation = animation;
        mResult = result;
    }

    public void go() {
        // An AsyncTask can be executed only once, so each download needs a new instance. No points
        // are passed, and doInBackground ignores its params.
        this.execute();
    }

    @Override
    protected Bitmap doInBackground(LatLng... params) {
        Bitmap mBitmap;
        mBitmap = WebUtil.downloadBitmapFile(mPopView.getContext(), url, false,
                0, 0, false, false);
        return mBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
        if (bm != null) {
            mBackView.setVisibility(View.VISIBLE);
            mPopView.setVisibility(View.VISIBLE);
            if (animation != null) {
                mPopView.startAnimation(animation);
            }
            mPopView.setImageBitmap(bm);
        } else {
            // A null bitmap is the only failure signal, and the callback is used only here, so it
            // has to be set whenever a download can fail.
            mResult.failure();
        }

    }
}
