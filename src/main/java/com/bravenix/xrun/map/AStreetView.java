/*
 * Fragment that hosts a panorama view and forwards its resume, pause, stop and destroy lifecycle
 * calls to it. A start point given before the activity is created is held in mStartPoint and
 * applied in onActivityCreated. Later points go straight to the view.
 */
package com.bravenix.xrun.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.panorama.api.AMapPanoramaView;
import com.amap.panorama.api.LatLng;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;

public class AStreetView extends Fragment {

    private AMapPanoramaView mPanoramaView;
    private LatLng mStartPoint;
    /**
     * Set once in onActivityCreated and never reset, so after that initStart goes straight to the
     * view.
     */
    private boolean isLoaded = false;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        OtzLog.i("AStreetView", "onCreate");
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater,container,savedInstanceState);
        OtzLog.i("AStreetView", "onCreateView");
        View view = inflater.inflate(R.layout.astreet_view,null);
        // Assigned here, before onActivityCreated runs, so the view exists when the deferred start
        // point is applied.
        mPanoramaView = (AMapPanoramaView)view.findViewById(R.id.panoramaViewGroup);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        isLoaded = true;
        // Applies a start point saved by an earlier initStart call.
        if (mStartPoint != null)
        {
            mPanoramaView.initData(mStartPoint, 64);
        }
    }
    public void initStart(LatLng point)
    {
        if (isLoaded)
        {
            mPanoramaView.initData(point,64);
        }
        else
        {
            // Only the latest point given before loading is kept; earlier calls are overwritten.
            mStartPoint = point;
        }
    }

    public AMapPanoramaView getPanoramaView()
    {
        return mPanoramaView;
    }
    public void onResume() {

        super.onResume();
        OtzLog.i("XMapView", "onResume");
        // The view is null if these callbacks come before onCreateView, hence each guard.
        if (mPanoramaView != null)
        {
            mPanoramaView.onResume();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // 设置暂停状态
        if (mPanoramaView != null)
        {
            mPanoramaView.onPause();
        }
        OtzLog.i("XMapView","onPause");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mPanoramaView != null)
        {
            mPanoramaView.onDestroy();
        }
    }
    @Override
    public void onStop()
    {
        super.onStop();
        if (mPanoramaView != null)
        {
            mPanoramaView.onStop();
        }
    }
}
