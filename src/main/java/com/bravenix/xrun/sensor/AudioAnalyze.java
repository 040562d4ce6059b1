/*
 * Overrides two steps of the inherited step counter. countStepOrig rescales each batch before
 * passing it up, and filter supplies this class's own envelope filter. That filter is built on the
 * first call and kept in the inherited fir_envelop and coeff_envelop fields.
 */
package com.bravenix.xrun.sensor;

import android.content.Context;

import org.TorriDor.Android.DataStructure.Vector.Vector;
import org.TorriDor.Android.SignalToolkit.FilterTools.FIRFilter;

/**
 * Counts steps in the microphone signal the way SigAnalyze does in the accelerometer signal:
 * batches of NSAMPLES = 800 ten-sample averages of 8 kHz audio (800 values a second), rectified,
 * low-passed to their envelope, peaks after a rising zero crossing counted.
 */
public class AudioAnalyze extends SigAnalyze {

	/**
	 * 16-bit amplitude per unit of the analysed signal, so SigAnalyze's 0.1 peak rule means a step
	 * must lift the envelope by 50 above the last valley.
	 */
	static final float AMPLITUDE_UNIT = 500f;
	/**
	 * Envelope low-pass: cut-off 5 Hz at 800 values a second, 321 taps (a 0.4 s window).
	 */
	static final float RATE = 800f;
	static final float CUTOFF = 5f;
	static final int TAPS = 321;

	public AudioAnalyze(Context context) {
		super(context);
		NSAMPLES = 800;
	}

	/**
	 * As SigAnalyze.countStepOrig, on the batch scaled to AMPLITUDE_UNIT.
	 */
	@Override
	public int countStepOrig(float[] _sig) {
		// A new array leaves the caller's batch unchanged. For example, a raw value of 1500
		// becomes 3.0.
		float[] s = new float[_sig.length];
		for (int i = 0; i < s.length; i++) {
			s[i] = _sig[i] / AMPLITUDE_UNIT;
		}
		return super.countStepOrig(s);
	}

	@Override
	public Vector filter(Vector signal) {
		// Later calls reuse the cached filter, so the taps are designed only once.
		if (fir_envelop == null) {
			// Hamming-windowed sinc, scaled to a gain of 1 at 0 Hz.
			float[] t = new float[TAPS];
			// fc is the cut-off as a fraction of the rate: 5 / 800 = 0.00625. m = 320 puts the
			// centre tap at i = 160.
			double fc = CUTOFF / RATE, sum = 0;
			int m = TAPS - 1;
			for (int i = 0; i < TAPS; i++) {
				double x = i - m / 2.0;
				// At the centre tap the sinc's limit, 2 * fc = 0.0125, is used in place of 0 / 0.
				double h = x == 0 ? 2 * fc : Math.sin(2 * Math.PI * fc * x) / (Math.PI * x);
				// The Hamming weight is 0.08 at both ends and 1.0 at the centre tap.
				h *= 0.54 - 0.46 * Math.cos(2 * Math.PI * i / m);
				t[i] = (float) h;
				sum += h;
			}
			// Dividing by the sum makes the taps add to 1. A steady input of 1 then gives an
			// output of 1 once 321 values have passed.
			for (int i = 0; i < TAPS; i++) {
				t[i] /= sum;
			}
			coeff_envelop = t;
			fir_envelop = new FIRFilter(coeff_envelop);
		}
		return fir_envelop.filter(signal);
	}
}
