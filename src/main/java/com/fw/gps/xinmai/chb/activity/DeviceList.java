/*
 * Lists the names of the devices held in Application and rebuilds the list on every resume, so
 * changes made elsewhere show on return. A tap reads the device at the same index, writes its id,
 * name, command and model into AppConfig, then broadcasts com.fw.gps.device.
 */
package com.fw.gps.xinmai.chb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.xinmai.chb.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main's device tab: the loaded devices. A tap selects the device as Login does and tells Main to
 * show Home; the title-bar button opens UserList.
 */
public class DeviceList extends BaseActivity {
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list);
		findViewById(R.id.button_users).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeviceList.this, UserList.class));
			}
		});
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The position matches an index in the device list because onResume builds the
					// names in the same order.
					JSONObject jo = Application.getDeviceList().getJSONObject(position);
					AppConfig.getInstance(DeviceList.this).setSelectedDevice(jo.getInt("id"));
					AppConfig.getInstance(DeviceList.this).setSelectedDeviceName(jo.getString("name"));
					AppConfig.getInstance(DeviceList.this).setCommand(jo.getString("sendCommand"));
					AppConfig.getInstance(DeviceList.this).setSelectedDeviceModel(jo.getInt("model"));
					sendBroadcast(new Intent("com.fw.gps.device"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < Application.getDeviceList().length(); i++) {
			// optString gives an empty name when the name key is missing.
			names.add(Application.getDeviceList().optJSONObject(i).optString("name"));
		}
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, names));
	}
}
