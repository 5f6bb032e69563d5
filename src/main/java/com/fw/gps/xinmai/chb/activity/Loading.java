/*
 * Shows a full-screen splash without a title bar, then opens Login after one second and finishes
 * itself. onCreate posts loginTask to mHandler with a delay. loginTask sends a message whose
 * handler starts Login, and onDestroy removes loginTask if it is still pending.
 */
package com.fw.gps.xinmai.chb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.fw.gps.xinmai.chb.R;

public class Loading extends BaseActivity {

	/**
	 * Runs on the main thread and ignores msg.what, so any message reaching it opens Login and
	 * closes the splash.
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			Intent intent = new Intent();
			intent.setClass(Loading.this, Login.class);
			
			startActivity(intent);
			finish();
		};
	};
	
	Runnable loginTask = new Runnable() {
		@Override
		public void run() {
			Message msg = Message.obtain();
			msg.what = 0;
			mHandler.sendMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.loading);
		
		// The one-second delay is how long the splash stays visible.
		mHandler.postDelayed(loginTask, 1000);
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash within its second cancels the hand-over to Login.
		mHandler.removeCallbacks(loginTask);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added leaves the menu empty.
		return true;
	}

}
