/*
 * Loads the logged-in user's profile when the screen is created, sending "GetUserInfo" with the
 * user id and time zone from AppConfig. onResult fills six text views from the reply when its
 * state is 0; any other state shows an error toast, and JSON that fails to parse is only logged.
 */
package com.fw.gps.xinmai.chb.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppConfig;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BaseActivity implements SoapCaller.ResultListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo);
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// Caller type 1 with a loading message. onResult does not check the caller type, because
		// this is the only request the screen sends.
		SoapCaller caller = new SoapCaller(this, 1,
				(String) getResources().getText(R.string.loading), "GetUserInfo");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("UserID", AppConfig.getInstance(this).getUserId());
		map.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		caller.addListener(this);
		caller.invoke(map);
	}

	@Override
	public void onResult(String methodName, int callerType, String content) {
		try {
			JSONObject res = new JSONObject(content);
			// Any missing field throws JSONException, which is caught and logged. Fields set
			// before the failure keep their new text, and the rest keep their layout defaults.
			if (res.getInt("state") == 0) {
				((TextView) findViewById(R.id.textView_customername))
						.setText(res.getString("name"));
				((TextView) findViewById(R.id.textView_username)).setText(res
						.getString("loginName"));
				((TextView) findViewById(R.id.textView_contact)).setText(res
						.getString("contact"));
				((TextView) findViewById(R.id.textView_contactphone)).setText(res
						.getString("phone"));
				((TextView) findViewById(R.id.textView_email)).setText(res
						.getString("email"));
				((TextView) findViewById(R.id.textView_address)).setText(res
						.getString("address"));
			} else {
				Toast.makeText(
						UserInfo.this,
						R.string.getdataerror,
						3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
