/*
 * Shows a per-device list of remote commands, asks the user to confirm or enter a value for the
 * tapped row, sends it to the server and then polls until the device answers. onCreate works out
 * the selected device's model and serial, builds menuItems from the model and starts loadSettings,
 * whose reply fills the fields that prefill the dialogs. A confirmed dialog calls sendCommand.
 * onResult handles the replies of all three server calls, told apart by call type: 0 for the
 * settings load, 1 for the send, 2 for each reply poll. The id returned by the send drives up to
 * three polls through responseHandler, while a progress dialog and a 50 second timer wait; a
 * confirmed answer reloads the settings.
 */
package com.fw.gps.xinmai.chb.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener on every SoapCaller it creates, so the settings load, the
 * command send and each reply poll all come back through onResult.
 */
public class Setting extends BaseActivity implements SoapCaller.ResultListener {

	private ListView listView;
	/**
	 * The adapter reads menuItems directly on every count and row request, so the list must be
	 * complete before the adapter is attached.
	 */
	private ItemAdapter adapter;

	/**
	 * Rows in display order. A row's position is the index passed to showCommandDialog. That
	 * method picks the dialog by the row's title, not by its commandType.
	 */
	private List<MenuItem> menuItems;

	/**
	 * These values are filled by the settings reply and used to prefill dialogs. Each stays null
	 * until the server sends a non-empty value for its key, and a later load that omits the key
	 * keeps the old value.
	 */
	private String sosNumber1;
	private String sosNumber2;
	private String centerNumber;

	/**
	 * Loaded from keys TIM and VOX. The first prefills the intelligent mode field, and the second
	 * picks the VOX spinner's starting entry.
	 */
	private String intelligentModeValue;
	private String voxValue;

	/**
	 * Prefill the three SOS contact dialogs, taken from keys X3CAB1, X3CAB2 and X3CAB3 of the
	 * settings reply.
	 */
	private String sosContact1;
	private String sosContact2;
	private String sosContact3;

	/**
	 * Kept as text. Exactly "1" starts the matching close/open spinner on open; any other
	 * non-empty value starts it on close.
	 */
	private String autoFortificationValue;
	private String speedOffOilValue;

	/**
	 * Sensitivity levels as text: "1" and "2" select the first and second spinner entries, and any
	 * other non-empty value selects the third.
	 */
	private String vibrationSensitivity;
	private String trailerSensitivity;

	/**
	 * Replaced by the integer in the uploadTime key when the settings reply carries a non-empty
	 * one; otherwise it keeps 30.
	 */
	private int uploadInterval = 30;
	/**
	 * Set in onCreate before the menu is built. Under login type 0 with no matching device entry,
	 * deviceModel stays 0 and deviceSn stays null.
	 */
	private int deviceModel;
	private String deviceSn;

	/**
	 * Id the server returned for the last command sent. responseHandler reads it on each poll, so
	 * sending another command moves polling over to the new id.
	 */
	private int commandId;
	/**
	 * Assigned when the wait dialog is shown and set back to null when it is dismissed. The
	 * timeout task uses that to tell whether a command is still waiting.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Counts reply polls for the current command. It is set to 1 before the first poll and raised
	 * before each retry, so at most three polls run.
	 */
	private int retryCount;

	/**
	 * Fallback timeout for the current command. It is replaced on each new command so that only
	 * the latest one can fire, and it is cancelled once a poll settles the outcome.
	 */
	Timer commandTimeoutTimer;

	/**
	 * Builds and shows the wait dialog. A default Handler posts to the looper of the thread that
	 * created it, here the one that built the activity, so onResult sends a message instead of
	 * touching the dialog directly.
	 */
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(Setting.this);
				progressDialog.setMessage(getResources().getString(
						R.string.commandsendwaitresponse));
				// Not cancellable, so the user cannot close the wait. Only a settled poll or the
				// timeout dismisses it.
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Dismisses the wait dialog if one is showing and clears the field. A second dismiss message,
	 * such as one from both the timeout and a late answer, then does nothing.
	 */
	private Handler dismissProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs loadSettings again after a device confirms a command, so values prefilled in later
	 * dialogs follow the change.
	 */
	private Handler reloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadSettings();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Each message makes one GetResponse poll for the current commandId, with the app's time zone.
	 * The 2 given to SoapCaller is the call type that routes the answer into onResult's third
	 * branch.
	 */
	private Handler responseHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				SoapCaller caller = new SoapCaller(Setting.this,
						2, false, "GetResponse");
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("CommandID", commandId);
				param.put("TimeZones", AppConfig.getInstance(Setting.this)
						.getTimeZone());
				caller.addListener(Setting.this);
				caller.invokeWithCallback(param);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

