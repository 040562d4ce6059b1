/*
 * Counts steps from the accelerometer. Each reading is logged as text to g.txt and reduced to how
 * far its magnitude departs from 9.8. Every 100 such values go to SigAnalyze on a new thread,
 * which sends a Handler message (what = 0) with the step count, a speed on every third window
 * (otherwise -1) and the milliseconds since the previous window. startCountStep must run before
 * stopCountStep, because only startCountStep sets sensorManager and ts.
 */
package com.bravenix.xrun.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;

import com.bravenix.xrun.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StepCounter implements SensorEventListener{
	private SensorManager sensorManager;
	private Context mContext;
	
    Handler mHandler;
    
    private List<Float> sig = new ArrayList<Float>();
    int stepTotal = 0; 
    int recordtime = 0;
    /**
     * Window length; it matches SigAnalyze's own window of 100.
     */
    int NSAMPLES = 100;
    int SPEED_INTERVAL = 3;
    
    private Time ts = null;
    private int n_record = 0;
    
    SigAnalyze sa;
	File f ;
	FileOutputStream fs;
	
    public StepCounter(Context context,Handler mHandler){
    	mContext = context;
    	sa = new SigAnalyze(context);
    	
    	f	= new File(Utils.getSDPath(context)+"g.txt");
    	try {
			fs = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	
    	this.mHandler = mHandler;
    }
	
	public void startCountStep(){
		try {
			// Waits one second on the calling thread before registering.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sensorManager = (SensorManager) mContext.getSystemService(mContext.SENSOR_SERVICE);
		// A rate of 0 is SensorManager.SENSOR_DELAY_FASTEST.
		sensorManager.registerListener(this, //SensorEventListener对象
			sensorManager.getDefaultSensor
			(
				Sensor.TYPE_ACCELEROMETER), //传感器类型
			0 //传感器事件传递的频度
		);
        ts = new Time();
        ts.setToNow();
	}

	public void stopCountStep(){
		sensorManager.unregisterListener(this);//关闭并释放传感器
		try {
			if (fs != null) fs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			
            
            // One text line per event: the sensor timestamp, then x, y and z, comma separated.
            String line = event.timestamp + "," +  Float.toString(x) + "," + Float.toString(y) + "," + Float.toString(z) + "\n";
            try {
				if (fs != null) fs.write(line.getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
            // Distance of the acceleration magnitude from gravity, so never negative. For example,
            // (0, 3, 9) has magnitude about 9.49, so p is about 0.31.
            float p = (float) Math.abs(sa.mod(x,y,z)-9.8f);
            
			sig.add(Float.valueOf(p));
            try {
            	if (fs != null) fs.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
            
            if (sig.size()==NSAMPLES){
        		Time now = new Time();
        		now.setToNow();
        		// The first window is measured from startCountStep and later windows from the
        		// previous one.
        		final long dt = now.toMillis(false) - ts.toMillis(false);
        		ts = now;
        		
            	// Copied into a fresh array before sig is cleared, so the worker thread gets its
            	// own data.
            	float[] _sig = new float[NSAMPLES];
            	for(int i=0;i<sig.size();i++){
            		_sig[i] = ((float)sig.get(i));
            	}
            	final float[] _sig1 = _sig;
            	sig.clear();
            	n_record += 1;
                // Each window gets its own thread, and all of these threads share the one
                // SigAnalyze and its carried-over history and totals.
                new Thread(new Runnable(){
					@Override
					public void run() {
				    	int step = sa.countStepOrig(_sig1);
				    	float sp = -1;
						if(n_record%SPEED_INTERVAL == 0){
							sp = sa.speed();
						}
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						data.putInt("COUNT", step);
						data.putFloat("speed", sp);
						data.putLong("dt", dt);
						msg.setData(data);
						mHandler.sendMessage(msg);
					}
                	
                }).start();
            }
		}
	}
	
}
