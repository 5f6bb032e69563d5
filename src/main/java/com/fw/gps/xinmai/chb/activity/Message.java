/*
 * requestWindowFeature comes after super.onCreate but before setContentView, which Android
 * requires.
 */
package com.fw.gps.xinmai.chb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.fw.gps.xinmai.chb.R;

/**
 * Main's alarm tab; its button opens the alarm settings.
 */
public class Message extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message);
		findViewById(R.id.button_alarmset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Message.this, AlarmSet.class));
			}
		});
	}
}
