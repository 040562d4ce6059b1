/*
 * Counts steps in windows of non-negative samples. Each window is joined with the one before it,
 * passed through an FIR filter and centred on its mean, and rising peaks are then counted.
 * countStepOrig is the entry point and keeps the previous window in last_segment, so calls must
 * come in signal order. detect_step2 adds to steps and n, which speed reads and resets to report
 * the mean count per window. The constructor opens the g-filtered.pcm and g-orig.pcm streams.
 */
package com.bravenix.xrun.sensor;

import android.content.Context;

import com.bravenix.xrun.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.TorriDor.Android.DataStructure.Vector.Vector;
import org.TorriDor.Android.SignalToolkit.FilterTools.FIRFilter;

public class SigAnalyze {
	
	/**
	 * Running totals of counted steps and of detect_step2 calls since the last speed().
	 */
	public int steps = 0;
	public int n = 0;
    FileOutputStream os=null;
    FileOutputStream os2=null;

	float[] coeff_envelop;
	FIRFilter fir_envelop=null;
	
    public SigAnalyze(Context context){
    	File f = new File(Utils.getSDPath(context)+"g-filtered.pcm");
        try {
			os = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        
    	File f2 = new File(Utils.getSDPath(context)+"g-orig.pcm");
        try {
			os2 = new FileOutputStream(f2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	
    }
	float[] last_segment = null;

	/**
	 * Window length; the first call pairs the new window with 100 zeros.
	 */
	int NSAMPLES = 100;
	
	public int countStep(Vector signal){
		Vector filteredSig2 = filter(signal);
		
		// keep only the part belonging to the new segment
		Vector filteredSig = new Vector(NSAMPLES);
		for(int i=0;i<NSAMPLES;i++){
			// Keeps filtered positions 100 to 199, the part aligned with the new window, so the
			// previous window serves only as filter history.
			filteredSig.setElement(filteredSig2.getElement(NSAMPLES+i), i);
		}
		
		float r = 0.0f;
		for(int i=0;i<filteredSig.length();i++){
			r += filteredSig.getElement(i);
		}
		float avg = r/filteredSig.length();
		// Centring on zero gives detect_step2 zero crossings to find.
		for(int i=0;i<filteredSig.length();i++){
			
			float v = filteredSig.getElement(i) - avg;
			filteredSig.setElement(v, i);
		}
		
		int count = detect_step2(filteredSig);
		return count;
	}
	
	
	public int countStepOrig(float[] _sig){
		if(last_segment == null){
			last_segment = new float[NSAMPLES];
		}
		
		Vector input = new Vector(last_segment.length+_sig.length);
		for(int i=0;i<last_segment.length;i++){
			input.setElement(last_segment[i], i);
		}
		for(int i=0;i<_sig.length;i++){
			input.setElement(_sig[i],last_segment.length+i);
		}
		
		// The caller's array is kept itself, not a copy, and becomes the history for the next
		// call.
		last_segment = _sig;
		
		Vector r = input;
		
        // Rectifies the joined signal in place, since input and r are the same Vector.
        for(int ii=0;ii<r.length();ii++){
            r.setElement(Math.abs(r.getElement(ii)),ii);
        }
    	
        
    	int s = countStep(r);
    	return s;
	}
	
	public Vector filter(Vector signal){
		// The filter is built once, on first use, from a fixed symmetric list of taps.
		if (fir_envelop==null){
			float[] t = {-0.00015828534F, -0.0002671254F, -0.0003807356F, -0.00046840942F,
					-0.00049096096F, -0.0004062003F, -0.00017686025F, 0.0002199029F, 0.00078282994F, 0.0014784657F,
					0.0022365458F, 0.0029505752F, 0.003484799F, 0.003687956F, 0.0034131708F, 0.0025422508F,
					0.0010116186F, -0.0011636193F, -0.0038713196F, -0.006893304F, -0.009908605F, -0.01251055F,
					-0.01423761F, -0.01461605F, -0.013210634F, -0.009678111F, -0.0038173087F, 0.004390567F,
					0.014757149F, 0.026881976F, 0.040169626F, 0.053868614F, 0.067129165F, 0.07907448F, 0.08887844F,
					0.095841415F, 0.09945615F, 0.09945615F, 0.095841415F, 0.08887844F, 0.07907448F, 0.067129165F,
					0.053868614F, 0.040169626F, 0.026881976F, 0.014757149F, 0.004390567F, -0.0038173087F, -0.009678111F,
					-0.013210634F, -0.01461605F, -0.01423761F, -0.01251055F, -0.009908605F, -0.006893304F,
					-0.0038713196F, -0.0011636193F, 0.0010116186F, 0.0025422508F, 0.0034131708F, 0.003687956F,
					0.003484799F, 0.0029505752F, 0.0022365458F, 0.0014784657F, 0.00078282994F, 0.0002199029F,
					-0.00017686025F, -0.0004062003F, -0.00049096096F, -0.00046840942F, -0.0003807356F, -0.0002671254F,
					-0.00015828534F};
			coeff_envelop = t;
			fir_envelop = new FIRFilter(coeff_envelop);
		}
		Vector result = fir_envelop.filter(signal);
		return result;
	}
    
    // counts peaks that follow an upward zero crossing
    public int detect_step2(Vector y){
    	int c = 0;
    	float last_valley_v = 0;
    	int zc = 0;
    	
    	// A peak counts only if an upward zero crossing came after the last peak and the peak
    	// rises more than 0.1 above the last valley. For example, with y = -0.1, -0.2, 0.05, 0.3,
    	// 0.1, i=1 is a valley at -0.2 and a crossing, and i=3 peaks at 0.3; 0.5 > 0.1, so c = 1.
    	// The end points are never tested.
    	for(int i=1;i<y.length()-1;i++){
    		if (y.getElement(i)>y.getElement(i-1) && y.getElement(i)>y.getElement(i+1)){
    			float last_peak_v = y.getElement(i);
    			if (zc==1){
    				if (last_peak_v-last_valley_v>0.1){
    					c++;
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
	

	
	public float mod(float x, float y, float z){
		return (float)Math.sqrt((Math.pow(x, 2)+Math.pow(y, 2)+Math.pow(z, 2)));
	}
	
	public float speed(){
		// Mean steps per detect_step2 call; when n is 0, the double division gives NaN or
		// infinity.
		float fn = (float)(steps*1.0/n);
		steps = 0;
		n = 0;
		return fn;
	}
	
}
