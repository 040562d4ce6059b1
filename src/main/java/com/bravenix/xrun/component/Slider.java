package com.bravenix.xrun.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal slider for a float value between MIN and MAX (the manual running speed in km/h).
 * Touching or dragging along it sets the value and tells the listener; a tap also counts as a
 * click of the view.
 */
public class Slider extends View {

	public interface OnValueChangedListener {
		void onValueChanged(float value);
	}

	private static final float MIN = 0f;
	private static final float MAX = 20f;

	private float value = MIN;
	private OnValueChangedListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Slider(Context context) {
		super(context);
	}

	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Sets the value without telling the listener; it is kept within MIN and MAX.
	 */
	public void setValue(float v) {
		value = Math.max(MIN, Math.min(MAX, v));
		invalidate();
	}

	private float radius() {
		return getHeight() / 4f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = radius();
		float left = getPaddingLeft() + r;
		float right = getWidth() - getPaddingRight() - r;
		float cy = getHeight() / 2f;
		float x = left + (right - left) * (value - MIN) / (MAX - MIN);
		mPaint.setStrokeWidth(r / 2);
		mPaint.setColor(Color.GRAY);
		canvas.drawLine(left, cy, right, cy, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawLine(left, cy, x, cy, mPaint);
		canvas.drawCircle(x, cy, r, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
				|| action == MotionEvent.ACTION_UP) {
			float r = radius();
			float left = getPaddingLeft() + r;
			float right = getWidth() - getPaddingRight() - r;
			if (right > left) {
				float old = value;
				setValue(MIN + (MAX - MIN) * (event.getX() - left) / (right - left));
				if (value != old && mListener != null) {
					mListener.onValueChanged(value);
				}
			}
			if (action == MotionEvent.ACTION_UP) {
				performClick();
			}
		}
		return true;
	}
}
