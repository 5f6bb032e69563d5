/*
 * Displays one device's stored details and lets the user edit and resubmit them. onCreate works
 * out which optional row groups to show from the device's model and call flag, then requests the
 * details. onResult fills both the read-only TextViews and the matching EditTexts from that reply.
 * The same header button switches the screen into edit mode and, pressed again, sends the edited
 * values. The isEditing flag is shared by the click handler and onResult: the handler sets it when
 * swapping views in, and onResult clears it only after a save the server accepts.
 */
package com.fw.gps.xinmai.chb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the selected device's details with a view/edit toggle. It starts a GetDeviceDetail request
 * on creation and sends UpdateDeviceCAB2 on save. Both replies arrive in onResult, told apart by
 * actionCode.
 */
public class DeviceInfo extends BaseActivity implements SoapCaller.ResultListener {
    /**
     * Decides what the save/edit button does. It is false until the first press and set back to
     * false only when the update reply carries state 2005, so after a failed save the next press
     * resubmits instead of toggling back.
     */
    private boolean isEditing;
    /**
     * Filled once in onCreate from either the cached device list or AppConfig, and used only to
     * decide whether the SMS rows are shown; it stays 0 when no list entry matches the selected
     * device.
     */
    private int deviceModel;
    /**
     * Same source and timing as deviceModel; only the value 1 makes the call-number rows visible.
     */
    private int yunCallEnabled;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Android requires window features to be requested before setContentView, otherwise
	// requestWindowFeature throws.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.deviceinfo);
	findViewById(R.id.btnUpload).setOnClickListener(new OnClickListener() {
	    
	    public void onClick(View v) {
		Intent intent = new Intent(DeviceInfo.this, PhotoUpload.class);
		startActivity(intent);
	    }
	});
	findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
	    
