/*
 * Draws a round gauge whose coloured arc stands for value/max. setColor, setMaxNum and animateTo
 * all end in setValue, which rebuilds the AngleSector and requests a redraw. onDraw then paints a
 * dark grey full track, the sector over it, and the text, all sized from the smaller side of the
 * view.
 */
package com.fw.gps.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round gauge: an arc whose sweep follows value/max in the bar's colour, with the value and its
 * unit written in the middle. Unit A follows the value, unit B sits on a line below it.
 */
public class CircleBar extends View {
	/**
	 * Canvas angles run clockwise from three o'clock, so the track covers 135° to 405° (that is,
	 * 45°) and leaves a 90° gap at the bottom.
	 */
	private static final int START_ANGLE = 135;
	private static final int FULL_SWEEP = 270;

	private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF arcBounds = new RectF();
	private int color = Color.GRAY;
	private String unitA = "";
	private String unitB = "";
	private float maxNum = 100;
	private float value;
	/**
	 * Starts with a zero sweep, so an unset gauge shows only the grey track.
	 */
	private AngleSector sector = new AngleSector(START_ANGLE, 0, color);
	private ValueAnimator animator;

	public CircleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.WHITE);
	}

	public void setColor(int red, int green, int blue) {
		color = Color.rgb(red, green, blue);
		// Runs setValue on the current value again so the sector is rebuilt in the new colour.
		setValue(value);
	}

	public void setUnitA(String unit) {
		unitA = unit;
		invalidate();
	}

	public void setUnitB(String unit) {
		unitB = unit;
		invalidate();
	}

	public void setMaxNum(float max) {
		maxNum = max;
		// Runs setValue on the current value again so the sweep is recomputed against the new
		// maximum.
		setValue(value);
	}

	/**
	 * Moves the shown value from where it is to the new one over the given milliseconds.
	 */
	public void animateTo(float target, int duration) {
		if (animator != null) {
			// Cancelling stops a running animation from writing over the new one.
			animator.cancel();
		}
		// Starting from the current value lets a new target take over mid-animation without a
		// jump.
		animator = ValueAnimator.ofFloat(value, target);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setValue((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	private void setValue(float newValue) {
		value = newValue;
		// Clamps the share to 0..1, and a maximum of zero or less gives 0. With a maximum of 100,
		// a value of 50 sweeps 135°, and 150 sweeps the full 270°.
		float share = maxNum > 0 ? Math.max(0, Math.min(value / maxNum, 1)) : 0;
		sector = new AngleSector(START_ANGLE, Math.round(FULL_SWEEP * share), color);
		invalidate();
	}

	public AngleSector getSector() {
		return sector;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		// Half of the stroke lies outside its path, so insetting the bounds by the stroke keeps
		// the arc inside the view. For a size of 200 the stroke is 20 and the bounds run from 20
		// to 180.
		float stroke = size / 10;
		arcBounds.set(stroke, stroke, size - stroke, size - stroke);
		arcPaint.setStrokeWidth(stroke);
		arcPaint.setColor(Color.DKGRAY);
		canvas.drawArc(arcBounds, START_ANGLE, FULL_SWEEP, false, arcPaint);
		arcPaint.setColor(sector.getColor());
		canvas.drawArc(arcBounds, sector.getStartAngle(), sector.getSweepAngle(), false, arcPaint);
		textPaint.setTextSize(size / 6);
		canvas.drawText(String.format("%.1f", value) + unitA, size / 2, size / 2, textPaint);
		textPaint.setTextSize(size / 9);
		canvas.drawText(unitB, size / 2, size / 2 + size / 6, textPaint);
	}
}
