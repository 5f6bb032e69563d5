/*
 * Immutable value holding a start angle, a sweep angle and a color, all ints, set once in the
 * constructor and read back through getters.
 */
package com.fw.gps.util;

public class AngleSector {

	private int startAngle;
	private int sweepAngle;
	private int mColor;

	public AngleSector(int startAngle, int sweepAngle, int color) {
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
		this.mColor = color;
	}
	public int getStartAngle() {
		return startAngle;
	}
	public int getSweepAngle() {
		return sweepAngle;
	}
	public int getColor() {
		return mColor;
	}


}