	    public void onClick(View v) {
		finish();
	    }
	});
	// The handler acts in two stages: the first press only reveals the editors, and later presses
	// send an UpdateDeviceCAB2 request. The editors already hold the server values copied in by
	// onResult, so the user edits from the current data.
	findViewById(R.id.TextView_save).setOnClickListener(new OnClickListener() {
	    
	    public void onClick(View v) {
		// Hides each read-only TextView and shows its EditText twin for the same field. Views
		// inside rows that onCreate left at their layout visibility are toggled too, so hidden
		// rows stay as the layout defines them.
		if (!isEditing) {
		    findViewById(R.id.textView_devicecarno).setVisibility(View.GONE);
		    findViewById(R.id.textView_devicename).setVisibility(View.GONE);
		    findViewById(R.id.textView_devicephone).setVisibility(View.GONE);
		    findViewById(R.id.textView_devicecontact).setVisibility(View.GONE);
		    findViewById(R.id.textView_SMSPhone2).setVisibility(View.GONE);
		    findViewById(R.id.textView_SMSPhone3).setVisibility(View.GONE);
		    findViewById(R.id.textView_devicecontactphone).setVisibility(View.GONE);
		    findViewById(R.id.textView_YunCall1).setVisibility(View.GONE);
		    findViewById(R.id.textView_YunCall2).setVisibility(View.GONE);
		    findViewById(R.id.textView_YunCall3).setVisibility(View.GONE);
		    findViewById(R.id.editText_devicecarno).setVisibility(View.VISIBLE);
		    findViewById(R.id.editText_devicename).setVisibility(View.VISIBLE);
		    findViewById(R.id.editText_devicephone).setVisibility(View.VISIBLE);
		    findViewById(R.id.editText_devicecontact).setVisibility(View.VISIBLE);
		    findViewById(R.id.editText_SMSPhone2).setVisibility(View.VISIBLE);
		    findViewById(R.id.editText_SMSPhone3).setVisibility(View.VISIBLE);
		    findViewById(R.id.editText_YunCall1).setVisibility(View.VISIBLE);
            findViewById(R.id.editText_YunCall2).setVisibility(View.VISIBLE);
            findViewById(R.id.editText_YunCall3).setVisibility(View.VISIBLE);
		    findViewById(R.id.editText_devicecontactphone).setVisibility(View.VISIBLE);
		    isEditing = true;
		    ((TextView)findViewById(R.id.TextView_save)).setText(R.string.save);
		} else {
		    // Action code 1 is what onResult uses to tell this reply apart from the detail reply,
		    // which uses 0.
		    SoapCaller caller = new SoapCaller(DeviceInfo.this, 1, (String) getResources().getText(R.string.loading), "UpdateDeviceCAB2");
		    HashMap<String, Object> params = new HashMap<String, Object>();
		    params.put("DeviceID", AppConfig.getInstance(DeviceInfo.this).getSelectedDevice());
		    params.put("DeviceName", ((EditText)findViewById(R.id.editText_devicename)).getText().toString().trim());
		    params.put("CarNum", ((EditText)findViewById(R.id.editText_devicecarno)).getText().toString().trim());
		    // The server's parameter names are used exactly as written here, including this one;
		    // renaming a key changes which server field receives the value.
		    params.put("PhoneNumbe", ((EditText)findViewById(R.id.editText_devicephone)).getText().toString().trim());
		    params.put("CarUserName", ((EditText)findViewById(R.id.editText_devicecontact)).getText().toString().trim());
		    params.put("CellPhone", ((EditText)findViewById(R.id.editText_devicecontactphone)).getText().toString().trim());
		    params.put("SMSPhone2", ((EditText)findViewById(R.id.editText_SMSPhone2)).getText().toString().trim());
		    params.put("SMSPhone3", ((EditText)findViewById(R.id.editText_SMSPhone3)).getText().toString().trim());
                    params.put("PhoneCall1", ((EditText)findViewById(R.id.editText_YunCall1)).getText().toString().trim());
                    params.put("PhoneCall2", ((EditText)findViewById(R.id.editText_YunCall2)).getText().toString().trim());
                    params.put("PhoneCall3", ((EditText)findViewById(R.id.editText_YunCall3)).getText().toString().trim());
		    // The listener is registered before invoke, so the reply cannot arrive before this
		    // screen is listening.
		    caller.addListener(DeviceInfo.this);
		    caller.invoke(params);
		}
	    }
	});
	// Editors start hidden so the screen opens in view mode, matching isEditing being false.
	findViewById(R.id.editText_devicecarno).setVisibility(View.GONE);
	findViewById(R.id.editText_devicename).setVisibility(View.GONE);
	findViewById(R.id.editText_devicephone).setVisibility(View.GONE);
	findViewById(R.id.editText_devicecontact).setVisibility(View.GONE);
	findViewById(R.id.editText_devicecontactphone).setVisibility(View.GONE);
	findViewById(R.id.editText_SMSPhone2).setVisibility(View.GONE);
	findViewById(R.id.editText_SMSPhone3).setVisibility(View.GONE);
	findViewById(R.id.editText_YunCall1).setVisibility(View.GONE);
	findViewById(R.id.editText_YunCall2).setVisibility(View.GONE);
	findViewById(R.id.editText_YunCall3).setVisibility(View.GONE);
	// Login type 0 looks the device up in the shared device list; any other login type reads the
	// model and call flag cached in AppConfig.
	if (AppConfig.getInstance(this).getLoginType() == 0) {
	    // Scans linearly and stops at the first entry whose id equals the selected device. An
	    // entry that is missing one of the keys throws, is logged, and the scan moves on to the
	    // next entry.
	    for(int i=0; i<Application.getDeviceList().length(); i++) {
		try {
		    JSONObject device = Application.getDeviceList().getJSONObject(i);
		    if (AppConfig.getInstance(this).getSelectedDevice() == device.getInt("id")) {
			deviceModel = device.getInt("model");
			yunCallEnabled = device.getInt("cabCall");
			break;
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	    }
	} else {
	    deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
	    yunCallEnabled = AppConfig.getInstance(this).getSelectedDeviceYunCall();
	}
    	// These three model values unlock the SMS phone and SMS count rows; any other model,
    	// including 0 when no match was found, leaves them at their layout visibility.
    	if (deviceModel == 97  || deviceModel == 98 || deviceModel==78) {
    		findViewById(R.id.ll_SMSPhone1).setVisibility(View.VISIBLE);
    		findViewById(R.id.ll_SMSPhone2).setVisibility(View.VISIBLE);
    		findViewById(R.id.ll_SMSPhone3).setVisibility(View.VISIBLE);
    		findViewById(R.id.ll_SMS_count).setVisibility(View.VISIBLE);
    	} 
    	if (yunCallEnabled == 1) {
    	    findViewById(R.id.ll_YunCall1).setVisibility(View.VISIBLE);
    	    findViewById(R.id.ll_YunCall2).setVisibility(View.VISIBLE);
    	    findViewById(R.id.ll_YunCall3).setVisibility(View.VISIBLE);
    	    findViewById(R.id.ll_YunCall_count).setVisibility(View.VISIBLE);
    	}
	// Sent after the visibility set-up, so the rows are already arranged when onResult fills them
	// in.
	SoapCaller caller = new SoapCaller(this, 0, (String) getResources().getText(R.string.loading), "GetDeviceDetail");
	HashMap<String, Object> params = new HashMap<String, Object>();
	params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
	params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
	caller.addListener(this);
	caller.invoke(params);
	
    }

    /**
     * Receives replies for both requests made by this screen and branches on actionCode. Every
     * reply is expected to be a JSON object with an integer "state".
     */
    @Override
    public void onResult(String methodName, int actionCode, String result) {
	try {
	    // If the reply is not JSON or lacks "state", the catch below only logs the error and the
	    // screen stays as it was.
	    JSONObject obj = new JSONObject(result);
	    int state = obj.getInt("state");
	    if (actionCode == 0) {
		// State 0 means the detail data came back. Each value is written to both the TextView and
		// its editor. A missing key throws partway through, which leaves the fields before it
		// filled and the ones after it unchanged.
		if (state == 0) {
			((TextView)findViewById(R.id.textView_devicename)).setText(obj.getString("name"));
			((TextView)findViewById(R.id.textView_devicesn)).setText(obj.getString("sn"));
			((TextView)findViewById(R.id.textView_deviceexpreid)).setText(obj.getString("hireExpireTime"));
			((TextView)findViewById(R.id.textView_devicecarno)).setText(obj.getString("carNum"));
			((TextView)findViewById(R.id.textView_devicemodel)).setText(obj.getString("type"));
			((TextView)findViewById(R.id.textView_devicephone)).setText(obj.getString("phone"));
			((TextView)findViewById(R.id.textView_devicecontact)).setText(obj.getString("userName"));
			((TextView)findViewById(R.id.textView_devicecontactphone)).setText(obj.getString("cellPhone"));
			((TextView)findViewById(R.id.textView_SMSPhone2)).setText(obj.getString("SMSPhone2"));
			((TextView)findViewById(R.id.textView_SMSPhone3)).setText(obj.getString("SMSPhone3"));
			((TextView)findViewById(R.id.textView_SMS_count)).setText(obj.getString("SMSCount"));
			((TextView)findViewById(R.id.textView_YunCall1)).setText(obj.getString("PhoneCall1"));
			((TextView)findViewById(R.id.textView_YunCall2)).setText(obj.getString("PhoneCall2"));
			((TextView)findViewById(R.id.textView_YunCall3)).setText(obj.getString("PhoneCall3"));
			((TextView)findViewById(R.id.textView_YunCall_count)).setText(obj.getString("PhoneCount"));
			((EditText)findViewById(R.id.editText_devicename)).setText(obj.getString("name"));
			((EditText)findViewById(R.id.editText_devicecarno)).setText(obj.getString("carNum"));
			((EditText)findViewById(R.id.editText_devicephone)).setText(obj.getString("phone"));
			((EditText)findViewById(R.id.editText_devicecontact)).setText(obj.getString("userName"));
			((EditText)findViewById(R.id.editText_devicecontactphone)).setText(obj.getString("cellPhone"));
			((EditText)findViewById(R.id.editText_SMSPhone2)).setText(obj.getString("SMSPhone2"));
			((EditText)findViewById(R.id.editText_SMSPhone3)).setText(obj.getString("SMSPhone3"));
			((EditText)findViewById(R.id.editText_YunCall1)).setText(obj.getString("PhoneCall1"));
			((EditText)findViewById(R.id.editText_YunCall2)).setText(obj.getString("PhoneCall2"));
			((EditText)findViewById(R.id.editText_YunCall3)).setText(obj.getString("PhoneCall3"));
		} else {
		    // Any nonzero state on the detail request shows a single error toast and leaves the
		    // fields empty.
		    Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
		}
	    } else {
		// For the update request, state 2003 shows the car-number-exists message and keeps the
		// editors open so the user can change the value.
		if (state == 2003) {
		    Toast.makeText(this, R.string.carno_exists, Toast.LENGTH_LONG).show();
		} else if (state == 2005) {
		    ((TextView)findViewById(R.id.textView_devicecarno)).setText(((EditText)findViewById(R.id.editText_devicecarno)).getText().toString().trim());
		    ((TextView)findViewById(R.id.textView_devicename)).setText(((EditText)findViewById(R.id.editText_devicename)).getText().toString().trim());
		    ((TextView)findViewById(R.id.textView_devicephone)).setText(((EditText)findViewById(R.id.editText_devicephone)).getText().toString().trim());
		    ((TextView)findViewById(R.id.textView_devicecontact)).setText(((EditText)findViewById(R.id.editText_devicecontact)).getText().toString().trim());
		    ((TextView)findViewById(R.id.textView_devicecontactphone)).setText(((EditText)findViewById(R.id.editText_devicecontactphone)).getText().toString().trim());
		    ((TextView)findViewById(R.id.textView_SMSPhone2)).setText(((EditText)findViewById(R.id.editText_SMSPhone2)).getText().toString().trim());
		    ((TextView)findViewById(R.id.textView_SMSPhone3)).setText(((EditText)findViewById(R.id.editText_SMSPhone3)).getText().toString().trim());
		    ((TextView)findViewById(R.id.textView_YunCall1)).setText(((EditText)findViewById(R.id.editText_YunCall1)).getText().toString().trim());
	        ((TextView)findViewById(R.id.textView_YunCall2)).setText(((EditText)findViewById(R.id.editText_YunCall2)).getText().toString().trim());
	        ((TextView)findViewById(R.id.textView_YunCall3)).setText(((EditText)findViewById(R.id.editText_YunCall3)).getText().toString().trim());

		    // State 2005 is treated as a successful save. The trimmed editor text is copied into
		    // the TextViews rather than re-fetched, so the screen shows exactly what was sent.
		    findViewById(R.id.textView_devicecarno).setVisibility(View.VISIBLE);
		    findViewById(R.id.textView_devicename).setVisibility(View.VISIBLE);
		    findViewById(R.id.textView_devicephone).setVisibility(View.VISIBLE);
		    findViewById(R.id.textView_devicecontact).setVisibility(View.VISIBLE);
		    findViewById(R.id.textView_devicecontactphone).setVisibility(View.VISIBLE);
		    findViewById(R.id.textView_SMSPhone2).setVisibility(View.VISIBLE);
			findViewById(R.id.textView_SMSPhone3).setVisibility(View.VISIBLE);
			findViewById(R.id.textView_YunCall1).setVisibility(View.VISIBLE);
		    findViewById(R.id.textView_YunCall2).setVisibility(View.VISIBLE);
		    findViewById(R.id.textView_YunCall3).setVisibility(View.VISIBLE);

		    // This undoes the edit-mode swap for the same ten fields, returning the screen to view
		    // mode.
		    findViewById(R.id.editText_devicecarno).setVisibility(View.GONE);
		    findViewById(R.id.editText_devicename).setVisibility(View.GONE);
		    findViewById(R.id.editText_devicephone).setVisibility(View.GONE);
		    findViewById(R.id.editText_devicecontact).setVisibility(View.GONE);
		    findViewById(R.id.editText_devicecontactphone).setVisibility(View.GONE);
		    findViewById(R.id.editText_SMSPhone2).setVisibility(View.GONE);
			findViewById(R.id.editText_SMSPhone3).setVisibility(View.GONE);
			findViewById(R.id.editText_YunCall1).setVisibility(View.GONE);
		    findViewById(R.id.editText_YunCall2).setVisibility(View.GONE);
		    findViewById(R.id.editText_YunCall3).setVisibility(View.GONE);
		    Toast.makeText(this, R.string.saveSucess, Toast.LENGTH_LONG).show();
			((TextView)findViewById(R.id.TextView_save)).setText(R.string.edit);
		    // Reset last, so the next button press starts a new edit rather than another save.
		    isEditing = false;
		} else {
		    // Any other state leaves edit mode and isEditing as they are, so the user can retry
		    // without pressing edit again.
		    Toast.makeText(this, R.string.savefailed, Toast.LENGTH_LONG).show();
		}
	    }
	} catch (JSONException e) {
		// Parsing errors are only logged, so no toast is shown for a reply this code cannot read.
		e.printStackTrace();
	}
    }
}
