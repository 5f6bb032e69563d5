package com.fw.gps.util;

public class AngleSector {

	private int startAngle;
	private int sweepAngle;
	private int mColor;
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
