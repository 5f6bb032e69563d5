/*
 * Login screen with two tabs, one for logging in by account name and one by plate or device ID,
 * that sends a SOAP "Login" call and routes the user onward. onCreate fills the fields from
 * AppConfig and picks the map type and tab. onClick checks the input, then either calls Login at
 * once when the server matches the stored one, or first runs fetchServerAndLogin on a worker
 * thread to learn the server's service path. onResult handles the Login reply (request type 0) and
 * the follow-up GetDeviceList reply (type 1), storing details in AppConfig. An account login opens
 * Main; a device login opens Home.
 */
package com.fw.gps.xinmai.chb.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.NotificationHelper;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends TabActivity implements View.OnClickListener, SoapCaller.ResultListener {

	private TabHost tabHost;
	private EditText serverInput;
	private EditText usernameInput;
	private EditText passwordInput;
	private CheckBox rememberCheck;
	private Button loginButton;
	private Spinner mapTypeSpinner;

	/**
	 * Icon beside the name field; swapped between the account and ID images whenever the tab
	 * changes.
	 */
	ImageView userIcon;

	/**
	 * Created by showProgressHandler and closed by dismissProgressHandler; stays null until the
	 * first server lookup starts.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		// Paired with removeActivity in onDestroy.
		Application.getInstance().addActivity(this);

		tabHost = getTabHost();

		LayoutInflater inflater = LayoutInflater.from(this);
		View userTab = inflater.inflate(R.layout.tab_item_view, null);

		TextView userTabText = (TextView) userTab.findViewById(R.id.tab_item_view_textview);
		ImageView userTabIcon = (ImageView) userTab.findViewById(R.id.tab_item_view_imageview);
		userTabIcon.setImageResource(R.drawable.login_tab_account);
		userTabText.setText(R.string.loginbyUserName);

		View plateTab = inflater.inflate(R.layout.tab_item_view, null);
		TextView plateTabText = (TextView) plateTab.findViewById(R.id.tab_item_view_textview);
		ImageView plateTabIcon = (ImageView) plateTab.findViewById(R.id.tab_item_view_imageview);
		plateTabIcon.setImageResource(R.drawable.login_tab_car);
		plateTabText.setText(R.string.loginbyPlate);

		// Tab order matters: index 0 is the plate/ID tab and index 1 the account tab, and onClick,
		// onResult and the saved login type all test these indexes.
		tabHost.addTab(tabHost.newTabSpec("tab_plate").setIndicator(plateTab).setContent(R.id.login_layout_plate));

		tabHost.addTab(tabHost.newTabSpec("tab_username").setIndicator(userTab).setContent(R.id.login_layout_user));

		// The setCurrentTab call further down fires this listener, and by then usernameInput and
		// userIcon are already bound.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				// Swaps hint and icon for the chosen tab and clears both fields, so credentials
				// typed for one kind of login are not carried over to the other.
				if (tabId == "tab_username") {
					usernameInput.setHint(R.string.username);
					userIcon.setImageResource(R.drawable.ic_datanormal);
				} else {
					usernameInput.setHint(R.string.ID);
					userIcon.setImageResource(R.drawable.ic_datanormals);
				}

				usernameInput.setText("");
				passwordInput.setText("");

			}
		});

		userIcon = (ImageView) findViewById(R.id.iv_user);
		serverInput = (EditText) findViewById(R.id.editText_Server);
		usernameInput = (EditText) findViewById(R.id.editText_UserName);
		passwordInput = (EditText) findViewById(R.id.editText_Password);

		mapTypeSpinner = (Spinner) findViewById(R.id.spinner_mapType);

		// Spinner index is map type minus one: index 0 (Google) is type 1 and index 1 (Baidu) is
		// type 2.
		String[] mapNames = { getResources().getString(R.string.googleMap), getResources().getString(R.string.baiduMap) };
		ArrayAdapter<String> mapAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mapNames);

		mapTypeSpinner.setAdapter(mapAdapter);

		// A stored type restores its spinner entry, e.g. type 2 selects index 1; with no stored
		// type (0), a Chinese locale defaults to type 2 and any other locale to type 1.
		if (AppConfig.getInstance(this).getMapType() > 0 && mapTypeSpinner.getCount() > 1) {
			mapTypeSpinner.setSelection(AppConfig.getInstance(this).getMapType() - 1);
		} else {
			if (getResources().getConfiguration().locale.getLanguage().indexOf("zh") > -1) {
				AppConfig.getInstance(this).setMapType(2);
				mapTypeSpinner.setSelection(1);
			} else {
				AppConfig.getInstance(this).setMapType(1);
				mapTypeSpinner.setSelection(0);
			}
		}

		mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int index, long id) {

				// Stores index + 1, so picking the first entry saves map type 1.
				AppConfig.getInstance(Login.this).setMapType(index + 1);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		rememberCheck = (CheckBox) findViewById(R.id.checkBox_Remember);
		rememberCheck.setChecked(AppConfig.getInstance(this).isLoginRemember());
		loginButton = (Button) findViewById(R.id.button_login);
		loginButton.setOnClickListener(this);

		// Falls back to the built-in default host when no server is saved or the saved value is
		// empty.
		if (AppConfig.getInstance(this).getServer() != null && AppConfig.getInstance(this).getServer().length() > 0) {

			serverInput.setText(AppConfig.getInstance(this).getServer());

		} else {
			serverInput.setText("www.tracker.example");
		}

		// Login type 0 (account) opens tab 1; any other value opens the plate/ID tab 0.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			usernameInput.setHint(R.string.username);
			userIcon.setImageResource(R.drawable.ic_datanormal);
			tabHost.setCurrentTab(1);
		} else {
			usernameInput.setHint(R.string.ID);
			userIcon.setImageResource(R.drawable.ic_datanormals);
			tabHost.setCurrentTab(0);
		}

		// Runs after the tab is chosen, because switching tabs clears both fields and would wipe
		// the remembered values.
		if (AppConfig.getInstance(this).isLoginRemember()) {

			usernameInput.setText(AppConfig.getInstance(this).getUserName());
			passwordInput.setText(AppConfig.getInstance(this).getUserPass());

		}
		NotificationHelper.createNotificationChannels(this);
	}

	@Override
	public void onClick(View v) {
		// Map type 1 needs the Google Maps app; without it login stops here, before anything is
		// saved.
		if (AppConfig.getInstance(this).getMapType() == 1) {
			if(!isGoogleMapsInstalled()){
				Toast.makeText(this, R.string.not_support_google_map, 3000).show();
				return;
			}
		}
		// Saved before validation, so the checkbox state persists even if the input is rejected
		// below.
		AppConfig.getInstance(this).setLoginRemember(rememberCheck.isChecked());
		String server = serverInput.getText().toString().trim().replaceFirst("^https?://", "").replace("/", "");
		String userName = usernameInput.getText().toString().trim();
		String pass = passwordInput.getText().toString().trim();

		if (server == null || server.length() == 0) {
			Toast.makeText(this, R.string.server_cannot_be_null, 3000).show();
			return;
		}

		if (userName == null || userName.length() == 0) {
			if (tabHost.getCurrentTabTag() == "tab_username") {
				Toast.makeText(this, R.string.username_cannot_be_null, 3000).show();
			} else {
				Toast.makeText(this, R.string.plate_cannot_be_null, 3000).show();
			}
			return;
		}
		if (pass == null || pass.length() == 0) {
			Toast.makeText(this, R.string.password_cannot_be_null, 3000).show();
			return;
		}
		SoapCaller caller;

		// A known server already has its service path stored, so Login is called directly; a new
		// server goes through fetchServerAndLogin on a worker thread, since that does network I/O.
		if (server.equals(AppConfig.getInstance(this).getServer())) {

			Calendar calendar = Calendar.getInstance();

			// Local offset from GMT, sent to the server as "h:mm"
			int timeZoneOffsetInMins = (calendar.get(Calendar.DST_OFFSET) + calendar.get(Calendar.ZONE_OFFSET)) / (60000);

			// Integer division truncates toward zero: an offset of -210 minutes gives hour -3 and
			// mins abs(-210 + 180) = 30, sent as "-3:30"; +330 gives "5:30".
			int hour = timeZoneOffsetInMins / 60;
			int mins = Math.abs(timeZoneOffsetInMins - hour * 60);
			// Request type 0 tags this call, so onResult treats the reply as a Login response.
			caller = new SoapCaller(this, 0, (String) getResources().getText(R.string.loging), "Login");

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("Name", userName);
			map.put("Pass", pass);

			// LoginType sent is the inverse of the tab index: plate/ID tab 0 sends 1, account tab
			// 1 sends 0.
			if (tabHost.getCurrentTab() == 0) {
				map.put("LoginType", 1);
			} else {
				map.put("LoginType", 0);
			}

			map.put("GMT", hour + ":" + String.format("%02d", mins));
			map.put("LoginAPP", AppConfig.channelPrefix);

			caller.addListener(this);
			caller.invoke(map);
		} else {
			new Thread(connectRunnable).start();
		}

	}

	private Runnable connectRunnable = new Runnable() {

		@Override
		public void run() {
			// Gives this worker thread a message queue, so anything created during the login call
			// that needs a Looper, such as a Handler or Toast, can work here; loop() then keeps
			// the thread serving that queue until the looper is quit.
			Looper.prepare();
			fetchServerAndLogin();
			Looper.loop();
		}
	};

	// Asks the entered server for its service path, stores both, then logs in
	public void fetchServerAndLogin() {
		// Shows the loading dialog through a Handler, since this worker thread must not touch
		// views itself.
		showProgressHandler.sendEmptyMessage(0);
		String server = "";
		try {
			// Reads and normalises the field the same way onClick does, because the worker
			// receives no arguments.
			server = serverInput.getText().toString().trim().replaceFirst("^https?://", "").replace("/", "");
			String url = "http://" + server + "/getapp.aspx";

			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

			connection.connect();

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			// Only the first line of the reply is used as the service path; an empty reply becomes
			// an IOException, so it takes the network-error path below.
			String serverPath = reader.readLine();
			if (serverPath == null) {
				throw new IOException("getapp.aspx gave no service path");
			}

			Log.i("ServerPath", serverPath);
			reader.close();

			connection.disconnect();

			Calendar calendar = Calendar.getInstance();

			int timeZoneOffsetInMins = (calendar.get(Calendar.DST_OFFSET) + calendar.get(Calendar.ZONE_OFFSET)) / (60000);

			int hour = timeZoneOffsetInMins / 60;
			int mins = Math.abs(timeZoneOffsetInMins - hour * 60);

			// Stored only after a successful lookup, so the next onClick with this server skips
			// the lookup.
			AppConfig.getInstance(this).setServer(server);
			AppConfig.getInstance(this).setServerPath(serverPath);

			// The lookup dialog closes here; the Login call below matches the one onClick makes
			// for a known server.
			dismissProgressHandler.sendEmptyMessage(0);
			String userName = usernameInput.getText().toString().trim();
			String pass = passwordInput.getText().toString().trim();
			SoapCaller caller = new SoapCaller(this, 0, (String) getResources().getText(R.string.loging), "Login");

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("Name", userName);
			map.put("Pass", pass);

			if (tabHost.getCurrentTab() == 0) {
				map.put("LoginType", 1);
			} else {
				map.put("LoginType", 0);
			}

			map.put("GMT", hour + ":" + String.format("%02d", mins));
			map.put("LoginAPP", AppConfig.channelPrefix);

			caller.addListener(this);
			caller.invoke(map);
		} catch (IOException e) {
			dismissProgressHandler.sendEmptyMessage(0);
			networkErrorHandler.sendEmptyMessage(0);
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getRepeatCount() == 0 ignores auto-repeat while Back is held, so only one dialog opens;
		// returning true stops the activity from finishing.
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
				// Leaves through the shared Application object rather than only finishing this
				// screen.
				Application.getInstance().exit();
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
	 * Handlers are created with the activity on the main thread, so messages sent from the worker
	 * thread run their UI work there.
	 */
	private Handler showProgressHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			try {
				super.handleMessage(msg);
				// A fresh dialog for each lookup replaces the reference; it cannot be cancelled,
				// so the user waits for the lookup to end.
				progressDialog = new ProgressDialog(Login.this);
				progressDialog.setMessage(getResources().getString(R.string.loading));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	private Handler dismissProgressHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			try {
				super.handleMessage(msg);
				// The null check covers a dismiss that arrives before any dialog has been created.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	private Handler networkErrorHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			try {
				super.handleMessage(msg);
				Toast.makeText(Login.this, R.string.waring_internet_error, 3000).show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	@Override
	public void onResult(String methodName, int requestType, String responseData) {
		try {
			JSONObject jsonObject = new JSONObject(responseData);
			// state 0 means success for both request types; a missing "state" throws JSONException
			// and ends in the generic data error toast.
			int state = jsonObject.getInt("state");
			if (requestType == 0) {
				if (state == 0) {
					Intent intent;

					// Credentials are saved only after the server has accepted them.
					AppConfig.getInstance(this).setUserName(usernameInput.getText().toString());
					AppConfig.getInstance(this).setUserPass(passwordInput.getText().toString());

					// Saved login type mirrors the tab: account tab 1 stores 0, plate/ID tab 0
					// stores 1, and onCreate reads it back to pick the tab.
					if (tabHost.getCurrentTab() == 1) {
						AppConfig.getInstance(this).setLoginType(0);
					} else {
						AppConfig.getInstance(this).setLoginType(1);
					}

					if (tabHost.getCurrentTab() == 1) {

						JSONObject jo = new JSONObject(jsonObject.getString("userInfo"));

						int uid = jo.getInt("userID");

						// A different account from last time drops the old selected device, so it
						// is not carried into the new account's list.
						if (AppConfig.getInstance(this).getUserId() != uid) {
							AppConfig.getInstance(this).setSelectedDevice(0);
							AppConfig.getInstance(this).setSelectedDeviceName(null);
						}

						AppConfig.getInstance(this).setUserId(uid);

						AppConfig.getInstance(this).setOuserId(uid);

						// Optional fields get defaults when absent: new201710 becomes 0, key2018
						// becomes "", and no fkurl turns the risk flag off; timeZone is required
						// and throws if missing.
						if(jo.has("new201710")){
							AppConfig.getInstance(this).setNew201710(jo.getInt("new201710"));
						}else{
							AppConfig.getInstance(this).setNew201710(0);
						}
						if(jo.has("key2018")){
							AppConfig.getInstance(this).setApiKey(jo.getString("key2018"));
						}else{
							AppConfig.getInstance(this).setApiKey("");
						}
						AppConfig.getInstance(this).setTimeZone(jo.getString("timeZone"));
						if(jo.has("fkurl")){
							AppConfig.getInstance(this).setRiskUrl(jo.getString("fkurl"));
							AppConfig.getInstance(this).setHasRisk(true);
						}else{
							AppConfig.getInstance(this).setHasRisk(false);
						}

						// Request type 1 sends this reply to the device-list branch below; PageNo
						// 1 with PageCount 10000 asks for the whole list in one page.
						SoapCaller caller = new SoapCaller(this, 1, (String) getResources().getText(R.string.loading), "GetDeviceList");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ID", AppConfig.getInstance(this).getUserId());
						map.put("PageNo", 1);
						map.put("PageCount", 10000);
						map.put("TypeID", 0);

						map.put("IsAll", true);
						map.put("Language", getResources().getConfiguration().locale.getLanguage());
						caller.addListener(this);
						caller.invokeWithCallback(map);
						
					} else {

						// A plate/ID login returns a single device, so it is selected directly,
						// userId is set to 0, and Home opens without fetching a list.
						JSONObject jo = new JSONObject(jsonObject.getString("deviceInfo"));

						int deviceID = jo.getInt("deviceID");

						AppConfig.getInstance(this).setSelectedDevice(deviceID);
						AppConfig.getInstance(this).setSelectedDeviceName(jo.getString("deviceName"));
						AppConfig.getInstance(this).setSelectedDeviceModel(jo.getInt("model"));
						if(jo.has("new201710")){
							AppConfig.getInstance(this).setNew201710(jo.getInt("new201710"));
						}else{
							AppConfig.getInstance(this).setNew201710(0);
						}
						if(jo.has("key2018")){
							AppConfig.getInstance(this).setApiKey(jo.getString("key2018"));
						}else{
							AppConfig.getInstance(this).setApiKey("");
						}
						if(jo.has("fkurl")){
							AppConfig.getInstance(this).setRiskUrl(jo.getString("fkurl"));
							AppConfig.getInstance(this).setHasRisk(true);
						}else{
							AppConfig.getInstance(this).setHasRisk(false);
						}
						AppConfig.getInstance(this).setSelectedDeviceVoice(jo.getInt("voice"));

						AppConfig.getInstance(this).setSelectedDeviceYunCall(jo.getInt("cabCall"));

						AppConfig.getInstance(this).setSelectedDeviceSN(jo.getString("sn"));
						AppConfig.getInstance(this).setCommand(jo.getString("sendCommand"));
						AppConfig.getInstance(this).setUserId(0);
						AppConfig.getInstance(this).setTimeZone(jo.getString("timeZone"));

						// finish() removes the login screen, so Back from the next screen does not
						// return here.
						intent = new Intent();
						intent.setClass(Login.this, Home.class);
						startActivity(intent);
						finish();
					}

				} else {

					// Error wording follows the tab: tab 1 reports a bad user name, tab 0 a bad
					// plate.
					if (tabHost.getCurrentTab() == 1) {
						Toast.makeText(Login.this, R.string.username_or_password_error, 3000).show();
					} else {
						Toast.makeText(Login.this, R.string.plate_or_password_error, 3000).show();
					}
				}
			} else {
				if (state == 0) {
					((Application) getApplication()).setDeviceList(jsonObject.getJSONArray("arr"), responseData);

					// Keeps the previous selection if it is still in the new list: its id is
					// saved, the selection cleared, then restored only on a matching id.
					int deviceID= AppConfig.getInstance(this).getSelectedDevice();
					
					AppConfig.getInstance(this).setSelectedDevice(0);
					
					for(int i=0;i<Application.getDeviceList().length();i++){
						JSONObject jo=Application.getDeviceList().getJSONObject(i);
						
						if(deviceID==jo.getInt("id")){
							AppConfig.getInstance(this).setSelectedDevice(jo.getInt("id"));
							AppConfig.getInstance(this).setSelectedDeviceName(jo.getString("name"));
							AppConfig.getInstance(this).setCommand(jo.getString("sendCommand"));
							AppConfig.getInstance(this).setSelectedDeviceModel(jo.getInt("model"));
							break;
						}
					}
					
					// With no match the first device is chosen; an empty list leaves the selection
					// at 0 and still opens Main.
					if(AppConfig.getInstance(this).getSelectedDevice()==0&&Application.getDeviceList().length()>0){
						JSONObject jo=Application.getDeviceList().getJSONObject(0);
						AppConfig.getInstance(this).setSelectedDevice(jo.getInt("id"));
						AppConfig.getInstance(this).setSelectedDeviceName(jo.getString("name"));
						AppConfig.getInstance(this).setCommand(jo.getString("sendCommand"));
						AppConfig.getInstance(this).setSelectedDeviceModel(jo.getInt("model"));
					}
					Intent intent = new Intent();
					intent.setClass(Login.this, Main.class);
					startActivity(intent);
					finish();
					
				} else {
					
					// 2002 is reported as no devices; any other non-zero state as a data error.
					if(state==2002){
						Toast.makeText(Login.this, R.string.nodevice, 3000).show();
					}else{
						Toast.makeText(Login.this, R.string.getdataerror, 3000).show();
					}
				}
			}
		} catch (JSONException e) {
			// A malformed or incomplete reply ends here with a data error toast, and the user
			// stays on the login screen.
			e.printStackTrace();
			Toast.makeText(Login.this, R.string.getdataerror, 3000).show();
		}
	}

	public boolean  isGoogleMapsInstalled()
	{
		try
		{
			// Looks up the Google Maps package; NameNotFoundException means it is not installed,
			// so login with map type 1 is refused.
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);

			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Application.getInstance().removeActivity(this);
	}
}
