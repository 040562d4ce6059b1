/*
 * Hosts a map fragment and a street-view fragment in one container, and the "mode" intent extra
 * picks one of three behaviours: selecting a route, running one, or viewing a run report. The
 * finish button acts by mode. In route selection it names the tour and asks the map for a
 * screenshot, which onMapScreenShot writes to a file and passes to TestActivity. In run mode it
 * stops the run, hands the tour to MapExampleActivity and closes. The switch button swaps the two
 * fragments, pausing the current run route and giving it to the other view, while the route and
 * run callbacks write distances into the tip text.
 */
package com.bravenix.xrun.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.bravenix.applib.http.FileCache;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.map.AStreetView;
import com.bravenix.xrun.map.IViewInitialized;
import com.bravenix.xrun.map.OStreetFragment;
import com.bravenix.xrun.map.RunRouteListener;
import com.bravenix.xrun.map.SVLoader;
import com.bravenix.xrun.map.SelectRouteListener;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.map.XMapFragment;
import com.bravenix.xrun.map.XStreetViewLoader;
import com.bravenix.xrun.street.StreetView;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class MapActivity extends FragmentActivity implements SelectRouteListener,View.OnClickListener,RunRouteListener ,OStreetFragment.RunRouteListener,AMap.OnMapScreenShotListener ,IViewInitialized
{

	/**
	 * Both fragments are built once and kept for the activity's life, so every switch in onClick
	 * reuses the same instances and whatever state they hold.
	 */
	private XMapFragment mapView=new XMapFragment();
	private OStreetFragment streetView=new OStreetFragment();
	private AStreetView astreetView=new AStreetView();
	/**
	 * True while mapView is in the container; onClick reads it to pick which fragment to pause and
	 * which to show, then flips it.
	 */
	private boolean isMapView=true;
	private String mode;
	private TextView tip;
	private EditText nameEdit;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_map);
	 tip=(TextView) findViewById(R.id.txt_new_tip);
	nameEdit=(EditText) findViewById(R.id.search_input);
		Button finish=(Button) findViewById(R.id.new_map_finish);
		finish.setOnClickListener(this);
		Button swh=(Button) findViewById (R.id.new_map_switch);
		swh.setOnClickListener(this);
		// The map fragment is added first whatever the mode, so switching always starts from the
		// map.
		getSupportFragmentManager().beginTransaction().add(R.id.new_map_container, mapView).commit();
		mode=getIntent().getStringExtra("mode");
		// Only three literal modes are handled; any other value leaves the map with no mode set
		// and the buttons as the layout defines them.
		if(mode.equals("selectroute"))
		{
			// The switch button is hidden here and in runreport, so only run mode can reach the
			// street view.
			swh.setVisibility(View.GONE);
			mapView.SelectMode(this);
		}
		else if(mode.equals("runmode"))
		{
			String tour=getIntent().getStringExtra("tour");
			// The tour arrives as a string extra and is rebuilt by Tour.fromString; this activity
			// is the run listener, so to and topoint update the tip.
			mapView.RunMode(Tour.fromString(tour), this);
			nameEdit.setVisibility(View.GONE);
			finish.setText("stop");
		}
		else if(mode.equals("runreport"))
		{
			String tour=getIntent().getStringExtra("tour");
			mapView.RunReport(Tour.fromString(tour));
			nameEdit.setVisibility(View.GONE);
			swh.setVisibility(View.GONE);
			finish.setText("exit");
		}
	}
	@Override
	public void change(List<LatLonPoint> wayPoints, float distance) 
	{
		tip.setText(String.valueOf(distance));
	}
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		
		case R.id.new_map_finish:
				if(mode.equals("selectroute"))
				{
					if(!mapView.isRouteOk())
					{
						Toast.makeText(getApplicationContext(), "请至少选择两点规划线路", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Tour t=mapView.getTour();

						// An empty name falls back to the fixed name "test".
						if(nameEdit.getText().toString().length()==0)
						{
							t.setName("test");
						}
						else
						{
							t.setName(nameEdit.getText().toString());
						}
						// The screenshot arrives later in onMapScreenShot, which opens the next
						// screen; this branch does not finish the activity.
						mapView.screen(this);
					}
				}
				else if(mode.equals("runmode"))
				{
					// Only the map fragment is told to stop; the tour is read from mapView in
					// either view.
					if(isMapView)
					{
						mapView.stopRun();
					}
					OtzLog.i("stop", String.valueOf(mapView.getTour().getWorkUnits().size()));
					// The tour is handed over through a static method on MapExampleActivity before
					// this activity closes.
					MapExampleActivity.updateTour(mapView.getTour());
					finish();
				}
				else if(mode.equals("runreport"))
				{
					finish();
				}
			break;
		case R.id.new_map_switch:
			OtzLog.i("switch");
			if(isMapView)
			{
				
				// The route can be null; when present it is paused before the same object is
				// passed to the street view.
				if(mapView.getRunRoute() != null)
				{
					
					mapView.getRunRoute().pause();
				}
				getSupportFragmentManager().beginTransaction().replace(R.id.new_map_container, streetView).commit();
				// The street view gets the map's route and this activity as its listener, so its
				// progress still reaches the tip.
				streetView.showView(mapView.getRunRoute(), this);
				isMapView=false;
			}
			else
			{
				
				if(streetView.getRunRoute() != null)
				{
					
					streetView.getRunRoute().pause();
					
				}
				getSupportFragmentManager().beginTransaction().replace(R.id.new_map_container, mapView).commit();
				mapView.switchFromStreet(streetView.getRunRoute());
				isMapView=true;
			}
			break;
		
		}
	}
	@Override
	public void to(LatLonPoint point, float distance, long milliTime,
			double cost) 
	{

		// Shows covered distance against the tour's total, e.g. 1.5 and 5 give "1.50/5.00".
		String tips = String.format("%.2f/%.2f", distance,mapView.getTour().getDistance());
		tip.setText(tips);
	}
	@Override
	public void runFinish() 
	{
		
	}
	/**
	 * The back key is consumed and only a toast shows, so leaving must go through the finish
	 * button.
	 */
	@Override
	public void onBackPressed() 
	{
		// cancel the backpressed 
		Toast.makeText(getApplicationContext(), "请按按钮操作", Toast.LENGTH_SHORT).show();
	}
	@Override
	public void topoint(LatLonPoint next, float distance) 
	{
		String tips = String.format("%.2f/%.2f", distance,mapView.getTour().getDistance());
		tip.setText(tips);
		
	}
	@Override
	public void onMapScreenShot(Bitmap bitmap) 
	{
		// The picture goes to a file and only its path to the intent, whose extras must stay
		// within the binder's transaction size.
		Intent i=new Intent(getApplicationContext(),TestActivity.class);
		i.putExtra("content", FileCache.outFileByBitmap(this, bitmap, "screenshot.png"));
		startActivity(i);
	
	}
	/**
	 * Encodes the bitmap as PNG; PNG is lossless, so Android ignores the quality argument.
	 */
	public byte[] bitmaptoString(Bitmap bitmap,int bitmapQuality)
	{
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, bitmapQuality, bStream);
		byte[] bytes = bStream.toByteArray();
		return bytes;
	}
	// comm view initial
	@Override
	public void viewCreated(AMap amap)
	{
	}
	/**
	 * Like the AMap variant above, these view-initialisation callbacks are accepted and do nothing
	 * here.
	 */
	@Override
	public void viewCreated(SVLoader street)
	{
	}
	@Override
	public void cameraChanged()
	{
	}
	@Override
	public void viewCreated(XStreetViewLoader street)
	{
	}
	@Override
	public void viewCreated(StreetView svView)
	{
	}
	
	
	
}
