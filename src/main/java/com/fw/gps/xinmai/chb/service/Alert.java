/*
 * A background thread only ticks: every 10 seconds it posts an empty message to statusHandler.
 * statusHandler runs on the thread that created the service, checks the settings and starts a
 * GetDeviceStatus call with this service as listener. onResult parses the reply and remembers the
 * last warning in lastWarning, so a repeated reply does not notify twice. onDestroy interrupts the
 * thread to end the loop.
 */
package com.fw.gps.xinmai.chb.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.gps.util.AppConfig;
import com.fw.gps.util.NotificationHelper;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.activity.Main;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by Home. While alarm alerts are on and a device is selected, it asks for the device
 * status every 10 seconds and shows a notification for each new warning; tapping it opens Main on
 * the message tab.
 */
public class Alert extends Service implements SoapCaller.ResultListener {

	private Thread pollThread = null;
	/**
	 * Holds the warning time and text last notified. It starts empty, so the first non-empty
	 * warning is always shown.
	 */
	private String lastWarning = "";
	private int notificationId = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// The first request goes out at once, without waiting the first 10
						// seconds.
						statusHandler.sendEmptyMessage(0);
						Thread.sleep(10000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		pollThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (pollThread != null) {
			// If the interrupt arrives outside sleep, the next sleep throws at once because the
			// flag is set, so the loop ends either way.
			pollThread.interrupt();
		}
	}

	private Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// The check runs on each tick, so turning alerts off or clearing the device stops
				// the requests without stopping the service.
				if (!AppConfig.getInstance(Alert.this).isAlarmAlert()
						|| AppConfig.getInstance(Alert.this).getSelectedDevice() <= 0) {
					return;
				}
				SoapCaller caller = new SoapCaller(Alert.this, 0, null, "GetDeviceStatus");
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("DeviceID", AppConfig.getInstance(Alert.this).getSelectedDevice());
				param.put("TimeZones", AppConfig.getInstance(Alert.this).getTimeZone());
				param.put("FilterWarn", AppConfig.getInstance(Alert.this).getAlarmSet());
				param.put("Language", getResources().getConfiguration().locale.getLanguage());
				caller.addListener(Alert.this);
				caller.invoke(param);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onResult(String methodName, int actionCode, String result) {
		try {
			JSONObject obj = new JSONObject(result);
			// Alerts are checked again because the setting may have changed while the request was
			// pending.
			if (obj.getInt("state") != 0 || !AppConfig.getInstance(this).isAlarmAlert()) {
				return;
			}
			String warnTxt = obj.getString("warnTxt");
			String warning = obj.getString("warnTime") + " " + warnTxt;
			// An empty warnTxt means there is no warning. The same time and text as last time
			// means it was already notified.
			if (warnTxt.length() == 0 || warning.equals(lastWarning)) {
				return;
			}
			lastWarning = warning;
			Intent intent = new Intent(this, Main.class);
			intent.putExtra("fromAlert", true);
			// NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses a
			// Main already on the stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			NotificationHelper.showNotification(this,
					AppConfig.getInstance(this).getSelectedDeviceName(), warning, intent,
					++notificationId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
