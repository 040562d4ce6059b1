/*
 * Applies a fixed tap set to a whole Vector per call and keeps no history, so each call starts
 * from zeros.
 */
package org.TorriDor.Android.SignalToolkit.FilterTools;

import org.TorriDor.Android.DataStructure.Vector.Vector;

/*
 * Finite impulse response filter with the given taps.
 */
public final class FIRFilter
{
	private final float[] taps;

	public FIRFilter(float[] coefficients)
	{
		// Because the coefficients are copied, later changes to the caller's array do not alter
		// this filter.
		taps = coefficients.clone();
	}

	/**
	 * Causal convolution of the input with the taps, as long as the input: output[n] is the sum of
	 * taps[k] * input[n - k], the values before the input's start taken as 0.
	 */
	public Vector filter(Vector input)
	{
		Vector output = new Vector(input.length());
		for(int n = 0; n < input.length(); n++)
		{
			float acc = 0;
			// The k <= n test stops at the input's start, so output[0] is taps[0] * input[0]
			// alone.
			for(int k = 0; k < taps.length && k <= n; k++)
			{
				acc += taps[k] * input.getElement(n - k);
			}
			output.setElement(acc, n);
		}
		return output;
	}
}
