/*
 * Counts steps in a stream of 15-value windows. Each window is joined with the previous 30 values,
 * smoothed through a 12-tap FIR filter, reduced by a trailing 15-value mean, and large rising
 * peaks are then counted. countStepOrig is the entry point and shifts its history on every call,
 * so windows must arrive in order. detect_step2 adds to steps and n for speed to average and
 * reset, while detect_step is a separate gap-based counter. The constructor opens the filtered.vid
 * and orig.vid streams.
 */
package com.bravenix.xrun.sensor;

import android.content.Context;

import com.bravenix.xrun.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.TorriDor.Android.DataStructure.Vector.Vector;
import org.TorriDor.Android.SignalToolkit.FilterTools.FIRFilter;

public class VideoAnalyze {
	
	public int steps = 0;
	public int n = 0;
    FileOutputStream os=null;
    FileOutputStream os2=null;
	float[] coeff_music;
	float[] coeff_envelop;
	FIRFilter fir_music=null;
	FIRFilter fir_envelop=null;
	
    public VideoAnalyze(Context context){
    	File f = new File(Utils.getSDPath(context)+"filtered.vid");
        try {
			os = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        
    	File f2 = new File(Utils.getSDPath(context)+"orig.vid");
        try {
			os2 = new FileOutputStream(f2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	
    }
	float[] last_segment = null;

	/**
	 * Window length; the history holds two windows (30 values), and the joined input holds 45.
	 */
	int NSAMPLES = 15;
	
	public int countStep(Vector signal){
		// subtract the moving average of the preceding NSAMPLES values
		Vector filteredSig = new Vector(NSAMPLES*3);
		// Each of positions 15 to 44 loses the mean of the 15 values before it, for example y[20]
		// minus the mean of y[5..19]. Positions 0 to 14 are never set.
		for(int i=NSAMPLES;i<NSAMPLES*3;i++){
			float avg = 0.0f;
			for(int ii=-NSAMPLES;ii<0;ii++){
				avg += signal.getElement(i+ii);
			}
			avg /= NSAMPLES;
			float v = signal.getElement(i) - avg;
			filteredSig.setElement(v, i);
		}
		
		int count = detect_step2(filteredSig);
		return count;
	}
	
	
	public int countStepOrig(float[] _sig){
		if(last_segment == null){
			last_segment = new float[NSAMPLES*2];
		}
		
		Vector input = new Vector(last_segment.length+_sig.length);
		// Only the first 15 values of _sig are used.
		for(int i=0;i<NSAMPLES*2;i++){
			input.setElement(last_segment[i], i);
		}
		for(int i=0;i<NSAMPLES;i++){
			input.setElement(_sig[i],NSAMPLES*2+i);
		}
		
		// Shifts the history by one window: the older half takes the newer half, and the new
		// window fills the freed half.
		for(int i=0;i<NSAMPLES;i++){
			last_segment[i] = last_segment[NSAMPLES+i];
			last_segment[NSAMPLES+i] = _sig[i];
		}
		Vector r = filter_music(input);
		int s = countStep(r);
		
		return s;
	}
	
	
	
	public Vector filter_music(Vector signal){
		if (fir_music==null){
			coeff_music = new float[]{-0.00027515375F, -0.008392528F, -0.018609356F, 0.027901942F, 0.17407927F,
					0.32529584F, 0.32529584F, 0.17407927F, 0.027901942F, -0.018609356F, -0.008392528F, -0.00027515375F};
			fir_music = new FIRFilter(coeff_music);
		}
		Vector result = fir_music.filter(signal);
		return result;
	}
    
    public int detect_step2(Vector y){
    	int c = 0;
    	float last_valley_v = 0;
    	int zc = 0;

    	float peak = -9999;
    	float valley = 9999;
    	
    	// peak and valley span only the newest window, positions 30 and up, and they set the
    	// relative threshold.
    	for(int i=NSAMPLES*2;i<y.length();i++){
    		if (y.getElement(i)>peak){
    			peak = y.getElement(i);
    		}
    		if(y.getElement(i)<valley){
    			valley = y.getElement(i);
    		}
    	}
    	
    	// Scanning from 15 lets the older history set zc and last_valley_v before the counting
    	// positions are reached.
    	for(int i=NSAMPLES;i<y.length()-1;i++){
    		if (y.getElement(i)>y.getElement(i-1) && y.getElement(i)>y.getElement(i+1)){
    			float last_peak_v = y.getElement(i);
    			if (zc==1){
    				float last_amplitude = last_peak_v-last_valley_v;
    				// A peak counts when it follows an upward crossing and rises from the last
    				// valley by more than half the newest window's range and by more than 2, and
    				// sits at position 29 or later. For example, a range from -4 to 6 is 10, so a
    				// rise of 7 counts and a rise of 4 does not.
    				if (last_amplitude>(peak-valley)*0.5 && last_amplitude>2 && i>=NSAMPLES*2-1){
    					c+=2;//两个腿
	    			}	    			    				
    			}
    			zc = 0;
		    	
    		}

    		if (y.getElement(i)<y.getElement(i-1)&&y.getElement(i)<y.getElement(i+1)){
    			last_valley_v = y.getElement(i);
    		}
    		if (y.getElement(i)<0&&y.getElement(i+1)>0){
	    		zc = 1;
	    	}

    	}
    	steps += c;
    	n += 1;

    	return c;
    }
    
    public int detect_step(Vector y){
    	List<Integer> z = new ArrayList<Integer>();
    	for(int i=0;i<y.length();i++){
    		z.add(0);
    	}
    	Float maxv = -1000.0f;
    	Float minv = 1000.0f;
    	Integer last_i = 0;
    	List<Integer> steps = new ArrayList<Integer>();
    	for(int i=0;i<y.length();i++){
    		float v = y.getElement(i);
    		Float lastv,nextv;
    		if (i==0){
    			lastv = v;
    		}else{
    			lastv = y.getElement(i-1);
    		}
    		if (i==y.length()-1){
    			nextv = v;
    		}else{
    			nextv = y.getElement(i+1);
    		}
    		
    		// Marks a local maximum more than 0.1 above the latest local minimum and records its
    		// distance from the previous marked peak, with the first distance measured from 0. End
    		// points compare with themselves, so they never qualify.
    		if (v>lastv&&v>nextv && v-minv>0.1){
    			maxv = v;
    			z.set(i, 2);
    			steps.add(i-last_i);
    			last_i = i;
    		}
    		
    		if (v<lastv&&v<nextv){
    			//最小
    			minv = v;
    		}
    	}
    	
    	// Only gaps of more than 20 positions count as steps.
    	int count = 0;
    	for(Integer t : steps){
    		if(t>20) count +=1;
    	}
    	return count;
    }


	
	public float mod(float x, float y, float z){
		return (float)Math.sqrt((Math.pow(x, 2)+Math.pow(y, 2)+Math.pow(z, 2)));
	}
	
	public float speed(){
		// Mean steps per detect_step2 call since the last reset; when n is 0, this yields NaN or
		// infinity.
		float fn = (float)(steps*1.0/n);
		steps = 0;
		n = 0;
		return fn;
	}
	
}
