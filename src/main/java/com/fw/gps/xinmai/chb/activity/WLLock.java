/*
 * Shows the selected device's lock state and battery level, and sends lock or unlock commands. On
 * creation it sends a GetDeviceStatus request. The reply is parsed in onResult, which sets the
 * battery icon, the lock icon, the state text and the button label. sendLockCommand decides what
 * to send by reading that button label. A successful command reply flips the same views. Both
 * requests use this activity as their listener, and the request type tells the two replies apart.
 */
package com.fw.gps.xinmai.chb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppConfig;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WLLock extends BaseActivity implements View.OnClickListener,SoapCaller.ResultListener{
	private ImageView lockImage,batteryImage;
	private TextView stateText,batteryText;
	private Button lockButton;
	/**
	 * Request type tags passed to SoapCaller and handed back in onResult, so one listener can
	 * route both replies.
	 */
	final int statusRequestType = 0,commandRequestType = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wl_lock);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.btn_lock).setOnClickListener(this);
		findViewById(R.id.ll_record).setOnClickListener(this);

		lockImage = findViewById(R.id.iv_lock);
		batteryImage = findViewById(R.id.iv_bat);
		stateText = findViewById(R.id.tv_state);
		batteryText = findViewById(R.id.tv_bat);
		lockButton = findViewById(R.id.btn_lock);
		
		// The button label that sendLockCommand reads is set from this request's reply.
		requestDeviceStatus();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button_back:
			finish();
			break;
		case R.id.btn_lock:
			sendLockCommand();
			break;
		case R.id.ll_record:
			Intent intent = new Intent(WLLock.this, SettingRecord.class);
			startActivity(intent);
			break;
		}
	}
	
	//获取静止状态，主要是最新的锁状态
	private void requestDeviceStatus() {
		SoapCaller sc = new SoapCaller(this,statusRequestType,false,"GetDeviceStatus");
		HashMap<String,Object> params = new HashMap<>();
		params.put("DeviceID",AppConfig.getInstance(this).getSelectedDevice());
		params.put("TimeZones",AppConfig.getInstance(this).getTimeZone());
		params.put("FilterWarn",AppConfig.getInstance(this).getAlarmSet());
		params.put("Language",getResources().getConfiguration().locale.getLanguage());
		sc.addListener(this);
		sc.invoke(params);
	}
	
	//发送控制指令，锁、解锁
	private void sendLockCommand() {
		String commandType;
		// The button label is the only record of the current state. The label "lock" means the
		// device shows as unlocked, so LOCK1 is sent; any other label sends LOCK0.
		if(lockButton.getText().toString().equals(getString(R.string.lock)))
			commandType = "LOCK1";
		else
			commandType = "LOCK0";
		SoapCaller sc = new SoapCaller(this,commandRequestType,true,"SendCommandByAPP");
		HashMap<String,Object> params = new HashMap<>();
		params.put("SN", "");
		params.put("DeviceID",AppConfig.getInstance(this).getSelectedDevice());
		params.put("CommandType",commandType);
		params.put("Model",0);
		params.put("Paramter","");
		sc.addListener(this);
		sc.invoke(params);
	}

	@Override
	public void onResult(String methodName, int requestType, String result) {
		try {
			if(requestType == statusRequestType){
				JSONObject root = new JSONObject(result);
				int state = root.getInt("state");
				// A nonzero state leaves every view as it was.
				if(state == 0){
					String dataContext = root.getString("dataContext");
					// Field 0 is not used, field 1 is the battery percentage and field 2 is the
					// lock flag; for example "a-85-1" gives 85% and locked.
					String[] dataFields = dataContext.split("-");
					int bat = Integer.valueOf(dataFields[1]);
					// Percentages from 71 up show bat_a, 31 to 70 show bat_b, and 30 or less show
					// bat_c; for example 70 gives bat_b.
					if(bat > 70)
						batteryImage.setImageResource(R.drawable.bat_a);
					else if(bat > 30)
						batteryImage.setImageResource(R.drawable.bat_b);
					else
						batteryImage.setImageResource(R.drawable.bat_c);
					batteryText.setText(Integer.toString(bat) + "%");
					// Only the exact string "1" counts as locked; any other value shows the
					// unlocked views.
					boolean islocked	= dataFields[2].equals("1");
					if(islocked){	//已锁
						lockImage.setImageResource(R.drawable.ic_lock);
						stateText.setText(R.string.has_lock);
						lockButton.setText(R.string.unlock);
					}else{
						lockImage.setImageResource(R.drawable.ic_unlock);
						stateText.setText(R.string.has_unlock);
						lockButton.setText(R.string.lock);
					}
				}
			}else if(requestType == commandRequestType){
				// Replies "-1" to "-5" each show their own message and leave the lock views
				// unchanged.
				if(result.equals("-1")){
					Toast.makeText(WLLock.this, R.string.device_notexist, 3000).show();
				}else if(result.equals("-2")){
					Toast.makeText(WLLock.this, R.string.device_offline, 3000).show();
				}else if(result.equals("-3")){
					Toast.makeText(WLLock.this, R.string.command_send_failed, 3000).show();
				}else if(result.equals("-4")){
					Toast.makeText(WLLock.this, R.string.command_invalid, 3000).show();
				}else if(result.equals("-5")){
					Toast.makeText(WLLock.this, R.string.commandsave, 3000).show();
				}else{
					//指令发送成功
					if(lockButton.getText().toString().equals(getString(R.string.lock))){
						lockImage.setImageResource(R.drawable.ic_lock);
						stateText.setText(R.string.has_lock);
						lockButton.setText(R.string.unlock);
					}else{
						lockImage.setImageResource(R.drawable.ic_unlock);
						stateText.setText(R.string.has_unlock);
						lockButton.setText(R.string.lock);
					}
				}
			}
		} catch (JSONException e) {
			// A parse failure is only logged, and the views keep their previous state.
			e.printStackTrace();
		}
	}

}
