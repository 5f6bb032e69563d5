/*
 * Maps a heading in degrees to one of eight compass sectors 45 degrees wide, each centred on a
 * multiple of 45, and returns either a drawable id for a marker icon or a string id for the
 * heading's label. The icon set is chosen by status: 0, 3 and 4 give the offline_* icons, 1 gives
 * the driving_* icons, and any other value gives the online_* icons.
 */
package com.fw.gps.util;

import com.fw.gps.xinmai.chb.R;

public class DirectionUtil {
	/**
	 * Because direction is an int, a half-degree boundary is never hit exactly: 22 gives the 0
	 * icon and 23 the 45 icon. A value below 0 matches no range and falls to the last branch, so
	 * -10 yields the 315 icon; 340 exceeds 337.5 and wraps to the 0 icon.
	 */
	public static int getDirectionIcon(int direction,int status) {
		int id = 0;
		if (status == 0 || status == 3 || status == 4) {

			if (direction >= 0 && direction <= 22.5 || direction > 337.5) {
				id = R.drawable.offline_0;
			} else if (direction > 22.5 && direction <= 67.5) {
				id = R.drawable.offline_45;
			} else if (direction > 67.5 && direction <= 112.5) {
				id = R.drawable.offline_90;
			} else if (direction > 112.5 && direction <= 157.5) {
				id = R.drawable.offline_135;
			} else if (direction > 157.5 && direction <= 202.5) {
				id = R.drawable.offline_180;
			} else if (direction > 202.5 && direction <= 247.5) {
				id = R.drawable.offline_225;
			} else if (direction > 247.5 && direction <= 292.5) {
				id = R.drawable.offline_270;
			} else {
				id = R.drawable.offline_315;
			}
		} else if (status == 1){
			if (direction >= 0 && direction <= 22.5 || direction > 337.5) {
				id = R.drawable.driving_0;
			} else if (direction > 22.5 && direction <= 67.5) {
				id = R.drawable.driving_45;
			} else if (direction > 67.5 && direction <= 112.5) {
				id = R.drawable.driving_90;
			} else if (direction > 112.5 && direction <= 157.5) {
				id = R.drawable.driving_135;
			} else if (direction > 157.5 && direction <= 202.5) {
				id = R.drawable.driving_180;
			} else if (direction > 202.5 && direction <= 247.5) {
				id = R.drawable.driving_225;
			} else if (direction > 247.5 && direction <= 292.5) {
				id = R.drawable.driving_270;
			} else {
				id = R.drawable.driving_315;
			}
		}
		else {
			if (direction >= 0 && direction <= 22.5 || direction > 337.5) {
				id = R.drawable.online_0;
			} else if (direction > 22.5 && direction <= 67.5) {
				id = R.drawable.online_45;
			} else if (direction > 67.5 && direction <= 112.5) {
				id = R.drawable.online_90;
			} else if (direction > 112.5 && direction <= 157.5) {
				id = R.drawable.online_135;
			} else if (direction > 157.5 && direction <= 202.5) {
				id = R.drawable.online_180;
			} else if (direction > 202.5 && direction <= 247.5) {
				id = R.drawable.online_225;
			} else if (direction > 247.5 && direction <= 292.5) {
				id = R.drawable.online_270;
			} else {
				id = R.drawable.online_315;
			}
		}
		return id;
	}
	/**
	 * Uses the same sector bounds as getDirectionIcon; for example 100 lies in (67.5, 112.5] and
	 * returns course_E, and a negative value falls through to course_WN.
	 */
	public static int getDirectionLabel(int direction) {
		int id = 0;
		if (direction >= 0 && direction <= 22.5 || direction > 337.5) {
			id = R.string.course_N;
		} else if (direction > 22.5 && direction <= 67.5) {
			id = R.string.course_EN;
		} else if (direction > 67.5 && direction <= 112.5) {
			id = R.string.course_E;
		} else if (direction > 112.5 && direction <= 157.5) {
			id = R.string.course_ES;
		} else if (direction > 157.5 && direction <= 202.5) {
			id = R.string.course_S;
		} else if (direction > 202.5 && direction <= 247.5) {
			id = R.string.course_WS;
		} else if (direction > 247.5 && direction <= 292.5) {
			id = R.string.course_W;
		} else{
			id = R.string.course_WN;
		}
		
		return id;
	}

}
