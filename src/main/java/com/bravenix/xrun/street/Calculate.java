/*
 * Wraps a into the range [0, b) for positive b by repeated subtraction or addition, e.g. mod(-30,
 * 360) = 330.
 */
package com.bravenix.xrun.street;

public class Calculate {
	public static double mod(double a, double b) {
		if (a == b)
			return 0;
		while (a >= b)
			a -= b;
		while (a < 0) 
			a += b;
		return a;
	}
}