        // Under login type 0, the model and serial come from the entry of the cached device list
        // whose id is the selected device. Otherwise AppConfig holds both directly.
        if(AppConfig.getInstance(this).getLoginType()==0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                // A JSONException on one entry is only printed, and the loop goes on to the next
                // entry.
                try {
                    JSONObject device = Application.getDeviceList().getJSONObject(i);
                    // Stops at the first entry whose id equals the selected device id; later
                    // duplicates are ignored.
                    if (AppConfig.getInstance(this).getSelectedDevice() == device
                            .getInt("id")) {
                        deviceModel = device.getInt("model");
                        deviceSn = device.getString("sn");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            deviceModel=AppConfig.getInstance(this).getSelectedDeviceModel();
            deviceSn=AppConfig.getInstance(this).getSelectedDeviceSN();
        }

		// The back button just closes this screen; any command still waiting is torn down in
		// onDestroy.
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// Rows are appended in display order. The list holds only titles and command types, so
		// rebuilding it means rerunning this block.
		menuItems = new LinkedList<>();

        // Models in this set get model-specific rows, and every one of them ends with change
        // password and the penetrate row (TOUCHUAN). Model 208 adds nothing of its own, so it
        // shows only those two rows. Any other model takes the fallback branch below.
        if(deviceModel == 203 || deviceModel == 204 || deviceModel == 205 || deviceModel == 206 || deviceModel == 207 || deviceModel == 98 || deviceModel == 97 ||deviceModel == 208 ||deviceModel == 209) {
            if (deviceModel == 203) {
                // Only the command type strings are sent to the server. The titles come from
                // resources, and showCommandDialog matches them to choose a dialog.
                menuItems.add(new MenuItem(getString(R.string.oiloff), "Ser_YLOFF"));
                menuItems.add(new MenuItem(getString(R.string.oilon), "Ser_YLON"));
                menuItems.add(new MenuItem(getString(R.string.open_anti_grab), "Ser_FHON"));
                menuItems.add(new MenuItem(getString(R.string.close_anti_grab), "Ser_FHOFF"));
                menuItems.add(new MenuItem(getString(R.string.urgentRecover), "Ser_UrgentRecover"));
                menuItems.add(new MenuItem(getString(R.string.outo_factory_mode), "Ser_KZOFF"));
            } else if(deviceModel == 204) {
                menuItems.add(new MenuItem(getString(R.string.oiloff), "Ser_YLOFF"));
                menuItems.add(new MenuItem(getString(R.string.oilon), "Ser_YLON"));
                menuItems.add(new MenuItem(getString(R.string.open_anti_grab), "Ser_FHON"));
                menuItems.add(new MenuItem(getString(R.string.close_anti_grab), "Ser_FHOFF"));
                menuItems.add(new MenuItem(getString(R.string.park_setfence), "Ser_RKGL"));
                menuItems.add(new MenuItem(getString(R.string.drive_removefence), "Ser_SQSY"));
                menuItems.add(new MenuItem(getString(R.string.close_alarm), "Ser_JCJBQ"));
                menuItems.add(new MenuItem(getString(R.string.open_alarm), "Ser_KQJBQ"));
                menuItems.add(new MenuItem(getString(R.string.open_engine), "Ser_YCQD"));
                menuItems.add(new MenuItem(getString(R.string.close_engine), "Ser_GBYQ"));
                menuItems.add(new MenuItem(getString(R.string.urgentRecover), "Ser_UrgentRecover"));
                menuItems.add(new MenuItem(getString(R.string.outo_factory_mode), "Ser_KZOFF"));
            }else if(deviceModel == 205){
                menuItems.add(new MenuItem(getString(R.string.oiloff), "Ser_YLOFF"));
                menuItems.add(new MenuItem(getString(R.string.oilon), "Ser_YLON"));
                menuItems.add(new MenuItem(getString(R.string.open_anti_grab), "Ser_FHON"));
                menuItems.add(new MenuItem(getString(R.string.close_anti_grab), "Ser_FHOFF"));
                menuItems.add(new MenuItem(getString(R.string.park_setfence), "Ser_RKGL"));
                menuItems.add(new MenuItem(getString(R.string.drive_removefence), "Ser_SQSY"));
                menuItems.add(new MenuItem(getString(R.string.close_alarm), "Ser_JCJBQ"));
                menuItems.add(new MenuItem(getString(R.string.open_alarm), "Ser_KQJBQ"));
                menuItems.add(new MenuItem(getString(R.string.urgentRecover), "Ser_UrgentRecover"));
                menuItems.add(new MenuItem(getString(R.string.outo_factory_mode), "Ser_KZOFF"));
            }else if(deviceModel==98)
            {
                menuItems.add(new MenuItem(getString(R.string.setfence),
                        "X3SF"));
                menuItems.add(new MenuItem(getString(R.string.removefence),
                        "X3CF"));
                menuItems.add(new MenuItem(getString(R.string.oiloff),
                        "X3DKYD"));
                menuItems.add(new MenuItem(getString(R.string.oilon), "X3HFYD"));
                menuItems.add(new MenuItem(getString(R.string.automatic_fortification),
                        "X3ZDSF"));
                menuItems.add(new MenuItem(getString(R.string.speed_off_oil),
                        "X3XSDY"));
                menuItems.add(new MenuItem(getString(R.string.search_car_open),
                        "X3KQJB"));
                menuItems.add(new MenuItem(getString(R.string.search_car_close),
                        "X3GBJB"));
                // For model 98, the three SOS contact rows are left out when the serial starts
                // with 86801. This relies on deviceSn having been set above.
                if(!deviceSn.startsWith("86801")) {
                    menuItems.add(new MenuItem(getString(R.string.SOS_contact_num_1),
                            "X3CAB1"));
                    menuItems.add(new MenuItem(getString(R.string.SOS_contact_num_2),
                            "X3CAB2"));
                    menuItems.add(new MenuItem(getString(R.string.SOS_contact_num_3),
                            "X3CAB3"));
                }
            }else if(deviceModel==97)
            {
                menuItems.add(new MenuItem(getString(R.string.setfence),
                    "X3SF"));
                menuItems.add(new MenuItem(getString(R.string.removefence),
                        "X3CF"));
                menuItems.add(new MenuItem(getString(R.string.oiloff),
                        "X3DKYD"));
                menuItems.add(new MenuItem(getString(R.string.oilon), "X3HFYD"));
                menuItems.add(new MenuItem(getString(R.string.automatic_fortification),
                        "X3ZDSF"));
                menuItems.add(new MenuItem(getString(R.string.speed_off_oil),
                        "X3XSDY"));
                menuItems.add(new MenuItem(getString(R.string.search_car_open),
                        "X3KQJB"));
                menuItems.add(new MenuItem(getString(R.string.search_car_close),
                        "X3GBJB"));
                menuItems.add(new MenuItem(getString(R.string.SOS_contact_num_1),
                        "X3CAB1"));
                menuItems.add(new MenuItem(getString(R.string.SOS_contact_num_2),
                        "X3CAB2"));
                menuItems.add(new MenuItem(getString(R.string.SOS_contact_num_3),
                        "X3CAB3"));
            }else if(deviceModel==206){
                menuItems.add(new MenuItem(getString(R.string.oiloff), "Ser_YLOFF"));
                menuItems.add(new MenuItem(getString(R.string.oilon), "Ser_YLON"));
                menuItems.add(new MenuItem(getString(R.string.urgentRecover), "Ser_UrgentRecover"));
                menuItems.add(new MenuItem(getString(R.string.outo_factory_mode), "Ser_KZOFF"));
            }else if(deviceModel==207){
                menuItems.add(new MenuItem(getString(R.string.oiloff), "Ser_YLOFF"));
                menuItems.add(new MenuItem(getString(R.string.oilon), "Ser_YLON"));
                menuItems.add(new MenuItem(getString(R.string.park_setfence), "Ser_RKGL"));
                menuItems.add(new MenuItem(getString(R.string.drive_removefence), "Ser_SQSY"));
                menuItems.add(new MenuItem(getString(R.string.urgentRecover), "Ser_UrgentRecover"));
                menuItems.add(new MenuItem(getString(R.string.outo_factory_mode), "Ser_KZOFF"));
            }else if(deviceModel == 208){
            }else if(deviceModel == 209){
                menuItems.add(new MenuItem(getString(R.string.oiloff), "Ser_YLOFF"));
                menuItems.add(new MenuItem(getString(R.string.oilon), "Ser_YLON"));
                menuItems.add(new MenuItem(getString(R.string.timed_reporting),"Ser_Back_DSSB"));
                menuItems.add(new MenuItem(getString(R.string.timed_inquiry),"Ser_Back_DSXW"));
                menuItems.add(new MenuItem(getString(R.string.stop_tracking),"Ser_Back_TCZZ"));
                menuItems.add(new MenuItem(getString(R.string.tracking_model),"Ser_Back_GZMS"));
                menuItems.add(new MenuItem(getString(R.string.into_factory_mode), "Ser_KZON"));
                menuItems.add(new MenuItem(getString(R.string.outo_factory_mode), "Ser_KZOFF"));
            }
            // The empty command type is never sent: showCommandDialog opens the password screen
            // for this title before any branch that sends.
            menuItems.add(new MenuItem(getString(R.string.change_password),
                    ""));

            // Opens a free-text dialog whose non-empty input is sent as the parameter of TOUCHUAN.
            menuItems.add(new MenuItem(getString(R.string.penetrate),
                    "TOUCHUAN"));
        }else{
		// Fallback menu. Models 72 and 106 get no oil rows, 72 keeps set fence but loses remove
		// fence, and 106 gets shock alarm rows instead of fence rows. Example: model 0, left when
		// no device matched, gets oil on, oil off, set fence, remove fence and change password.
		if (deviceModel != 72 && deviceModel!=106) {
			menuItems.add(new MenuItem(getString(R.string.oilon), "HFY"));
			menuItems.add(new MenuItem(getString(R.string.oiloff), "DY"));
		}
        if(deviceModel!=106)
		    menuItems.add(new MenuItem(getString(R.string.setfence), "SF"));
		if (deviceModel != 72 && deviceModel!=106) {
			menuItems.add(new MenuItem(getString(R.string.removefence), "CF"));
		}
        if(deviceModel==106)
        {
            // These rows send SF and CF, the same types as the fence rows. showCommandDialog also
            // puts these titles through the fence flags at indexes 2 and 3.
            menuItems.add(new MenuItem(getString(R.string.open_shock_alarm), "SF"));
            menuItems.add(new MenuItem(getString(R.string.close_shock_alarm), "CF"));
        }
        if(deviceModel == 102){
            // Both rows send a TOUCHUAN type with a number checked in the dialog: 0 to 300 for the
            // first, 1 to 99 for the second.
            menuItems.add(new MenuItem(getString(R.string.single_job_setting), "TOUCHUAN1"));
            menuItems.add(new MenuItem(getString(R.string.boot_interval_setting), "TOUCHUAN2"));
        }
        if(deviceModel == 72){
            // The angle dialog accepts 1 to 100 before sending ANGLE.
            menuItems.add(new MenuItem(getString(R.string.slope_angel_setting), "ANGLE"));
        }
        if(deviceModel == 106){
            // TIM takes a number from 3 to 720. NOR and SAV are sent with an empty parameter. VOX
            // sends "0" or "1" from a spinner.
            menuItems.add(new MenuItem(getString(R.string.intelligent_mode),
                    "TIM"));
            menuItems.add(new MenuItem(getString(R.string.normal_mode),
                    "NOR"));
            menuItems.add(new MenuItem(getString(R.string.power_saving_mode),
                    "SAV"));
            menuItems.add(new MenuItem(getString(R.string.VOX), "VOX"));
        }

        menuItems.add(new MenuItem(getString(R.string.change_password),
                ""));
	}

		// The list is wired only after menuItems is complete, because the adapter reads menuItems
		// on every count and row request.
		listView = (ListView) findViewById(R.id.listView);

		adapter = new ItemAdapter(this);

		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		// The tapped position indexes menuItems directly, which holds because getView draws row N
		// from menuItems.get(N).
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showCommandDialog(position);
			}
		});

		findViewById(R.id.button_list).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the SettingRecord screen; nothing is passed along with the intent.
						Intent intent = new Intent();
						intent.setClass(Setting.this, SettingRecord.class);
						startActivity(intent);
					}
				});

		// The first settings load runs asynchronously. A dialog opened before the reply arrives is
		// prefilled from null values, which leaves fields empty and spinners on their first entry.
		loadSettings();
	}

	/**
	 * Requests GetDeviceSetInfo for the selected device and shows the loading text while it runs.
	 * Call type 0 sends the reply to onResult's first branch, which fills the prefill fields.
	 */
	private void loadSettings() {
		SoapCaller caller = new SoapCaller(Setting.this,
				0, (String) this.getResources()
						.getText(R.string.loading), "GetDeviceSetInfo");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		caller.addListener(this);
		caller.invoke(param);
	}

	/**
	 * Chooses the dialog by comparing the tapped row's title with resource strings, and the first
	 * matching branch wins. Branches either ask for a confirmation and send an empty parameter, or
	 * collect a value, check it and send it. An empty or out-of-range value reopens a new copy of
	 * the same dialog instead of sending.
	 */
	private void showCommandDialog(final int position) {

		if (menuItems.get(position).title
				.equals(getString(R.string.oilon))) {
			// Flag check: if the stored command string has at least 10 characters and splits on
			// "-" into at least 4 parts, the flag at index 1 must be 1, or the tap is dropped
			// without a message. Example: "1-0-1-1-1-1" blocks oil on and allows oil off, whose
			// flag is at index 0. A shorter string skips the check.
			if (AppConfig.getInstance(Setting.this).getCommand().length() >= 10) {
				String command = AppConfig.getInstance(Setting.this)
						.getCommand();
				String[] commandSets = command.split("-");
				if (commandSets.length >= 4) {
					if (Integer.parseInt(commandSets[1]) == 1) {
					} else {
						return;
					}
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// position is final and captured, so confirming sends the
									// command type of the row that was tapped, looked up at click
									// time.
									sendCommand(menuItems.get(position).commandType, "");
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).title.equals(getResources().getString(R.string.search_car_open))) {
			// Same plain confirmation as oil on, with no flag check. The close counterpart below
			// works the same way.
			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									sendCommand(menuItems.get(position).commandType, "");
								}
							});
			builder.create();
			builder.show();
		}else if (menuItems.get(position).title.equals(getResources().getString(R.string.search_car_close))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									sendCommand(menuItems.get(position).commandType, "");
								}
							});
			builder.create();
			builder.show();
		}else if(menuItems.get(position).title.equals(getResources().getString(R.string.automatic_fortification))){
			// The spinner lists close then open, so the parameter sent is the selected index as
			// text: "0" for close, "1" for open. Example: a loaded value of "1" starts the spinner
			// on open, and confirming unchanged sends "1".
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(50, 20, 50, 0);

			String[] strs = new String[2];
			strs [0] = getResources().getString(R.string.close);
			strs [1] = getResources().getString(R.string.open);
			ArrayAdapter<String>  adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,strs);
			final Spinner spinner=new Spinner(this);
			spinner.setAdapter(adapter);
			if(!TextUtils.isEmpty(autoFortificationValue)){
				spinner.setSelection(autoFortificationValue.equals("1") ? 1 : 0);
			}
			layout.addView(spinner);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									sendCommand(menuItems.get(position).commandType, String.valueOf(spinner.getSelectedItemPosition()));
								}
							});
			builder.create();
			builder.show();
		}else if(menuItems.get(position).title.equals(getResources().getString(R.string.speed_off_oil))){
			// Same close/open spinner and "0"/"1" parameter as automatic fortification, started
			// from speedOffOilValue.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(50, 20, 50, 0);

			String[] strs = new String[2];
			strs [0] = getResources().getString(R.string.close);
			strs [1] = getResources().getString(R.string.open);
			ArrayAdapter<String>  adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,strs);
			final Spinner spinner=new Spinner(this);
			spinner.setAdapter(adapter);
			if(!TextUtils.isEmpty(speedOffOilValue)){
				spinner.setSelection(speedOffOilValue.equals("1") ? 1 : 0);
			}
			layout.addView(spinner);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									sendCommand(menuItems.get(position).commandType, String.valueOf(spinner.getSelectedItemPosition()));
								}
							});
			builder.create();
			builder.show();
		}else if(menuItems.get(position).title.equals(getResources().getString(R.string.vibration_sensitivity))){
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(50, 20, 50, 0);

			// Three levels, sent one-based. Position 0 sends "1" and position 2 sends "3", so the
			// text sent has the same form as the loaded value that picks the starting entry.
			String[] strs = new String[3];
			strs [0] = getResources().getString(R.string.sensitivity_1);
			strs [1] = getResources().getString(R.string.sensitivity_2);
			strs [2] = getResources().getString(R.string.sensitivity_3);
			ArrayAdapter<String>  adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,strs);
			final Spinner spinner=new Spinner(this);
			spinner.setAdapter(adapter);
			if(!TextUtils.isEmpty(vibrationSensitivity)){
				if(vibrationSensitivity.equals("1"))
					spinner.setSelection(0);
				else if(vibrationSensitivity.equals("2"))
					spinner.setSelection(1);
				else
					spinner.setSelection(2);

			}
			layout.addView(spinner);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									// Adding 1 turns the zero-based spinner index back into the
									// level numbering read from the settings reply.
									sendCommand(menuItems.get(position).commandType, String.valueOf(spinner.getSelectedItemPosition()+1));
								}
							});
			builder.create();
			builder.show();
		}else if(menuItems.get(position).title.equals(getResources().getString(R.string.trailer_sensitivity))){
			// Same three-level spinner and one-based parameter, started from trailerSensitivity
			// instead.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(50, 20, 50, 0);

			String[] strs = new String[3];
			strs [0] = getResources().getString(R.string.sensitivity_1);
			strs [1] = getResources().getString(R.string.sensitivity_2);
			strs [2] = getResources().getString(R.string.sensitivity_3);
			ArrayAdapter<String>  adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,strs);
			final Spinner spinner=new Spinner(this);
			spinner.setAdapter(adapter);
			if(!TextUtils.isEmpty(trailerSensitivity)){
				if(trailerSensitivity.equals("1"))
					spinner.setSelection(0);
				else if(trailerSensitivity.equals("2"))
					spinner.setSelection(1);
				else
					spinner.setSelection(2);

			}
			layout.addView(spinner);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									sendCommand(menuItems.get(position).commandType, String.valueOf(spinner.getSelectedItemPosition()+1));
								}
							});
			builder.create();
			builder.show();
		}else if(menuItems.get(position).title.equals(getResources().getString(R.string.SOS_contact_num_1))){
			// Prefilled from sosContact1 with a phone keyboard. An empty entry reopens the dialog,
			// which is prefilled again from the loaded value, not from what was typed.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);

			input.setFocusable(true);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			input.setText(sosContact1);
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									String contactStr = input.getText().toString();
									if(TextUtils.isEmpty(contactStr)){
										showCommandDialog(position);
										return;
									}
									sendCommand(menuItems.get(position).commandType, contactStr);
								}
							});
			builder.create();
			builder.show();
		}else if(menuItems.get(position).title.equals(getResources().getString(R.string.SOS_contact_num_2))){
			// Same as the first contact, but prefilled from sosContact2.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setFocusable(true);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			input.setText(sosContact2);
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									String contactStr = input.getText().toString();
									if(TextUtils.isEmpty(contactStr)){
										showCommandDialog(position);
										return;
									}
									sendCommand(menuItems.get(position).commandType, contactStr);
								}
							});
			builder.create();
			builder.show();
		}else if(menuItems.get(position).title.equals(getResources().getString(R.string.SOS_contact_num_3))){
			// Same as the first contact, but prefilled from sosContact3.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setFocusable(true);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			input.setText(sosContact3);
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String contactStr = input.getText().toString();
									if(TextUtils.isEmpty(contactStr)){
										showCommandDialog(position);
										return;
									}
									sendCommand(menuItems.get(position).commandType, contactStr);
								}
							});
			builder.create();
			builder.show();
		}else if (menuItems.get(position).title.equals(getResources().getString(R.string.oiloff))) {
			// Same flag check as oil on, here against the flag at index 0.
			if (AppConfig.getInstance(Setting.this).getCommand().length() >= 10) {
				String command = AppConfig.getInstance(Setting.this)
						.getCommand();
				String[] commandSets = command.split("-");
				if (commandSets.length >= 4) {
					if (Integer.parseInt(commandSets[0]) == 1) {
					} else {
						return;
					}
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand(menuItems.get(position).commandType, "");
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).title
				.equals(getResources().getString(R.string.setfence))
				|| menuItems.get(position).title
						.equals(getResources().getString(R.string.open_shock_alarm))) {
			// Set fence and shock alarm on share this check, on the flag at index 2.
			if (AppConfig.getInstance(Setting.this).getCommand().length() >= 10) {
				String command = AppConfig.getInstance(Setting.this)
						.getCommand();
				String[] commandSets = command.split("-");
				if (commandSets.length >= 4) {
					if (Integer.parseInt(commandSets[2]) == 1) {
					} else {
						return;
					}
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand(menuItems.get(position).commandType, "");
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).title
				.equals(getResources().getString(R.string.removefence))
				|| menuItems.get(position).title.equals(getResources().getString(R.string.close_shock_alarm))) {
			// Remove fence and shock alarm off share this check, on the flag at index 3.
			if (AppConfig.getInstance(Setting.this).getCommand().length() >= 10) {
				String command = AppConfig.getInstance(Setting.this)
						.getCommand();
				String[] commandSets = command.split("-");
				if (commandSets.length >= 4) {
					if (Integer.parseInt(commandSets[3]) == 1) {
					} else {
						return;
					}
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand(menuItems.get(position).commandType, "");
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).title
						.equals(getResources().getString(R.string.centernumber))){
			// Same flag check, on the flag at index 8. The field is prefilled from centerNumber.
			if (AppConfig.getInstance(Setting.this).getCommand().length() >= 10) {
				String command = AppConfig.getInstance(Setting.this)
						.getCommand();
				String[] commandSets = command.split("-");
				if (commandSets.length >= 4) {
					if (Integer.parseInt(commandSets[8]) == 1) {
					} else {
						return;
					}
				}
			}
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string.centernumber));

			input.setFocusable(true);
			input.setText(centerNumber);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String value = input.getText().toString();
									// An empty number reopens the dialog; any non-empty text is
									// sent unchanged.
									if(value.length()==0){
										showCommandDialog(position);
										return;
									}
									sendCommand(menuItems.get(position).commandType, value);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).title
						.equals(getResources().getString(R.string.sosnumber))){
			// Same flag check, on the flag at index 9. The two fields are prefilled from
			// sosNumber1 and sosNumber2.
			if (AppConfig.getInstance(Setting.this).getCommand().length() >= 10) {
				String command = AppConfig.getInstance(Setting.this)
						.getCommand();
				String[] commandSets = command.split("-");
				if (commandSets.length >= 4) {
					if (Integer.parseInt(commandSets[9]) == 1) {
					} else {
						return;
					}
				}
			}
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			// String concatenation appends the digit, so the two fields are hinted as the label
			// followed by 1 and by 2.
			input.setHint(getResources().getString(R.string.sosnumber)+1);

			input.setFocusable(true);
			input.setText(sosNumber1);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			layout.addView(input);

			final EditText input1 = new EditText(this);
			input1.setHint(getResources().getString(R.string.sosnumber)+2);

			input1.setFocusable(true);
			input1.setText(sosNumber2);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
			layout.addView(input1);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String sos1 = input.getText().toString();
									String sos2 = input1.getText().toString();
									// Only the first number is required. The two are joined with
									// "-", so "111" with an empty second field sends "111-", and
									// "111" with "222" sends "111-222".
									if(sos1.length()==0){
										showCommandDialog(position);
										return;
									}
									sendCommand(menuItems.get(position).commandType, sos1 + "-" + sos2);
								}
							});
			builder.create();
			builder.show();
		}else if(menuItems.get(position).title.equals(getString(R.string.penetrate))){
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			// The input is free text, not prefilled, and sent unchanged when non-empty.
			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string.penetrate));

			input.setFocusable(true);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String value = input.getText().toString();
									if(value.length()==0){
										showCommandDialog(position);
										return;
									}
									sendCommand(menuItems.get(position).commandType, value);
								}
							});
			builder.create();
			builder.show();
		}else if(menuItems.get(position).title.equals(getString(R.string.single_job_setting))){
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string.single_job_setting_hint));
			input.setFocusable(true);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			layout.addView(input);

			TextView desc = new TextView(this);
			desc.setText(R.string.single_job_setting_desc);
			desc.setTextColor(Color.WHITE);
			layout.addView(desc);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String value = input.getText().toString();
									// Accepts 0 to 300 inclusive. The empty check comes first, so
									// parseInt never sees an empty string. Example: 301 reopens
									// the dialog, and 300 sends "300".
									if(value.length()==0 || Integer.parseInt(value) < 0 || Integer.parseInt(value) > 300){
										showCommandDialog(position);
										return;
									}
									sendCommand(menuItems.get(position).commandType, value);
								}
							});
			builder.create();
			builder.show();
		}else if(menuItems.get(position).title.equals(getString(R.string.boot_interval_setting))){
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string.boot_interval_setting_hint));
			input.setFocusable(true);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			layout.addView(input);

			TextView desc = new TextView(this);
			desc.setText(R.string.boot_interval_setting_desc);
			desc.setTextColor(Color.WHITE);
			layout.addView(desc);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String value = input.getText().toString();
									// Accepts 1 to 99 inclusive. Example: 0 or 100 reopens the
									// dialog, and 99 sends "99".
									if(value.length()==0 || Integer.parseInt(value)<1 || Integer.parseInt(value) > 99){
										showCommandDialog(position);
										return;
									}
									sendCommand(menuItems.get(position).commandType, value);
								}
							});
			builder.create();
			builder.show();
		}
        else if(menuItems.get(position).title.equals(getString(R.string.slope_angel_setting))){
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            final EditText input = new EditText(this);
            input.setHint(getResources().getString(R.string.slope_angel_setting_hint));
            input.setFocusable(true);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            layout.addView(input);

            AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
            builder.setTitle(menuItems.get(position).title)
                    .setView(layout)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    String value = input.getText().toString();
                                    // The empty check comes first so Integer.valueOf never gets an
                                    // empty string. The range check then keeps 1 to 100.
                                    if(TextUtils.isEmpty(value)){
                                        showCommandDialog(position);
                                        return;
                                    }

                                    int angel = Integer.valueOf(value);
                                    if(angel < 1 || angel > 100){
                                        showCommandDialog(position);
                                        return;
                                    }
                                    sendCommand(menuItems.get(position).commandType, value);
                                }
                            });
            builder.create();
            builder.show();
        }else if(menuItems.get(position).title.equals(getString(R.string.intelligent_mode))){
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            final EditText input = new EditText(this);
            input.setHint(R.string.intelligent_mode_hint);
            input.setFocusable(true);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Prefilled from the loaded TIM value. The range below keeps 3 to 720, so 2 reopens
            // the dialog and 720 is sent.
            input.setText(intelligentModeValue);
            layout.addView(input);

            AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
            builder.setTitle(menuItems.get(position).title)
                    .setView(layout)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    String value = input.getText().toString();
                                    if(TextUtils.isEmpty(value)){
                                        showCommandDialog(position);
                                        return;
                                    }

                                    int angel = Integer.valueOf(value);
                                    if(angel < 3 || angel > 720){
                                        showCommandDialog(position);
                                        return;
                                    }
                                    sendCommand(menuItems.get(position).commandType, value);
                                }
                            });
            builder.create();
            builder.show();
        }else if(menuItems.get(position).title.equals(getString(R.string.normal_mode))){
            // Normal and power saving modes are plain confirmations that send NOR or SAV with an
            // empty parameter.
            AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
            builder.setTitle(menuItems.get(position).title)
                    .setMessage(R.string.sure_send_command)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    sendCommand(menuItems.get(position).commandType, "");
                                }
                            });
            builder.create();
            builder.show();
        }else if(menuItems.get(position).title.equals(getString(R.string.power_saving_mode))){
            AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
            builder.setTitle(menuItems.get(position).title)
                    .setMessage(R.string.sure_send_command)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    sendCommand(menuItems.get(position).commandType, "");
                                }
                            });
            builder.create();
            builder.show();
        }else if(menuItems.get(position).title.equals(getString(R.string.VOX))){
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(50, 20, 50, 0);

            String[] strs = new String[2];
            strs [0] = getResources().getString(R.string.close);
            strs [1] = getResources().getString(R.string.open);
            // Same close/open spinner as the other on/off settings: index 0 sends "0" and index 1
            // sends "1", started from voxValue.
            ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,strs);
            final Spinner spinner=new Spinner(this);
            spinner.setAdapter(adapter);
            if(!TextUtils.isEmpty(voxValue)){
                spinner.setSelection(voxValue.equals("1") ? 1 : 0);
            }
            layout.addView(spinner);

            AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
            builder.setTitle(menuItems.get(position).title)
                    .setView(layout)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int which) {
                                    sendCommand(menuItems.get(position).commandType, String.valueOf(spinner.getSelectedItemPosition()));
                                }
                            });
            builder.create();
            builder.show();
        }else if(menuItems.get(position).title.equals(getResources().getString(R.string.change_password))){
            // Opens the password screen with no server call, which is why this row's empty command
            // type is never sent.
            startActivity(new Intent(this, Password.class));
        }else {
			// Every row whose title matched no branch above, such as the recover and factory mode
			// rows, gets a plain confirmation and sends its command type with an empty parameter.
			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(menuItems.get(position).title)
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand(menuItems.get(position).commandType, "");
								}
							});
			builder.create();
			builder.show();
		}
	}

	/**
	 * Sends SendCommandByAPP with the selected device id, the row's command type and the
	 * parameter, and leaves SN empty and Model 0. Call type 1 routes the reply to onResult's
	 * second branch, which expects either a negative status code or the new command id.
	 */
	private void sendCommand(String commandType, String parameter) {
		SoapCaller caller = new SoapCaller(Setting.this,
				1, true,
				"SendCommandByAPP");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("SN", "");
		param.put("DeviceID", AppConfig.getInstance(Setting.this)
				.getSelectedDevice());
		param.put("CommandType", commandType);
		param.put("Model", 0);
		param.put("Paramter", parameter);
		caller.addListener(Setting.this);
		caller.invoke(param);
	}

	/**
	 * Handles the replies of all three calls, chosen by the call type given when each SoapCaller
	 * was built: 0 the settings load, 1 the command send, 2 a reply poll.
	 */
	@Override
	public void onResult(String methodName, int callType, String results) {
		if (callType == 0) {
			try {
				// Each key overwrites its field only when present and non-empty. Any state other
				// than 0 leaves all fields as they were, and a JSON error is only printed.
				JSONObject object = new JSONObject(results);
				int state = object.getInt("state");
				if (state == 0) {
					if (object.has("sos1")
							&& object.getString("sos1").length() > 0)
						sosNumber1 = object.getString("sos1");
					if (object.has("sos2")
							&& object.getString("sos2").length() > 0)
						sosNumber2 = object.getString("sos2");
					if (object.has("centerPhone")
							&& object.getString("centerPhone").length() > 0)
						centerNumber = object.getString("centerPhone");
                    if (object.has("TIM")
                            && object.getString("TIM").length() > 0)
                        intelligentModeValue = object.getString("TIM");
                    if (object.has("VOX")
                            && object.getString("VOX").length() > 0)
                        voxValue = object.getString("VOX");
					if (object.has("uploadTime")
							&& object.getString("uploadTime").length() > 0)
						uploadInterval = Integer.parseInt(object
								.getString("uploadTime"));
					if (object.has("X3ZDSF")
							&& object.getString("X3ZDSF").length() > 0)
						autoFortificationValue = object.getString("X3ZDSF");
					if (object.has("X3XSDY")
							&& object.getString("X3XSDY").length() > 0)
						speedOffOilValue = object.getString("X3XSDY");
					if (object.has("X3ZDLMD")
							&& object.getString("X3ZDLMD").length() > 0)
						vibrationSensitivity = object.getString("X3ZDLMD");
					if (object.has("X3TCLMD")
							&& object.getString("X3TCLMD").length() > 0)
						trailerSensitivity = object.getString("X3TCLMD");
					if (object.has("X3CAB1")
							&& object.getString("X3CAB1").length() > 0)
						sosContact1 = object.getString("X3CAB1");
					if (object.has("X3CAB2")
							&& object.getString("X3CAB2").length() > 0)
						sosContact2 = object.getString("X3CAB2");
					if (object.has("X3CAB3")
							&& object.getString("X3CAB3").length() > 0)
						sosContact3 = object.getString("X3CAB3");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (callType == 1) {
			// Codes -1 to -5 each show their own message and end the flow there, so no wait
			// dialog, timer or polling starts.
			if (results.equals("-1")) {
				Toast.makeText(Setting.this, R.string.device_notexist, 3000)
						.show();
			} else if (results.equals("-2")) {
				Toast.makeText(Setting.this, R.string.device_offline, 3000)
						.show();
			} else if (results.equals("-3")) {
				Toast.makeText(Setting.this, R.string.command_send_failed, 3000)
						.show();
			} else if (results.equals("-4")) {
				Toast.makeText(Setting.this, R.string.command_invalid, 3000)
						.show();
			} else if (results.equals("-5")) {
				Toast.makeText(Setting.this, R.string.commandsave, 3000).show();
			} else {
				// Any other result is taken as the new command's id. The steps are: show the wait
				// dialog, arm a 50 second timeout, record the id, then poll five seconds later.
				showProgressHandler.sendEmptyMessage(0);

				// Cancelling the previous timer keeps a timeout left over from an earlier command
				// from closing this command's dialog.
				if (commandTimeoutTimer != null) {
					commandTimeoutTimer.cancel();
					commandTimeoutTimer.purge();
				}
				commandTimeoutTimer = new Timer();
				commandTimeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The toast is made on the UI thread, so this timer thread ends here.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Acts only while the dialog is still showing, so a timeout that
								// fires after a poll has already closed it shows no message.
								if (progressDialog != null) {
									Toast.makeText(Setting.this,
											R.string.commandsendtimeout, 3000).show();
									dismissProgressHandler.sendEmptyMessage(0);
								}
							}
						});
						// Ends this timer's thread and marks that no timeout is pending.
						commandTimeoutTimer.cancel();
						commandTimeoutTimer = null;
					}
				}, 50 * 1000);
				// The first poll counts as try 1. With the retries below, polls run at least five
				// seconds apart and at most three times, normally well inside the 50 second
				// timeout.
				retryCount = 1;
				// The id is stored before the poll is queued, because responseHandler reads
				// commandId when its message runs.
				commandId = Integer.parseInt(results);
				responseHandler.sendEmptyMessageDelayed(0, 5 * 1000);
			}
		} else if (callType == 2) {
			try {
				JSONObject object = new JSONObject(results);
				int state = object.getInt("state");
				if (state == 0) {
					// isResponse 0 means the device has not answered yet. Example: tries 1 and 2
					// find nothing and each schedules another poll five seconds later; try 3
					// finding nothing shows the timeout message and closes the dialog without
					// waiting for the timer.
					if (object.getInt("isResponse") == 0) {
						if (retryCount < 3) {
							retryCount++;
							responseHandler.sendEmptyMessageDelayed(0, 5 * 1000);
						} else {
							Toast.makeText(Setting.this,
									R.string.commandsendtimeout, 3000).show();
							if (commandTimeoutTimer != null) {
								commandTimeoutTimer.cancel();
								commandTimeoutTimer.purge();
							}
							dismissProgressHandler.sendEmptyMessage(0);
						}
					} else {
						// The device answered. Stop the timeout, close the dialog, and reload
						// settings so the prefilled values match the device.
						Toast.makeText(Setting.this,
								R.string.commandsendsuccess, 3000).show();
						if (commandTimeoutTimer != null) {
							commandTimeoutTimer.cancel();
							commandTimeoutTimer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						reloadHandler.sendEmptyMessage(0);
					}
				} else if (state == 2002) {
					if (commandTimeoutTimer != null) {
						commandTimeoutTimer.cancel();
						commandTimeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.no_result, 3000)
							.show();
				} else {
					if (commandTimeoutTimer != null) {
						commandTimeoutTimer.cancel();
						commandTimeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.getdataerror, 3000)
							.show();
				}
			} catch (JSONException e) {
				// A reply that is not valid JSON only gets printed. The wait dialog then stays
				// open until the 50 second timer closes it.
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onDestroy() {
		// A command still waiting for its response stops polling and timing out with the screen.
		if (commandTimeoutTimer != null) {
			commandTimeoutTimer.cancel();
		}
		responseHandler.removeMessages(0);
		super.onDestroy();
	}

	/**
	 * Pairs the title shown in the list with the command type sent to the server. The change
	 * password row uses an empty type because it never reaches the server.
	 */
	class MenuItem {
		public String title;
		public String commandType;

		public MenuItem(String title, String commandType) {
			this.title = title;
			this.commandType = commandType;
		}
	}

	/**
	 * Draws one row per entry of menuItems, reading the list live on every call so that rows and
	 * positions stay in step with the dialog lookup.
	 */
	private class ItemAdapter extends BaseAdapter {

		private Context mContext;

		public ItemAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the MenuItem; the click listener works from
			// the position alone.
			return Integer.valueOf(position);
		}

		@Override
		public long getItemId(int position) {
			return Integer.valueOf(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout;

			// A recycled row is reused and only its title text is replaced. This relies on
			// setting_item's root being a RelativeLayout for the cast.
			if (convertView == null) {
				layout = (RelativeLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.setting_item, parent, false);
			} else {
				layout = (RelativeLayout) convertView;
			}

			TextView name = (TextView) layout.findViewById(R.id.textView_name);
			name.setText(menuItems.get(position).title);

			return layout;
		}
	}
}
