/*
 * Loads a still street picture into an ImageView for route points, at most once every five seconds
 * unless a reload forces it. In running modes 0 and 1 it works out a picture size and a heading
 * toward the route ahead, adds the user's offset, normalises the result and starts an
 * ImageDownloader. Mode 1 also stores each returned URL in pictureUrls by point, and mode 2
 * replays those stored URLs. The last point, size and base heading are kept so that reload can
 * fetch the same view again with a new offset.
 */
package com.bravenix.xrun.map;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

public class OStreetViewLoader extends SVLoader {
    private ImageView mStreetView;
    private int runningMode;
    private double lastHeading;
    private int lastWidth;
    private int lastHeight;
    private LatLng lastPoint;
    private StreetViewLoadedListener sVLListener;
    ScaleAnimation animation = new ScaleAnimation(1, 3, 1, 3,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    private boolean pending = false;
    /**
     * User offset in degrees, added on top of the computed heading in both go and reload.
     */
    private double mHeading = 0;

    public OStreetViewLoader(StreetViewLoadedListener streetViewLoadedListener,
            RelativeLayout layout, ImageView StreetView, int runningMode) {
        mLayout = layout;
        mStreetView = StreetView;
        this.runningMode = runningMode;
        this.sVLListener = streetViewLoadedListener;
        animation.setDuration(5000);

    }

    @Override
    public void go(RunRouteInternal.PointResult r) {
        go(r, false);

    }

    /**
     * Brings a heading into 0..360 by adding or subtracting 360, at most 100 times. For example,
     * -30 becomes 330 and 725 becomes 5, while 0 and 360 are left as they are.
     */
    private double fixHeading(double h) {
        for (int i = 0; i < 100; i++) {
            if (h < 0) {
                h += 360;
            } else if (h > 360) {
                h -= 360;
            } else {
                break;
            }

        }
        return h;
    }

    /**
     * Time of the last accepted load in milliseconds. It starts at 0, so the first non-forced call
     * always passes.
     */
    private long lastUpdate = 0;

    /**
     * Throttle gate that also records the time whenever it lets a load through; forced calls
     * always pass and restart the window. Example: after a load at 10000 ms, non-forced calls are
     * refused until the clock passes 15000 ms.
     */
    private boolean isLoad(boolean forceLoad) {
        if (forceLoad) {
            lastUpdate = System.currentTimeMillis();
            return true;
        } else if ((System.currentTimeMillis() - lastUpdate) > 1000 * 5) {
            lastUpdate = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }

    }

    public void go(RunRouteInternal.PointResult r, boolean isInitial) {
        // When the result or its target is missing, or the throttle refuses, the method returns at
        // once and running is not called.
        if (r == null || r.getTargetPoint() == null
                || !(isLoad(false))) {
            return;
        }

        switch (runningMode) {
        case 0:
        case 1: {
            LatLng v = r.getTargetPoint();
            LatLng next = r.getNextPoint();
            double heading = 0;
            int w, h;

            // Before layout the view's width is 0, so the size falls back to the screen width and
            // 1/2.5 of the screen height. For example, 1080x1920 gives 1080x768.
            if (mStreetView.getWidth() != 0) {
                w = mStreetView.getWidth();
                h = mStreetView.getHeight();
            } else {
                w = mStreetView.getContext().getResources()
                        .getDisplayMetrics().widthPixels;
                h = (int) (mStreetView.getContext().getResources()
                        .getDisplayMetrics().heightPixels / 2.5);
                h = (int) (((float) h) / w * w);
            }

            // Faces the next point, but if that point is under 20 m away and a third point exists,
            // it faces the third instead. With no next point the heading stays 0.
            if (next != null) {
                if (AMapUtils.calculateLineDistance(v, next) < 20
                        && r.getThirdPoint() != null) {
                    heading = AMapServicesUtil.getHeading(v,
                            r.getThirdPoint());
                } else {
                    heading = AMapServicesUtil.getHeading(v, next);
                }
            }
            // Stored before the offset is added, so reload can apply a different offset to the
            // same base heading.
            lastHeading = heading;
            lastWidth = w;
            lastHeight = h;
            lastPoint = v;
            long tag = System.currentTimeMillis();
            // The timestamp marks the latest request on the view, and the downloader receives the
            // same tag.
            mStreetView.setTag(Long.valueOf(tag));
            heading += mHeading;
            String url = new ImageDownloader(mStreetView, w, h,
                    fixHeading(heading), null, tag, sVLListener).go(v, runningMode);
            // Only mode 1 records URLs. They are keyed by this PointResult, and mode 2 later looks
            // them up with the same key.
            if (runningMode == 1) {
                pictureUrls.put(r, url);
            }
        }
            break;
        // Mode 2 fetches nothing new: it shows only a URL stored earlier for this exact result,
        // and does nothing if none was stored.
        case 2: {
            if (pictureUrls.containsKey(r)) {
                new ImageDownloader(mStreetView, pictureUrls.get(r))
                        .go(r.getTargetPoint(), runningMode);
            }
        }
            break;
        }
        // Reached for every running mode that passed the guards, including values the switch does
        // not handle.
        running(r);
    }

    @Override
    public void reload(View loadingView) {
        // Forces a load past the throttle and restarts its five-second window, so a go call within
        // that time is skipped.
        isLoad(true);
        double heading = lastHeading + mHeading;
        long tag = System.currentTimeMillis();
        mStreetView.setTag(Long.valueOf(tag));
        // Reuses the size and point from the last go. Before any go has loaded a picture,
        // lastPoint is null and the size is 0x0. No loaded-listener is passed here.
        new ImageDownloader(mStreetView, lastWidth, lastHeight,
                fixHeading(heading), null, tag, null).go(lastPoint, loadingView,
                runningMode);

    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    @Override
    public double getmHeading() {
        return mHeading;
    }

    @Override
    public void setmHeading(double mHeading) {
        this.mHeading = mHeading;
    }

}
