/*
 * A fixed-size matrix over a rectangular array. An index out of range throws
 * ArrayIndexOutOfBoundsException.
 */
package org.TorriDor.Android.DataStructure.Cell;

/*
 * Matrix of floats, all zero when made.
 */
public final class Cell
{
	private final float[][] data;

	public Cell(int rows, int cols)
	{
		data = new float[rows][cols];
	}

	public int getRowCount()
	{
		return data.length;
	}

	public int getColCount()
	{
		// With no rows there is no row 0 to measure, so new Cell(0, 5) reports 0 columns.
		return data.length == 0 ? 0 : data[0].length;
	}

	public float getElement(int row, int col)
	{
		return data[row][col];
	}

	public void setElement(float value, int row, int col)
	{
		data[row][col] = value;
	}
}
