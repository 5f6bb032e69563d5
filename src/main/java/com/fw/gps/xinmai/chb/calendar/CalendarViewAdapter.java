/*
 * Pages a fixed array of views in an endless loop: getCount reports Integer.MAX_VALUE and each
 * position maps to views[position % length].
 */
package com.fw.gps.xinmai.chb.calendar;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * 日历界面适配器
 */

public class CalendarViewAdapter<V extends View> extends PagerAdapter {

	private V[] views;

	public CalendarViewAdapter(V[] views) {
		this.views = views;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// 页卡在instantiateItem中循环复用并移除，这里不移除页卡
		container.removeView(container);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Once every view is attached, the view about to be reused is detached first; for example,
		// with 3 views, position 4 detaches and re-adds views[1].
		if ( container.getChildCount() == views.length) {
			container.removeView(views[position % views.length]);// 删除页卡
		}
		
		container.addView(views[position % views.length], 0);// 添加页卡
		return views[position % views.length];
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;// 返回最大数，页卡按下标循环复用
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
