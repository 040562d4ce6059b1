/*
 * Wraps a float array whose length is fixed when made. A bad index throws
 * ArrayIndexOutOfBoundsException.
 */
package org.TorriDor.Android.DataStructure.Vector;

/*
 * Vector of floats, all zero when made.
 */
public final class Vector
{
	private final float[] data;

	public Vector(int length)
	{
		data = new float[length];
	}

	public int length()
	{
		return data.length;
	}

	public float getElement(int i)
	{
		return data[i];
	}

	public void setElement(float value, int i)
	{
		data[i] = value;
	}
}
