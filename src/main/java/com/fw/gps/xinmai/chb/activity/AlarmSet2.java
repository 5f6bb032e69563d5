/*
 * Loads and saves nine per-device warning switches through the GetWarn2 and SetWarn2 SOAP calls,
 * using request code 0 for the fetch and 1 for the save. onCreate starts the fetch and attaches
 * one shared listener to every box. onResult applies the fetched state, and the initializing flag
 * keeps those programmatic changes from being sent back. After a successful fetch, each toggle
 * sends the full nine-field string in one save call, and onResult reports the save outcome as a
 * toast.
 */
package com.fw.gps.xinmai.chb.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.fw.gps.util.AppConfig;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSet2 extends BaseActivity implements CompoundButton.OnCheckedChangeListener, SoapCaller.ResultListener {

	CheckBox doorOpenCheck;
	CheckBox illegalStartCheck;
	CheckBox trailerCheck;
	CheckBox vibrationCheck;
	CheckBox jammerCheck; // Jammer Interference Alarm
	CheckBox batteryCheck; // Battery undervoltage alarm
	CheckBox mainPowerCheck; // Main power disconnection alarm
	CheckBox signalInterruptionCheck; // Signal interruption 10 minutes alarm
	CheckBox offlineAlarmCheck; // Offline alarm for 30 minutes
	
	/**
	 * Stays true until a fetch returns state 0, so checkbox changes made while loading, or after a
	 * failed fetch, are not saved.
	 */
	boolean initializing = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

		setContentView(R.layout.alarmset2);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		doorOpenCheck = (CheckBox)findViewById(R.id.checkBox_illegal_door_opening_alarm);
		illegalStartCheck = (CheckBox)findViewById(R.id.checkBox_illegal_start_alarm);
		trailerCheck = (CheckBox)findViewById(R.id.checkBox_trailer_alarm);
		vibrationCheck = (CheckBox)findViewById(R.id.checkBox_alarmVibration);
		jammerCheck = (CheckBox)findViewById(R.id.checkBox_jammer_interference_alarm);
		batteryCheck = (CheckBox)findViewById(R.id.checkBox_battery_undervoltage_alarm);
		mainPowerCheck = (CheckBox)findViewById(R.id.checkBox_main_power_disconnection_alarm);
		signalInterruptionCheck = (CheckBox)findViewById(R.id.checkBox_signal_interruption_10_minutes_alarm);
		offlineAlarmCheck = (CheckBox)findViewById(R.id.checkBox_offline_alarm_for_30_minutes);
		
		fetchWarnSettings();
		
		// The fetched values may be applied after these listeners are in place, which is why
		// onCheckedChanged checks the initializing flag.
		doorOpenCheck.setOnCheckedChangeListener(this);
		illegalStartCheck.setOnCheckedChangeListener(this);
		trailerCheck.setOnCheckedChangeListener(this);
		vibrationCheck.setOnCheckedChangeListener(this);
		jammerCheck.setOnCheckedChangeListener(this);
		batteryCheck.setOnCheckedChangeListener(this);
		mainPowerCheck.setOnCheckedChangeListener(this);
		signalInterruptionCheck.setOnCheckedChangeListener(this);
		offlineAlarmCheck.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!initializing)
			save();
	}
	
	/**
	 * Uses request code 1, which routes the reply to the save branch of onResult.
	 */
	private void save() {
		SoapCaller soapCaller = new SoapCaller(this, 1, (String)getResources().getText(R.string.loading), "SetWarn2");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		// Sends the whole state, not the toggled box alone, as nine dash-separated flags in field
		// order where "1" is on; for example, everything on except the trailer alarm gives
		// "1-1-0-1-1-1-1-1-1".
		params.put("WarnStr", "" + (doorOpenCheck.isChecked()?"1":"0") + "-" + 
								  (illegalStartCheck.isChecked()?"1":"0") + "-" +
								  (trailerCheck.isChecked()?"1":"0") + "-" +
								  (vibrationCheck.isChecked()?"1":"0") + "-" + 
								  (jammerCheck.isChecked()?"1":"0") + "-" + 
								  (batteryCheck.isChecked()?"1":"0") + "-" + 
								  (mainPowerCheck.isChecked()?"1":"0") + "-" + 
								  (signalInterruptionCheck.isChecked()?"1":"0") + "-" + 
								  (offlineAlarmCheck.isChecked()?"1":"0"));
		soapCaller.addListener(this);
		soapCaller.invoke(params);
	}
	
	/**
	 * Uses request code 0, which routes the reply to the loading branch of onResult.
	 */
	private void fetchWarnSettings() {
		SoapCaller soapCaller = new SoapCaller(this, 0, (String)getResources().getText(R.string.loading), "GetWarn2");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		soapCaller.addListener(this);
		soapCaller.invoke(params);
	}

	@Override
	public void onResult(String soapMethodName, int requestCode, String result) {
		if (requestCode == 0) {
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					try {
						String warnSet = json.getString("warnStr");
						// An empty warnStr is treated as every warning on. Otherwise it needs at
						// least nine dash-separated integers, and a field equal to 1 checks its
						// box.
						if (warnSet == null || warnSet.length() == 0)
							warnSet = "1-1-1-1-1-1-1-1-1";

						String[] warnSetArray = warnSet.split("-");

						doorOpenCheck.setChecked(Integer.parseInt(warnSetArray[0])==1);
						illegalStartCheck.setChecked(Integer.parseInt(warnSetArray[1])==1);
						trailerCheck.setChecked(Integer.parseInt(warnSetArray[2])==1);
						vibrationCheck.setChecked(Integer.parseInt(warnSetArray[3])==1);
						jammerCheck.setChecked(Integer.parseInt(warnSetArray[4])==1);
						batteryCheck.setChecked(Integer.parseInt(warnSetArray[5])==1);
						mainPowerCheck.setChecked(Integer.parseInt(warnSetArray[6])==1);
						signalInterruptionCheck.setChecked(Integer.parseInt(warnSetArray[7])==1);
						offlineAlarmCheck.setChecked(Integer.parseInt(warnSetArray[8])==1);
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}

					// Reached even if reading warnStr threw a JSONException, so any state-0 reply
					// enables saving.
					initializing = false;
				}
				else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		else {
			// Any request code other than 0 is taken as the save reply, and state 0 means the
			// server accepted the string.
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					Toast.makeText(this, R.string.saveSucess, 3000).show();
				}
				else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
