/*
 * Shows one day's trips for the selected device and lets the user move between days. onCreate
 * starts on today and calls loadHistory, which sends a "GetOBDHistory" request with deviceId and
 * currentDate. onResult parses the reply into travelItems and refreshes ReportAdapter, which reads
 * that list and currentDate to build each row. The previous/next buttons and the calendar result
 * all change currentDate before calling loadHistory, and "next" does nothing while currentDate
 * equals today. A row header toggles its detail panel, and its top area requests that trip's track
 * and opens DeviceHistoryView when points come back.
 */
package com.fw.gps.xinmai.chb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppConfig;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelReport extends Activity implements
		android.view.View.OnClickListener, SoapCaller.ResultListener {
	/**
	 * Set to this in onCreate and used as the Context for the adapter and for the history request.
	 */
	private Activity hostActivity;
	ListView listView;
	private Button dateButton;
	ReportAdapter reportAdapter;
	/**
	 * Selected day as a "yyyy/MM/dd" string, shared by the request, the date button, every row's
	 * text and the track request. It must stay in this pattern so shiftDate can parse it and the
	 * string comparisons with getToday match.
	 */
	String currentDate;
	/**
	 * Backing list of ReportAdapter. onResult clears and refills this same list object rather than
	 * replacing it, so the adapter keeps reading the current data.
	 */
	List<TravelItem> travelItems = new ArrayList<TravelItem>();
	/**
	 * Parses the "HH:mm" trip times in timeDifference; only hours and minutes count, so
	 * differences are whole minutes.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private int deviceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.travel_report);
		hostActivity = this;
		// The device id is read once here and then sent by every loadHistory call on this screen.
		deviceId = AppConfig.getInstance(this).getSelectedDevice();
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_last).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		dateButton = (Button) findViewById(R.id.btn_date);
		dateButton.setOnClickListener(this);
		// The screen always opens on today, and the button shows the "today" suffix.
		currentDate = getToday();
		dateButton.setText(currentDate + "("
				+ getResources().getString(R.string.today) + ")");
		listView = (ListView) findViewById(R.id.lv);
		reportAdapter = new ReportAdapter(hostActivity);
		listView.setAdapter(reportAdapter);
		// First load; the list stays empty until onResult runs.
		loadHistory();

	}

	/**
	 * Formats the current date in the default time zone. Callers compare it to currentDate by
	 * string equality, so the pattern must match the one in shiftDate.
	 */
	public static String getToday() {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
		return sf.format(new java.util.Date());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;

		case R.id.btn_date:
			// Request code 0 is the only code onActivityResult handles.
			Intent intent = new Intent(hostActivity, CalendarView.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_last:
			// Goes back one day with no lower bound, then reloads and relabels. The "today" suffix
			// appears only when the new date equals today.
			currentDate = shiftDate(currentDate, -1);
			loadHistory();
			if (!currentDate.equals(getToday())) {
				dateButton.setText(currentDate);
			} else
				dateButton.setText(getToday() + "("
						+ getResources().getString(R.string.today) + ")");
			break;
		case R.id.btn_next:
			// Already on today: return without a request, so stepping forward never goes past
			// today from here.
			if (currentDate.equals(getToday())) {
				return;
			}
			currentDate = shiftDate(currentDate, 1);
			loadHistory();
			if (!currentDate.equals(getToday())) {
				dateButton.setText(currentDate);
			} else
				dateButton.setText(getToday() + "("
						+ getResources().getString(R.string.today) + ")");
			break;
		}
	}

	/**
	 * Parses the date, adds offsetDays through Calendar and formats it back. Month and year
	 * boundaries therefore roll over, e.g. the first day of a month shifted by -1 gives the last
	 * day of the previous month. On a parse failure the input string comes back unchanged, and the
	 * following reload repeats the same day.
	 */
	private String shiftDate(String dateString, int offsetDays) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(format.parse(dateString));
			calendar.add(Calendar.DAY_OF_YEAR, offsetDays);
			return format.format(calendar.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateString;
	}

	/**
	 * Caller type 0 is what onResult checks before parsing. The reply arrives in onResult through
	 * the listener added here, so overlapping requests each refill travelItems when they return.
	 */
	private void loadHistory() {
		SoapCaller caller = new SoapCaller(hostActivity, 0, false,
				"GetOBDHistory");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", deviceId);
		map.put("StartDates", currentDate);
		caller.addListener(this);
		caller.invoke(map);

	}

	@Override
	public void onResult(String methodName, int callerType, String content) {
		try {
			int code = 0;
			JSONObject json = new JSONObject(content);
			if (callerType == 0) {
				if (json.has("Code")) {
					code = json.getInt("Code");
					if (code == 1) {
						JSONArray array = json.getJSONArray("arr");
						// Cleared before refilling, so each reply replaces the previous day's rows
						// instead of adding to them.
						travelItems.clear();
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							TravelItem item = new TravelItem();
							item.id = object.getInt("id");
							item.startTime = object.getString("startTime");
							item.endTime = object.getString("endTime");
							item.startAddress = object
									.getString("startAddress");
							item.endAddress = object.getString("endAddress");
							item.obdData = object.getString("obdData");
							// obdData is dash-separated. getView reads indices 0 to 8, so the
							// string must hold at least nine fields, empty ones kept; index 3 is
							// the distance in tenths of a kilometre.
							String[] values = item.obdData.split("-", -1);
							item.obdValues = values;
							travelItems.add(item);
						}
						reportAdapter.notifyDataSetChanged();
						// Scrolls back to the first trip after a new day loads.
						listView.setSelection(0);
					} else {
						travelItems.clear();
						reportAdapter.notifyDataSetChanged();
						Toast.makeText(TravelReport.this, R.string.no_results,
								Toast.LENGTH_LONG).show();
					}
				} else {
					travelItems.clear();
					reportAdapter.notifyDataSetChanged();
					Toast.makeText(TravelReport.this, R.string.no_results,
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns from the calendar started by the date button. On RESULT_OK the "Date" extra becomes
	 * currentDate, so it must be in the "yyyy/MM/dd" form that shiftDate and getToday use. A
	 * cancelled pick leaves the day unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				currentDate = intent.getStringExtra("Date");
				loadHistory();
				if (!currentDate.equals(getToday())) {
					dateButton.setText(currentDate);
				} else
					dateButton.setText(getToday() + "("
							+ getResources().getString(R.string.today) + ")");
			}
		}
	}

	/**
	 * Reads the outer travelItems directly, so notifyDataSetChanged after onResult changes that
	 * list is all it needs. Item ids are positions.
	 */
	private class ReportAdapter extends BaseAdapter {
		private Context mContext;

		public ReportAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return travelItems.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		public TravelItem getItemAt(int position) {
			return travelItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Inflates a row only when none is recycled and caches its child views in the row's
			// tag. Every field is then rewritten below, because a recycled row still holds the
			// previous trip's text and panel state.
			ItemViewHolder holder = null;
			if (convertView == null) {
				holder = new ItemViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.travel_group_item, parent, false);
				holder.moveIcon = (ImageView) convertView
						.findViewById(R.id.iv_move);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.startView = (TextView) convertView
						.findViewById(R.id.tv_s);
				holder.endView = (TextView) convertView.findViewById(R.id.tv_e);
				holder.accelerationView = (TextView) convertView
						.findViewById(R.id.tv_number_acceleration);
				holder.slowDownView = (TextView) convertView
						.findViewById(R.id.tv_number_slow_down);
				holder.turnView = (TextView) convertView
						.findViewById(R.id.tv_number_turn);
				holder.drivenDistanceView = (TextView) convertView
						.findViewById(R.id.tv_driven_distance);
				holder.fuelView = (TextView) convertView
						.findViewById(R.id.tv_fuel_consumption);
				holder.averageSpeedView = (TextView) convertView
						.findViewById(R.id.tv_average_speed);
				holder.maxSpeedView = (TextView) convertView
						.findViewById(R.id.tv_maximum_speed);
				holder.speedingView = (TextView) convertView
						.findViewById(R.id.tv_number_speeding);
				holder.idleSpeedView = (TextView) convertView
						.findViewById(R.id.tv_number_Idle_speed);
				holder.groupLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_group);
				holder.childLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_child);
				holder.topLayout = (RelativeLayout) convertView
						.findViewById(R.id.rl_top);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			holder.timeView.setText(currentDate + " "
					+ getItemAt(position).startTime);
			// Duration comes from timeDifference in milliseconds, divided by 1000 and formatted by
			// formatDuration. Distance is obdValues[3] divided by 10 with one decimal. For
			// example, start "08:10" and end "09:35" give 5100000 ms, which is 5100 s and renders
			// as 1 hour 25 minutes; a field of "125" shows as "12.5KM".
			holder.contentView.setText(getString(R.string.driving)
					+ ":"
					+ formatDuration((int) (timeDifference(
							getItemAt(position).endTime,
							getItemAt(position).startTime) / 1000))
					+ " "
					+ String.format(
							"%.1f",
							(Double.valueOf(getItemAt(position).obdValues[3]) / 10))
					+ "KM");
			holder.startView.setText(currentDate + " "
					+ getItemAt(position).startTime + "\n"
					+ getItemAt(position).startAddress);
			holder.endView.setText(currentDate + " "
					+ getItemAt(position).endTime + "\n"
					+ getItemAt(position).endAddress);
			holder.accelerationView.setText(getItemAt(position).obdValues[0]);
			holder.slowDownView.setText(getItemAt(position).obdValues[1]);
			holder.turnView.setText(getItemAt(position).obdValues[2]);
			holder.drivenDistanceView.setText(String.format("%.1f",
					(Double.valueOf(getItemAt(position).obdValues[3]) / 10)));
			// Fuel is written only when present, else cleared from a recycled row. Integer.valueOf
			// drops leading zeros, so "007" shows as "7".
			if (!TextUtils.isEmpty(getItemAt(position).obdValues[4])) {
				String fuels = String.valueOf(Integer.valueOf(getItemAt(
						position).obdValues[4]));
				holder.fuelView.setText(fuels);
			} else {
				holder.fuelView.setText("");
			}
			holder.averageSpeedView.setText(getItemAt(position).obdValues[5]);
			holder.maxSpeedView.setText(getItemAt(position).obdValues[6]);
			holder.speedingView.setText(getItemAt(position).obdValues[7]);
			holder.idleSpeedView.setText(getItemAt(position).obdValues[8]);
			// Expansion is kept on the item, not the view, so a recycled row shows the state of
			// the trip now bound to it.
			if (getItemAt(position).isOpen) {
				holder.childLayout.setVisibility(View.VISIBLE);
				holder.moveIcon.setImageResource(R.drawable.more_down);
			} else {
				holder.childLayout.setVisibility(View.GONE);
				holder.moveIcon.setImageResource(R.drawable.more_right);
			}
			// Final copy so the click listener below can reach this row's views.
			final ItemViewHolder holder2 = holder;
			// Re-bound on every getView with the current position. It toggles the panel and icon
			// first, then flips isOpen so the next bind matches what is on screen.
			holder.groupLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getItemAt(position).isOpen) {
						holder2.childLayout.setVisibility(View.GONE);
						holder2.moveIcon.setImageResource(R.drawable.more_right);
					} else {
						holder2.childLayout.setVisibility(View.VISIBLE);
						holder2.moveIcon.setImageResource(R.drawable.more_down);
					}
					getItemAt(position).isOpen = !getItemAt(position).isOpen;
				}
			});
			// Requests the track points for this trip on currentDate. Seconds ":00" and ":59"
			// stretch the minute-precision times to cover both end minutes. The device id is read
			// from AppConfig at tap time, not from deviceId.
			holder.topLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					SoapCaller caller = new SoapCaller(TravelReport.this, 0,
							true, "GetDevicesHistory");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("DeviceID", AppConfig.getInstance(TravelReport.this)
							.getSelectedDevice());
					map.put("StartTime", currentDate + " "
							+ getItemAt(position).startTime + ":00");
					map.put("EndTime", currentDate + " "
							+ getItemAt(position).endTime + ":59");
					map.put("TimeZones", AppConfig
							.getInstance(TravelReport.this).getTimeZone());
					map.put("ShowLBS", "1");
					map.put("SelectCount", 10000);
					caller.addListener(new SoapCaller.ResultListener() {

						@Override
						public void onResult(String methodName, int callerType,
								String content) {
							try {
								JSONObject res = new JSONObject(content);
								// Opens DeviceHistoryView only for state 0 with at least one
								// point. The intent carries no extras, so the reply content is not
								// handed to that screen here.
								if (res.getInt("state") == 0) {
									JSONArray devices = res
											.getJSONArray("devices");
									int count = devices.length();
									if (count == 0) {
										Toast.makeText(TravelReport.this,
												R.string.no_result, 3000)
												.show();
									} else {
										Intent intent = new Intent();
										intent.setClass(TravelReport.this,
												DeviceHistoryView.class);
										startActivity(intent);
									}
								} else {
									Toast.makeText(TravelReport.this,
											R.string.no_result, 3000).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					caller.invoke(map);
				}
			});
			return convertView;
		}
	}

	/**
	 * Child views of one list row, created once per inflated row and stored in its tag.
	 */
	class ItemViewHolder {
		ImageView moveIcon;
		TextView timeView;
		TextView contentView;
		TextView startView;
		TextView endView;

		TextView accelerationView;
		TextView slowDownView;
		TextView turnView;
		TextView drivenDistanceView;
		TextView fuelView;
		TextView averageSpeedView;
		TextView maxSpeedView;
		TextView speedingView;
		TextView idleSpeedView;

		LinearLayout groupLayout;
		LinearLayout childLayout;
		RelativeLayout topLayout;
	}

	/**
	 * Both times are parsed on the same day, so a trip that ends after midnight gives a negative
	 * value. A parse failure gives 0.
	 */
	public long timeDifference(String endTime, String startTime) {
		try {
			java.util.Date endDate = timeFormat.parse(endTime);
			java.util.Date startDate = timeFormat.parse(startTime);
			return endDate.getTime() - startDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Below 60 seconds, including negative input, the result is plain seconds. Otherwise it splits
	 * into days, hours and minutes and drops the leftover seconds. For example, 90061 s gives 1501
	 * minutes and 25 hours, so 1 day, 1 hour (25-24) and 1 minute (1501-1440-60).
	 */
	public String formatDuration(int seconds) {
		if (seconds < 60) {
			return String.valueOf(seconds) + getString(R.string.second);
		}
		int minutes = seconds / 60;
		int hours = minutes / 60;
		int days = hours / 24;
		hours = hours - 24 * days;
		minutes = minutes - 60 * 24 * days - 60 * hours;
		String durationString = "";
		if (days > 0) {
			durationString = days + getString(R.string.day) + hours
					+ getString(R.string.hour) + minutes
					+ getString(R.string.minute);
		} else if (hours > 0) {
			durationString = hours + getString(R.string.hour) + minutes
					+ getString(R.string.minute);
		} else {
			durationString = minutes + getString(R.string.minute);
		}
		return durationString;
	}

	/**
	 * One trip from the GetOBDHistory reply. obdValues is obdData split on dashes, and isOpen is
	 * view state that starts collapsed.
	 */
	public class TravelItem {
		public int id;
		public String startTime;
		public String endTime;
		public String startAddress;
		public String endAddress;
		public String obdData;
		public String[] obdValues;
		boolean isOpen = false;
	}
}
