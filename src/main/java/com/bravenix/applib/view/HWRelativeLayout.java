/*
 * RelativeLayout whose height tracks its width times hwrate, taken from the hwrate XML attribute
 * or 0.55 by default. onMeasure takes the offered width, writes the derived height into the layout
 * params and measures children within it. For example, a width of 400 with rate 0.55 gives height
 * 220. setHwrate requests a new layout so the change takes effect.
 */
package com.bravenix.applib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.bravenix.applib.R;

public class HWRelativeLayout extends RelativeLayout {
	private float hwrate = 0.55f;

	public HWRelativeLayout(Context context) {
		super(context);
	}
	public HWRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HWRelativeLayout);
		// Missing attribute keeps the field's 0.55.
		hwrate = a.getFloat(R.styleable.HWRelativeLayout_hwrate, hwrate);
		a.recycle();
	}
	public HWRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HWRelativeLayout, defStyle, 0);
	    
	    // Here a missing attribute yields 0.5.
	    hwrate = a.getFloat(R.styleable.HWRelativeLayout_hwrate, 0.5f);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		int h = (int)(width*hwrate);  
        int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);  
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        
        // Needs layout params to be present, so the view must already be attached to a parent.
        this.getLayoutParams().height = h; this.getLayoutParams().width = width;
		
		super.onMeasure(widthSpec, heightSpec);
	}

	public float getHwrate() {
		return hwrate;
	}
	public void setHwrate(float hwrate) {
		this.hwrate = hwrate;
		this.requestLayout();
	}
}
