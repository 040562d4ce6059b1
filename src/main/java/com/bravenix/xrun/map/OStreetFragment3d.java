/*
 * Hosts a native-rendered street view inside a fragment and lets the user turn its heading in
 * fixed steps. onCreateView inflates the layout and adds a StreetView that fills the
 * sv_map_main_3d container. onActivityCreated then builds the loader for the chosen mode, hands it
 * the full-screen flag, and passes both the loader and the StreetView to the listener given at
 * construction. The fragment's lifecycle calls are forwarded to the StreetView. The mode and
 * running mode survive re-creation through the saved-state bundle.
 */
package com.bravenix.xrun.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.street.StreetView;

import org.libsdl.app.SDLActivity;

public class OStreetFragment3d extends Fragment implements View.OnClickListener,
        MapLoadedListener {

    public interface RunRouteListener {
        public void topoint(LatLonPoint point, float distance);
    }

    private IViewInitialized initializedListener;
    private RelativeLayout mLayout;
    private Tour currentTour;
    private OStreetFragment.SVMode mMode;
    /**
     * Passed unchanged to the loader. It is saved with mMode so that a re-created fragment
     * rebuilds the same kind of loader.
     */
    private int runningMode;
    private TextView headingTxt;
    private View loadingView, thumbView;
    /**
     * Kept here because fullScreen may be called before the loader exists; onActivityCreated
     * applies it once the loader is built.
     */
    private boolean mFullScreen = false;
    private boolean mapViewInitialized = false;
    /**
     * Null until onActivityCreated runs. onClick dereferences it, so the heading buttons rely on
     * that callback having run first.
     */
    private SVLoader mLoader;
    /**
     * Created in onCreateView. The forwards in onResume, onPause, onDestroy and onLowMemory all
     * assume it already exists.
     */
    private StreetView svView;

    /**
     * The framework uses this constructor when it re-creates the fragment. The listener then stays
     * unset; onCreate takes the mode and running mode back from the saved state.
     */
    public OStreetFragment3d() {
    }

    public OStreetFragment3d(IViewInitialized listener, int runningMode,
            OStreetFragment.SVMode mode) {
        initializedListener = listener;
        this.runningMode = runningMode;
        mMode = mode;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OtzLog.i("XStreetView", "onCreate");
        if (savedInstanceState != null) {
            // Reads back the values that onSaveInstanceState wrote under the same keys. Without
            // them, a re-created fragment would reach onActivityCreated's switch with no mode.
            mMode = (OStreetFragment.SVMode) savedInstanceState.getSerializable("mode");
            runningMode = savedInstanceState.getInt("runningMode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mode", mMode);
        outState.putInt("runningMode", runningMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mLayout = (RelativeLayout) inflater.inflate(R.layout.ostreet_view3d,
                null);
        headingTxt = (TextView) mLayout.findViewById(R.id.ostreet_heading_3d);
        loadingView = mLayout.findViewById(R.id.ostreet_progress_icon_3d);
        // Created in code with the application context and added to the sv_map_main_3d container,
        // filling it in both directions.
        svView = new StreetView(getActivity().getApplicationContext());
        LinearLayout lay = (LinearLayout) mLayout
                .findViewById(R.id.sv_map_main_3d);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lay.addView(svView, p);
        // Both heading buttons route to onClick, which tells them apart by view id.
        mLayout.findViewById(R.id.ostreet_left_heading_3d).setOnClickListener(
                this);
        mLayout.findViewById(R.id.ostreet_right_heading_3d)
                .setOnClickListener(this);

        return mLayout;

    }

    /**
     * Stores the flag for a loader that may be built later, and passes it on at once if a loader
     * already exists.
     */
    public void fullScreen(boolean b) {
        mFullScreen = b;
        if (mLoader != null) {
            mLoader.setFullScreen(mFullScreen);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both cases build a GoogleSVLoader3 over the same layout, StreetView and running mode.
        switch (mMode) {
        case TENCENT: {
            setmLoader(new GoogleSVLoader3(mLayout, svView, runningMode));
            break;
        }
        case GOOGLE: {
            setmLoader(new GoogleSVLoader3(mLayout, svView, runningMode));
            break;
        }
        }
        // Applies any fullScreen call that came before the loader existed.
        mLoader.setFullScreen(mFullScreen);
        // The listener gets the loader first and the StreetView second.
        if (initializedListener != null) {
            OtzLog.i("Street3D", "initialize ok");
            initializedListener.viewCreated(getmLoader());
            initializedListener.viewCreated(svView);
        }

    }

    public void setTour(Tour t) {
        currentTour = t;
    }

    public void showView(RunRouteInternal srcRunRoute,
            RunRouteListener listener) {
    }

    public void stop() {
    }

    /**
     * The framework does not deliver this callback to a fragment, so it runs only when the host
     * forwards it. Gaining focus also triggers SDLActivity.handleResume.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.v("SDL", "onWindowFocusChanged(): " + hasFocus);

        // The flag is static, so every StreetView instance shares it.
        StreetView.mHasFocus = hasFocus;
        if (hasFocus) {
            SDLActivity.handleResume();
        }
    }

    @Override
    public void onResume() {
        OtzLog.d("Street Fragment Resume");
        super.onResume();
        svView.onResume();

    }

    @Override
    public void onPause() {
        OtzLog.d("Street Fragment Pause");
        super.onPause();
        svView.onPause();

    }

    @Override
    public void onDestroy() {
        OtzLog.d("Street Fragment Stop");
        super.onDestroy();
        svView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        svView.onLowMemory();
        OtzLog.e("OStreetFragment", "low memory");

    }

    public RunRouteInternal getRunRoute() {
        return null;
    }

    public SVLoader getmLoader() {
        return mLoader;
    }

    public void setmLoader(SVLoader mLoader) {
        this.mLoader = mLoader;
    }

    @Override
    public void onClick(View v) {
        // Each tap shifts the loader's heading offset by 10 degrees, with left subtracting and
        // right adding. It then shows the offset as a side and a magnitude and reloads the
        // picture. Example: two right taps from 0 give 20, shown as R:20.0; three left taps after
        // that give -10, shown as L:10.0.
        final double step = 10;
        switch (v.getId()) {
        case R.id.ostreet_left_heading_3d:
            mLoader.setmHeading(mLoader.getmHeading() - step);
            break;
        case R.id.ostreet_right_heading_3d:
            mLoader.setmHeading(mLoader.getmHeading() + step);
            break;

        }
        String m = "L:";
        // Zero counts as left, so an offset of 0 shows as L:0.0.
        if (mLoader.getmHeading() > 0.0) {
            m = "R:";
        }

        headingTxt.setText(m + Math.abs(mLoader.getmHeading()));
        // The spinner is made visible first and then handed to reload, which fetches the picture
        // with the new offset.
        loadingView.setVisibility(View.VISIBLE);
        mLoader.reload(loadingView);

    }

    @Override
    public void ok() {
        OtzLog.i("street", "initialize ok");
    }

    @Override
    public void routeOk() {
        OtzLog.i("street", "route ok");
    }
}
