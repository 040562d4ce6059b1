/*
 * Shows a street-view image with left and right heading buttons, an address line and a small map
 * of the tour, the last two only in full screen. onActivityCreated builds the loader named by
 * SVMode, gives it the address view and the full-screen flag, and passes it to the
 * IViewInitialized listener. The tour goes to the map view once, from setTour or
 * onActivityCreated, whichever finds both the view and the tour. As a MapLoadedListener it hides
 * the map's zoom buttons and, once the route is ready, gives the map to the loader.
 */
package com.bravenix.xrun.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;

public class OStreetFragment extends Fragment implements View.OnClickListener, MapLoadedListener {
    private IViewInitialized initializedListener;
    private StreetViewLoadedListener sVLListener;

    private RelativeLayout mLayout;
    private TextView headingTxt;

    private View loadingView;
    private ImageView streetView;
    private View thumbView;
    private Tour currentTour;
    private boolean mFullScreen = false;
    private boolean picGenerated = false;

    private boolean mapViewInitialized = false;

    private TextView addressTxt;
    private XMapView mapView;
    private int runningMode;

    public static enum SVMode
    {
        TENCENT,GOOGLE
    }
    /**
     * Heading change per button press.
     */
    private int step = 10;

    private SVMode mMode;

    private SVLoader mLoader;

    /**
     * The framework uses this constructor when it re-creates the fragment. The listeners are then
     * unset; onCreate takes the mode and runningMode back from the saved state.
     */
    public OStreetFragment() {
    }

	/**
	 * mode must be set, here or from saved state in onCreate, before onActivityCreated switches on
	 * it; a null mode there throws NullPointerException.
	 */
	public OStreetFragment(IViewInitialized listener, StreetViewLoadedListener sVLListener, int runningMode, SVMode mode) {
        this.initializedListener = listener;
		this.sVLListener = sVLListener;
        this.runningMode = runningMode;
		this.mMode = mode;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OtzLog.i("XStreetView", "onCreate");
		// Restores the two values that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			mMode = (SVMode) savedInstanceState.getSerializable("mode");
			runningMode = savedInstanceState.getInt("runningMode");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("mode", mMode);
		outState.putInt("runningMode", runningMode);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with no parent; the fragment framework adds the returned view to its container.
        mLayout = (RelativeLayout) inflater.inflate(R.layout.ostreet_view,null);

        streetView = (ImageView) mLayout.findViewById(R.id.imageStreet);
		headingTxt = (TextView) mLayout.findViewById(R.id.ostreet_heading);
		loadingView = mLayout.findViewById(R.id.ostreet_progress_icon);
		addressTxt = (TextView) mLayout.findViewById(R.id.ostreet_address);
		mapView = (XMapView) mLayout.findViewById(R.id.sv_map_thumb);
		mapView.setMapLoadedListener(this);
		mapView.setVisibility(mFullScreen ? View.VISIBLE : View.GONE);
		addressTxt.setVisibility(mFullScreen ? View.VISIBLE : View.INVISIBLE);
		mLayout
				.findViewById(R.id.ostreet_left_heading).setOnClickListener(
				this);
		mLayout
				.findViewById(R.id.ostreet_right_heading).setOnClickListener(
				this);
				
		return mLayout;

	}

	/**
	 * May run before the view exists. The map, the address and the loader follow the flag here;
	 * onCreateView applies it to a newly created view.
	 */
	public void fullScreen(boolean isFull) {
		mFullScreen = isFull;
		if (mapView != null) {
			mapView.setVisibility(mFullScreen ? View.VISIBLE : View.GONE);
		}
		if (addressTxt != null) {
			addressTxt.setVisibility(mFullScreen ? View.VISIBLE
					: View.INVISIBLE);
		}
		if(mLoader!=null){
			mLoader.setFullScreen(mFullScreen);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The map view exists here, so a tour stored earlier by setTour is drawn now;
		// mapViewInitialized keeps RunReport to one call.
		if (currentTour != null&&!mapViewInitialized) {
			mapView.RunReport(currentTour);
			mapViewInitialized = true;
		}
		switch (mMode) {
			case TENCENT:
				setmLoader(new OStreetViewLoader( sVLListener , mLayout, streetView, runningMode));
				break;
			case GOOGLE:
				setmLoader(new GoogleSVLoader2( sVLListener , mLayout, streetView, runningMode));
				break;
        }
		// Both SVMode values create a loader, so getmLoader is set from here on, as onClick and
		// routeOk require.
		getmLoader().setAddressTxt(addressTxt);
		getmLoader().setFullScreen(mFullScreen);
		if (initializedListener != null) {
			initializedListener.viewCreated(getmLoader());
		}
	}

	/**
	 * Before the view exists the tour is only stored; onActivityCreated draws it.
	 */
	public void setTour(Tour t) {
		currentTour = t;
		if (mapView != null&&!mapViewInitialized) {
			mapViewInitialized = true;
			mapView.RunReport(t);
		}
	}

	public void showView(RunRouteInternal srcRunRoute,
						 RunRouteListener listener) {

	}

	public void stop() {
		if (runRoute != null) {
			runRoute.stop();
		}
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
		if (runRoute != null) {
			runRoute.pause();
		}
	}

	public RunRouteInternal getRunRoute() {
		return runRoute;
	}


    public static interface RunRouteListener {
        public void topoint(LatLonPoint geoPoint, float distance);
    }

    private OStreetRunRoute runRoute;

	public SVLoader getmLoader() {
		return mLoader;
	}

	public void setmLoader(SVLoader mLoader) {
		this.mLoader = mLoader;
	}

	/**
	 * Each press turns the heading by step, e.g. from 90 to 80 on the left button. It then shows
	 * the loading view and reloads the loader with it.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ostreet_left_heading:
				mLoader.setmHeading(mLoader.getmHeading()-step);
				break;
			case R.id.ostreet_right_heading:
				mLoader.setmHeading(mLoader.getmHeading()+step);
				break;
		}
		loadingView.setVisibility(View.VISIBLE);
		mLoader.reload(loadingView);
	}


	@Override
	public void ok() {
		OtzLog.i("street","initialize ok");
		// Turns off the zoom buttons on the thumbnail map.
		AMap map = mapView.getAMap();
		map.getUiSettings().setZoomControlsEnabled(false);
	}

	@Override
	public void routeOk() {
		OtzLog.i("street","route ok");
		// The loader gets the thumbnail map only once its route is loaded.
		AMap map = mapView.getAMap();
		getmLoader().setThumbMap(map);
	}
}
