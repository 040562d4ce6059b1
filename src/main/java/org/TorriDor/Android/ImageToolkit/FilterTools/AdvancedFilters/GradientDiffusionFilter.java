package org.TorriDor.Android.ImageToolkit.FilterTools.AdvancedFilters;

import org.TorriDor.Android.DataStructure.Cell.Cell;

/*
 * Non-Linear filtering for denoising
 */
public final class GradientDiffusionFilter
{
	/* Filter Settings */
	/** Flow constant ( > 0 ) */
	private float flowConstant, timeStep; 
	private int iteration;
	
	/** 
	 * The Constructor
	 * 
	 * @param flowConstant (float)
	 * @param iteration (int)
	 * @param timeStep (float)
	 * @throws IllegalArgumentException
	 */
	public GradientDiffusionFilter(float flowConstant, int iteration, float timeStep) throws IllegalArgumentException
	{
		// flowConstant is a divisor in conductance, so zero is rejected. iteration >= 1 ensures
		// every output element is written.
		if(flowConstant <= 0 || iteration < 1 || timeStep <= 0) throw new IllegalArgumentException();
		
		this.flowConstant = flowConstant; this.iteration = iteration; this.timeStep = timeStep;
	}
	
	/** 
	 * Conductance :: Anisotropic Function (exponential function) 
	 * 
	 * @param value (float)
	 */
	private float conductance(float value) 
	{
		// Weight falls as the gradient grows. For example, a gradient of 0 gives 1, a gradient
		// equal to flowConstant gives exp(-1) ≈ 0.37, and twice flowConstant gives exp(-4) ≈
		// 0.018, so strong edges diffuse little.
		return (float)Math.exp(-1f*Math.pow((value/this.flowConstant),2.0));
	}
	
	/** 
	 * Filter for Gray Level Image. Output Image is equal in size of input Image. 
	 * 
	 * @param cInput
	 */
	public Cell filter(Cell cInput) 
	{
		Cell cTemp = new Cell(cInput.getRowCount(), cInput.getColCount());		
		float h_gradsq1, h_gradsq2, h_gradsq3, h_gradsq4;		
		float h_gradsq5, h_gradsq6, h_gradsq7, h_gradsq8;		
		float cValue=0, nReValue = 0;
		
		/* Variables for storing neighbourhood samples */
		int n = cInput.getRowCount(), m = cInput.getColCount(), i2, j2, i3, j3;

		/* Calculate square root of 2 */
		float sqrt2 = (float) Math.sqrt(2d);
		
		for(int k = 0; k < iteration; k++)
		{
			if(k > 0) { cInput = cTemp; cTemp = new Cell(n, m); } /* previous result becomes the input */
			for(int i = 0; i<cTemp.getRowCount(); i++) 
			{ 
				for(int j=0; j<cTemp.getColCount(); j++) 
				{ 
					// Reset for every pixel so a border pixel never reuses a difference from the
					// previous pixel.
					h_gradsq1 = h_gradsq2 = h_gradsq3 = h_gradsq4 = 0.0f;
					h_gradsq5 = h_gradsq6 = h_gradsq7 = h_gradsq8 = 0.0f;
					
					cValue = cInput.getElement(i, j);
					
					/* Important Indexes */
					i2 = i-1; i3 = i+1; 
					j2 = j-1; j3 = j+1;
					
					/* Samples for 1st order gradient for 8 directions */ 
					if(i2 >= 0) h_gradsq1 = cInput.getElement(i2, j) - cValue;
					if(i3 < n) h_gradsq2 = cInput.getElement(i3, j) - cValue;
					if(j2 >= 0) h_gradsq3 = cInput.getElement(i, j2) - cValue;
					if(j3 < m) h_gradsq4 = cInput.getElement(i, j3) - cValue;
					if(i2 >= 0 && j2 >= 0) h_gradsq5 = cInput.getElement(i2, j2) - cValue; /* sqrt(2) see bottom */
					if(i2 >= 0 && j3 < m) h_gradsq6 = cInput.getElement(i2, j3) - cValue; /* sqrt(2) see bottom */
					if(i3 < n && j2 >= 0) h_gradsq7 = cInput.getElement(i3, j2) - cValue; /* sqrt(2) see bottom */
					if(i3 < n && j3 < m) h_gradsq8 = cInput.getElement(i3, j3) - cValue; /* sqrt(2) see bottom */
					
					// Diagonal neighbours lie sqrt(2) away, so their weighted differences are
					// divided by sqrt2 to count less than the four direct ones.
					nReValue = ((h_gradsq8 * conductance(h_gradsq8))/sqrt2)
					+ (((h_gradsq7 * conductance(h_gradsq7))/sqrt2) + ((h_gradsq4 * conductance(h_gradsq4)) + ((h_gradsq2 * conductance(h_gradsq2)) + (h_gradsq1 * conductance(h_gradsq1))) + (h_gradsq3 * conductance(h_gradsq3))))
					+ ((h_gradsq5 * conductance(h_gradsq5))/sqrt2) + ((h_gradsq6 * conductance(h_gradsq6))/sqrt2);
					
					/* Final output value as gradient info of all neighbourhood pixels is collected */
					cTemp.setElement((cValue + (timeStep * nReValue)), i, j); 	
				}
			}
		}
		// The result is a new Cell. The caller's input Cell is only read.
		return cTemp;
	}
	
	/* SET METHODS */
	/** Set object's flow constant */
	public void reSetFlowConstant(float fC) throws IllegalArgumentException 
	{
		if(fC <= 0) throw new IllegalArgumentException();
		flowConstant = fC;
	}
	/** Set object's iterations */
	public void reSetIteration(int iter) throws IllegalArgumentException 
	{
		if(iter < 1) throw new IllegalArgumentException();
		iteration = iter;
	}
	/** Set object's time-step */
	public void reSetTimeStep(float tS) throws IllegalArgumentException 
	{
		if(tS <= 0) throw new IllegalArgumentException();
		timeStep = tS;
	}
	
	/* GET METHODS */
	/** Get object's flow constant */
	public float getFlowConstant() { return this.flowConstant; }
	/** Get object's iterations */
	public int getIteration() { return this.iteration; }
	/** Get object's time-step */
	public float getTimeStep() { return this.timeStep; }
}
