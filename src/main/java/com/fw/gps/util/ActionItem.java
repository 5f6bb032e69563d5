/*
 * Plain holder of two int fields, title and icon, and a click listener.
 */
package com.fw.gps.util;

import android.view.View;

public class ActionItem {
	public int title;
	public int icon;

	public View.OnClickListener onClickListener;
}
