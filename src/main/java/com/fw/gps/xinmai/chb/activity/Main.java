/*
 * Main tabbed screen opened after an account login, hosting Home, DeviceList, a monitoring screen
 * and Message as tabs backed by activities. The monitoring tab uses MonitoringG when the stored
 * map type is 1 and Monitoring otherwise, so the map choice made at login decides it. On API 23
 * and up it asks for runtime permissions at once. While in the foreground it listens for the
 * "com.fw.gps.device" broadcast and jumps back to the Home tab.
 */
package com.fw.gps.xinmai.chb.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.util.Application;
import com.fw.gps.util.AppConfig;
import com.fw.gps.xinmai.chb.R;

@TargetApi(23)
public class Main extends TabActivity {

	private TabHost tabHost;

	/**
	 * Request code that identifies this screen's permission request.
	 */
	private int permissionRequestCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		Application.getInstance().addActivity(this);

		tabHost = getTabHost();

		LayoutInflater inflater = LayoutInflater.from(this);
		View homeTab = inflater.inflate(R.layout.main_tab_item_view, null);
		TextView homeTabText = (TextView) homeTab.findViewById(R.id.tab_item_view_textview);
		ImageView homeTabIcon = (ImageView) homeTab.findViewById(R.id.tab_item_view_imageview);

		homeTabText.setText(R.string.Home);

		homeTabIcon.setImageResource(R.drawable.main_tab_home);

		Intent homeIntent = new Intent().setClass(this, Home.class);

		// Tab order fixes the indexes used below: 0 Home, 1 DeviceList, 2 monitoring, 3 Message.
		tabHost.addTab(tabHost.newTabSpec("tab_home").setIndicator(homeTab).setContent(homeIntent));

		View listTab = inflater.inflate(R.layout.main_tab_item_view, null);
		TextView listTabText = (TextView) listTab.findViewById(R.id.tab_item_view_textview);
		ImageView listTabIcon = (ImageView) listTab.findViewById(R.id.tab_item_view_imageview);

		listTabText.setText(R.string.DeviceList);

		listTabIcon.setImageResource(R.drawable.main_tab_list);

		Intent listIntent = new Intent().setClass(this, DeviceList.class);

		tabHost.addTab(tabHost.newTabSpec("tab_list").setIndicator(listTab).setContent(listIntent));

		View monitoringTab = inflater.inflate(R.layout.main_tab_item_view, null);
		TextView monitoringTabText = (TextView) monitoringTab.findViewById(R.id.tab_item_view_textview);
		ImageView monitoringTabIcon = (ImageView) monitoringTab.findViewById(R.id.tab_item_view_imageview);

		monitoringTabText.setText(R.string.Monitoring);

		monitoringTabIcon.setImageResource(R.drawable.main_tab_tracking);

		Intent monitoringIntent = new Intent();

		// Map type 1 (Google, picked at login) selects MonitoringG; type 2 or any other value
		// selects Monitoring.
		if (AppConfig.getInstance(this).getMapType() == 1) {
			monitoringIntent.setClass(this, MonitoringG.class);
		} else {
			monitoringIntent.setClass(this, Monitoring.class);
		}

		tabHost.addTab(tabHost.newTabSpec("tab_monitoring").setIndicator(monitoringTab).setContent(monitoringIntent));

		View messageTab = inflater.inflate(R.layout.main_tab_item_view, null);
		TextView messageTabText = (TextView) messageTab.findViewById(R.id.tab_item_view_textview);
		ImageView messageTabIcon = (ImageView) messageTab.findViewById(R.id.tab_item_view_imageview);

		messageTabText.setText(R.string.Message);

		messageTabIcon.setImageResource(R.drawable.main_tab_message);

		Intent messageIntent = new Intent().setClass(this, Message.class);


		tabHost.addTab(tabHost.newTabSpec("tab_message").setIndicator(messageTab).setContent(messageIntent));

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

			}
		});

		// Started with fromAlert set to true, the screen opens on tab 3, the Message tab, instead
		// of Home.
		if(getIntent().getBooleanExtra("fromAlert",false)){
			tabHost.setCurrentTab(3);
		}

		requestRequiredPermissions();
	}

	private void requestRequiredPermissions(){
		// Runtime permissions exist only from API 23; older releases grant them at install time.
		if(Build.VERSION.SDK_INT < 23){
			return;
		}
		// If any one of the six is missing, all six are requested together; the system prompts
		// only for those not yet granted.
		boolean allGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
		if(allGranted){
			return;
		}
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.VIBRATE
		},permissionRequestCode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit dialog once per press instead of finishing this screen; held-key
		// repeats are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void showExitDialog() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.sure_to_exit);
		dialog.setTitle(R.string.notice);
		dialog.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Kills the whole process, ending every screen and thread at once, unlike the exit
				// path on the login screen.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		dialog.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.create().show();

	}

	/**
	 * Switches to the Home tab when the device broadcast arrives; it is registered only between
	 * onResume and onPause.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.fw.gps.device")) {
				tabHost.setCurrentTab(0);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here balances the register in onResume, so each pause and resume cycle
		// registers exactly once and a paused screen gets no broadcasts.
		unregisterReceiver(deviceReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fw.gps.device");
		registerReceiver(deviceReceiver, filter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Application.getInstance().removeActivity(this);
	}
}
