/*
 * Shows four alarm-type switches plus an alert switch with sound and vibration sub-options,
 * loading their state from AppConfig and writing every change back at once. The four alarm types
 * share one string in AppConfig, with one character per box in a fixed order, while the alert
 * settings are three separate booleans. onCreate sets each box before attaching the listener.
 * onCheckedChanged, shared by all seven boxes, then rewrites the whole configuration on any
 * toggle.
 */
package com.fw.gps.xinmai.chb.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fw.gps.util.AppConfig;
import com.fw.gps.xinmai.chb.R;

public class AlarmSet extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	
	CheckBox vibrationCheck; //Vibration alarm
	CheckBox offlineCheck; //Offline alarm
	CheckBox speedingCheck; //Speeding alarm
	CheckBox displacementCheck; //Displacement alarm
	CheckBox alertCheck;
	CheckBox alertSoundCheck;
	CheckBox alertVibrationCheck;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

		setContentView(R.layout.alarmset);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		vibrationCheck = (CheckBox)findViewById(R.id.checkBox_alarmVibration);
		offlineCheck = (CheckBox)findViewById(R.id.checkBox_alarmOffline);
		speedingCheck = (CheckBox)findViewById(R.id.checkBox_alarmSpeeding);
		displacementCheck = (CheckBox)findViewById(R.id.checkBox_alarmDisplacement);
		
		// The stored alarm string must hold at least four characters. Positions 0 to 3 map to
		// vibration, offline, speeding and displacement, and '0' means that alarm is on.
		vibrationCheck.setChecked(AppConfig.getInstance(this).getAlarmSet().charAt(0)=='0');
		offlineCheck.setChecked(AppConfig.getInstance(this).getAlarmSet().charAt(1)=='0');
		speedingCheck.setChecked(AppConfig.getInstance(this).getAlarmSet().charAt(2)=='0');
		displacementCheck.setChecked(AppConfig.getInstance(this).getAlarmSet().charAt(3)=='0');
		// Listeners are attached only after the stored values are applied, so loading the screen
		// does not trigger a write back.
		vibrationCheck.setOnCheckedChangeListener(this);
		offlineCheck.setOnCheckedChangeListener(this);
		speedingCheck.setOnCheckedChangeListener(this);
		displacementCheck.setOnCheckedChangeListener(this);
		
		alertCheck = (CheckBox)findViewById(R.id.checkBox_alarmAlert);
		alertSoundCheck = (CheckBox)findViewById(R.id.checkBox_alertSound);
		alertVibrationCheck = (CheckBox)findViewById(R.id.checkBox_alertVibration);
		
		alertCheck.setChecked(AppConfig.getInstance(this).isAlarmAlert());
		alertSoundCheck.setChecked(AppConfig.getInstance(this).isAlertSound());
		alertVibrationCheck.setChecked(AppConfig.getInstance(this).isAlertVibration());
		
		// A disabled alert forces both sub-options off and greys them out, matching what
		// onCheckedChanged does later.
		if(!alertCheck.isChecked()) {
			alertSoundCheck.setChecked(false);
			alertVibrationCheck.setChecked(false);
			alertSoundCheck.setEnabled(false);
			alertVibrationCheck.setEnabled(false);
		}
		
		alertCheck.setOnCheckedChangeListener(this);
		alertSoundCheck.setOnCheckedChangeListener(this);
		alertVibrationCheck.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(!alertCheck.isChecked()) {
			// Unchecking the sub-boxes here re-enters this method through their listeners; the
			// nested calls stop because the boxes no longer change state.
			alertSoundCheck.setChecked(false);
			alertVibrationCheck.setChecked(false);
			alertSoundCheck.setEnabled(false);
			alertVibrationCheck.setEnabled(false);
		}
		else {
			alertSoundCheck.setEnabled(true);
			alertVibrationCheck.setEnabled(true);
		}
		
		// Rebuilds all four characters rather than only the toggled one; for example, vibration
		// and speeding on with offline and displacement off gives "0101".
		AppConfig.getInstance(this).setAlarmSet(
			(vibrationCheck.isChecked()?"0":"1") +
			(offlineCheck.isChecked()?"0":"1") +
			(speedingCheck.isChecked()?"0":"1") +
			(displacementCheck.isChecked()?"0":"1")
		);
		
		AppConfig.getInstance(this).setAlarmAlert(alertCheck.isChecked());
		AppConfig.getInstance(this).setAlertSound(alertSoundCheck.isChecked());
		AppConfig.getInstance(this).setAlertVibration(alertVibrationCheck.isChecked());
	}
}
