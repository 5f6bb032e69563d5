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

	private int permissionRequestCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		Application.getInstance().addActivity(this);

		tabHost = getTabHost();

		LayoutInflater inflater1 = LayoutInflater.from(this);
		View wdgt1 = inflater1.inflate(R.layout.main_tab_item_view, null);
		TextView txt1 = (TextView) wdgt1.findViewById(R.id.tab_item_view_textview);
		ImageView imgView1 = (ImageView) wdgt1.findViewById(R.id.tab_item_view_imageview);

		txt1.setText(R.string.Home);

		imgView1.setImageResource(R.drawable.main_tab_home);

		Intent intent1 = new Intent().setClass(this, Home.class);

		tabHost.addTab(tabHost.newTabSpec("tab_home").setIndicator(wdgt1).setContent(intent1));

		LayoutInflater inflater2 = LayoutInflater.from(this);
		View wdgt2 = inflater2.inflate(R.layout.main_tab_item_view, null);
		TextView txt2 = (TextView) wdgt2.findViewById(R.id.tab_item_view_textview);
		ImageView imgView2 = (ImageView) wdgt2.findViewById(R.id.tab_item_view_imageview);

		txt2.setText(R.string.DeviceList);

		imgView2.setImageResource(R.drawable.main_tab_list);

		Intent intent2 = new Intent().setClass(this, DeviceList.class);

		tabHost.addTab(tabHost.newTabSpec("tab_list").setIndicator(wdgt2).setContent(intent2));

		LayoutInflater inflater3 = LayoutInflater.from(this);
		View wdgt3 = inflater3.inflate(R.layout.main_tab_item_view, null);
		TextView txt3 = (TextView) wdgt3.findViewById(R.id.tab_item_view_textview);
		ImageView imgView3 = (ImageView) wdgt3.findViewById(R.id.tab_item_view_imageview);

		txt3.setText(R.string.Monitoring);

		imgView3.setImageResource(R.drawable.main_tab_tracking);

		Intent intent3 = new Intent();

		if (AppConfig.getInstance(this).getMapType() == 1) {
			intent3.setClass(this, MonitoringG.class);
		} else {
			intent3.setClass(this, Monitoring.class);
		}

		tabHost.addTab(tabHost.newTabSpec("tab_monitoring").setIndicator(wdgt3).setContent(intent3));

		LayoutInflater inflater4 = LayoutInflater.from(this);
		View wdgt4 = inflater4.inflate(R.layout.main_tab_item_view, null);
		TextView txt4 = (TextView) wdgt4.findViewById(R.id.tab_item_view_textview);
		ImageView imgView4 = (ImageView) wdgt4.findViewById(R.id.tab_item_view_imageview);

		txt4.setText(R.string.Message);

		imgView4.setImageResource(R.drawable.main_tab_message);

		Intent intent4 = new Intent().setClass(this, Message.class);


		tabHost.addTab(tabHost.newTabSpec("tab_message").setIndicator(wdgt4).setContent(intent4));

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

			}
		});

		if(getIntent().getBooleanExtra("fromAlert",false)){
			tabHost.setCurrentTab(3);
		}

		requestRequiredPermissions();
	}

	private void requestRequiredPermissions(){
		if(Build.VERSION.SDK_INT < 23){
			return;
		}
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
