/*
 * Shows a month calendar in a ViewPager. Only three GridViews exist, and they are reused by page
 * position modulo 3. Each page change refills the shown page and both neighbours, so a swipe
 * always lands on a filled grid. A tap on a day cell builds the result date from the month
 * captured when that grid was filled, then closes the screen.
 */
package com.fw.gps.xinmai.chb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fw.gps.xinmai.chb.R;
import com.fw.gps.xinmai.chb.calendar.CalendarViewAdapter;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Month pages in a ViewPager, this month in the middle; tapping a day returns it as extra "Date"
 * (yyyy/MM/dd) with RESULT_OK.
 */
public class CalendarView extends BaseActivity {
	/**
	 * Page index of the current month. Position p shows the month p - 1200 away from now, so the
	 * pager can be swiped that many months back.
	 */
	private static final int MIDDLE = 1200;
	private GridView[] pages = new GridView[3];
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calendar);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView = (TextView) findViewById(R.id.textView_Title);
		for (int i = 0; i < pages.length; i++) {
			pages[i] = new GridView(this);
			pages[i].setNumColumns(7);
		}
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new CalendarViewAdapter<GridView>(pages));
		viewPager.setCurrentItem(MIDDLE);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showMonth(position);
			}
		});
		showMonth(MIDDLE);
	}

	private Calendar monthAt(int position) {
		Calendar month = Calendar.getInstance();
		// Moving to day 1 before adding months keeps the date from being clamped, for example from
		// the 31st, and fillPage relies on DAY_OF_WEEK being the weekday of the 1st.
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.add(Calendar.MONTH, position - MIDDLE);
		return month;
	}

	/**
	 * Fills the page shown at position and its two neighbours, and titles the screen with the
	 * shown month.
	 */
	private void showMonth(int position) {
		for (int p = position - 1; p <= position + 1; p++) {
			// Three neighbouring positions always fall on three different grids. At 1200 the grids
			// used are 2, 0 and 1 for positions 1199, 1200 and 1201.
			fillPage(pages[p % pages.length], monthAt(p));
		}
		Calendar month = monthAt(position);
		titleView.setText(String.format("%04d/%02d", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1));
	}

	private void fillPage(GridView page, final Calendar month) {
		final List<String> cells = new ArrayList<String>();
		// getShortWeekdays is indexed by the Calendar day constants, so SUNDAY through SATURDAY
		// pick the seven header names.
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
			cells.add(weekdays[day]);
		}
		// After the 7 header cells, the 1st goes at 7 + DAY_OF_WEEK - 1. A month starting on a
		// Wednesday (4) gets blanks in cells 7 to 9 and day 1 in cell 10.
		final int firstDayCell = cells.size() + month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		while (cells.size() < firstDayCell) {
			cells.add("");
		}
		for (int day = 1; day <= month.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
			cells.add(String.valueOf(day));
		}
		page.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, cells));
		page.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header and blank cells lie below firstDayCell and are ignored. In the Wednesday
				// example, cell 12 returns day 12 - 10 + 1 = 3.
				if (position < firstDayCell) {
					return;
				}
				Intent data = new Intent();
				data.putExtra("Date", String.format("%04d/%02d/%02d", month.get(Calendar.YEAR),
						month.get(Calendar.MONTH) + 1, position - firstDayCell + 1));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
