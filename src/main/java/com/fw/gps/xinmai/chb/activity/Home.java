/*
 * Runs the app's home screen, a grid of menu buttons for the currently selected device that is
 * rebuilt on every resume. buildMenu reads the device's model, voice flag, cloud-call flag and
 * serial, adds the matching items, pads them to whole rows of three and lays them out on the left
 * page of a ViewFlipper; flings switch between pages. While the screen is resumed, a background
 * thread asks statusHandler every ten seconds to send a GetDeviceStatus SOAP request, and onResult
 * writes the reply into the title and alarm bar. The Alert service is started in onCreate and
 * stopped on exit or logout.
 */
package com.fw.gps.xinmai.chb.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.gps.util.ActionItem;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.R;
import com.fw.gps.xinmai.chb.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles page swipes through its GestureDetector callbacks and receives SOAP replies through
 * onResult; the M target lets checkSelfPermission and requestPermissions compile, and
 * checkPermissions guards them at run time.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Home extends BaseActivity implements
        GestureDetector.OnGestureListener, SoapCaller.ResultListener {
    /**
     * Receives only the touches passed in by onTouchEvent and reports flings to onFling.
     */
    private GestureDetector gestureDetector;

    /**
     * Holds leftPage, plus rightPage when there are more than nine menu items; buildMenu empties
     * and refills it on each call.
     */
    private ViewFlipper viewFlipper;

    /**
     * Filled by buildMenu in display order and padded to a multiple of three; any entry whose
     * title is 0 is drawn as a blank cell.
     */
    private List<ActionItem> menuItems;

    /**
     * Shows the selected device name, followed by the status text once a status reply arrives.
     */
    TextView titleView;

    /**
     * Starts hidden and is shown only while a status reply carries a non-empty warnTxt.
     */
    LinearLayout alarmLayout;
    TextView alarmText;

    /**
     * A new thread is made on each onResume and interrupted in onPause, so at most one poller runs
     * while the screen is in front.
     */
    private Thread refreshThread = null;

    /**
     * Set from the "yinshen" field of a status reply and flipped when a topic 2 reply is "1".
     */
    private boolean yinshenOn;

    /**
     * Both pages are inflated once in onCreate and reused; only leftPage's table is filled by
     * buildMenu.
     */
    LinearLayout leftPage;
    LinearLayout rightPage;

    /**
     * These four are set in buildMenu only when a menu item's title equals R.string.online or
     * R.string.lock; the topic 1 branch of onResult swaps lockButton's icon and lockText's label.
     */
    private Button onlineButton;
    private Button lockButton;
    private TextView onlineText;
    private TextView lockText;

    /**
     * Value 1 adds the audio item to the menu.
     */
    private int voiceEnabled;

    /**
     * yuncall 1 adds the cloud-call item; deviceSn decides whether the alarm-switch item appears.
     */
    private int yuncall;
    private String deviceSn;

    /**
     * Passed to requestPermissions to tag the permission request.
     */
    private int permissionRequestCode = 1;

    /**
     * Sets up views and services only; the menu itself is built in onResume, so it also reflects
     * device changes made on other screens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can no longer be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.home);

        // Uses this activity as the listener; it sees only events handed to it by onTouchEvent.
        gestureDetector = new GestureDetector(this);

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        // Inflated with no parent so they can be added to the flipper later; with no parent, any
        // layout params on the XML root are not applied.
        leftPage =
                (LinearLayout) getLayoutInflater().inflate(R.layout.home_left,
                        null);
        rightPage =
                (LinearLayout) getLayoutInflater().inflate(R.layout.home_right,
                        null);

        menuItems = new LinkedList<ActionItem>();

        titleView = (TextView) findViewById(R.id.textView_Title);

        alarmLayout = (LinearLayout) findViewById(R.id.linearlayout_alarm);
        // Stays hidden until the first status reply decides whether there is an alarm to show.
        alarmLayout.setVisibility(View.GONE);

        alarmText = (TextView) findViewById(R.id.textView_alarm);
        // Tapping the alarm text opens the same DeviceMessage screen as the menu item.
        alarmText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceMessage.class);
                Home.this.startActivity(intent);
            }
        });

        // Runs before the Alert service is started, but does not wait for the user's answer.
        checkPermissions();

        // This class and package pair is built the same way in showExitDialog and logout to stop
        // the same service.
        Intent alertIntent = new Intent(Home.this, Alert.class);
        alertIntent.setPackage(Home.this.getPackageName());
        startService(alertIntent);
    }

    /**
     * Below API 23 permissions are granted at install time, so it returns at once; otherwise it
     * returns if all six are granted, and if any one is missing it requests all six together.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT < 23) return;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.VIBRATE)
                == PackageManager.PERMISSION_GRANTED) return;
        requestPermissions(
                new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.VIBRATE,},
                permissionRequestCode);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast truncates, e.g. density 1.5
     * and 5 dp gives 7.5 + 0.5 = 8.0, which becomes 8, and density 3 and 60 dp gives 180.5, which
     * becomes 180.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Appends to menuItems, so the order of calls in buildMenu sets each item's grid position,
     * filling left to right and then top to bottom.
     */
    private void addMenuItem(int icon, int title, OnClickListener listener) {
        ActionItem item = new ActionItem();
        item.icon = icon;
        item.title = title;
        item.onClickListener = listener;
        menuItems.add(item);
    }

    /**
     * Taken from the device list or AppConfig in buildMenu; 97 and 98 hide the fence item, 110
     * adds the lock item, 97 adds OBD, and 97, 98 and 78 add SMS recharge.
     */
    private int deviceModel;

    /**
     * Clears and rebuilds the whole menu on every onResume, then rebuilds the table and resets the
     * flipper to the left page, so repeated calls do not pile up rows.
     */
    private void buildMenu() {
        menuItems.clear();

        // Login type 0 searches the shared device list for the entry whose id equals the selected
        // device; other login types read cached values from AppConfig. If no entry matches, the
        // four fields keep their values from the previous call, or 0 and null on the first call.
        if (AppConfig.getInstance(Home.this).getLoginType() == 0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject obj = Application.getDeviceList().getJSONObject(i);
                    if (AppConfig.getInstance(Home.this).getSelectedDevice() == obj
                            .getInt("id")) {
                        deviceModel = obj.getInt("model");
                        voiceEnabled = obj.getInt("voice");
                        yuncall = obj.getInt("cabCall");
                        deviceSn = obj.getString("sn");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            deviceModel =
                    AppConfig.getInstance(Home.this).getSelectedDeviceModel();
            voiceEnabled =
                    AppConfig.getInstance(Home.this).getSelectedDeviceVoice();
            yuncall =
                    AppConfig.getInstance(Home.this).getSelectedDeviceYunCall();
            deviceSn =
                    AppConfig.getInstance(Home.this).getSelectedDeviceSN();
        }

        // Map type 1 opens DeviceTrackingG and any other map type opens DeviceTracking.
        addMenuItem(R.drawable.btn_track, R.string.Tracking,
                new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        if (AppConfig.getInstance(Home.this).getMapType() == 1) {
                            intent.setClass(Home.this, DeviceTrackingG.class);
                        } else {
                            intent.setClass(Home.this, DeviceTracking.class);
                        }
                        Home.this.startActivity(intent);
                    }
                });

        addMenuItem(R.drawable.btn_history, R.string.History,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, DeviceHistory.class);
                        Home.this.startActivity(intent);
                    }
                });

        // The fence item is left out only for models 97 and 98.
        if(deviceModel != 97 && deviceModel != 98){
        	addMenuItem(R.drawable.ic_fence, R.string.Electronic,
        			new OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			Intent intent = new Intent();
        			intent.setClass(Home.this, DeviceZone.class);
        			Home.this.startActivity(intent);
        		}
        	});
        }

        // Command
        addMenuItem(R.drawable.ic_command, R.string.Command,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, Setting.class);
                        Home.this.startActivity(intent);
                    }
                });

        addMenuItem(R.drawable.ic_deviceinformation, R.string.DeviceInfo,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, DeviceInfo.class);
                        Home.this.startActivity(intent);
                    }
                });

        // Alarm
        addMenuItem(R.drawable.ic_news, R.string.DeviceMessage,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, DeviceMessage.class);
                        Home.this.startActivity(intent);
                    }
                });

        addMenuItem(R.drawable.ic_docked, R.string.parking,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, Parking.class);
                        Home.this.startActivity(intent);
                    }
                });

        addMenuItem(R.drawable.ic_mileage, R.string.mileage_count,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, MileageCount.class);
                        Home.this.startActivity(intent);
                    }
                });
        // Wireless lock
        if (deviceModel == 110) {
            // Added only for model 110.
            addMenuItem(R.drawable.ic_lock, R.string.wllock,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent =
                                    new Intent(Home.this, WLLock.class);
                            Home.this.startActivity(intent);
                        }
                    });
        }
        // Shown only when the device reports voice as 1.
        if (voiceEnabled == 1) {
            // Audio
            addMenuItem(R.drawable.btn_recording, R.string.long_audio,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Home.this, Audio.class);
                            Home.this.startActivity(intent);
                        }
                    });
        }

        addMenuItem(R.drawable.state_analysis, R.string.state_analysis,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, StateAnalysis.class);
                        Home.this.startActivity(intent);
                    }
                });

        // OBD detection is offered only for model 97.
        if (deviceModel == 97) {
            addMenuItem(R.drawable.btn_obd, R.string.obd_detection,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setClass(Home.this, InstrumentDisplay.class);
                            Home.this.startActivity(intent);
                        }
                    });
        }

        // Added only when AppConfig reports risk access; a tap does nothing while the risk URL is
        // empty, and otherwise passes the URL and localized title to Web as extras.
        if (AppConfig.getInstance(Home.this).isHasRisk()) {
            addMenuItem(R.drawable.btn_risk, R.string.risk_management,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (TextUtils.isEmpty(AppConfig.getInstance(
                                    Home.this).getRiskUrl()))
                                return;

                            Intent intent = new Intent();
                            intent.setClass(Home.this, Web.class);
                            intent.putExtra(
                                    "url",
                                    AppConfig.getInstance(Home.this)
                                            .getRiskUrl());
                            intent.putExtra(
                                    "title",
                                    Home.this
                                            .getResources()
                                            .getString(
                                                    R.string.risk_management));
                            Home.this.startActivity(intent);
                        }
                    });
        }

        // User Info
        if (AppConfig.getInstance(Home.this).getUserId() != 0) {
            // Added only when a nonzero user id is stored.
            addMenuItem(R.drawable.ic_user, R.string.UserInfo,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setClass(Home.this, UserInfo.class);
                            Home.this.startActivity(intent);
                        }
                    });
        }

        // Offered for models 97, 98 and 78.
        if (deviceModel == 97 || deviceModel == 98 || deviceModel == 78) {
            // SMS Recharge
            addMenuItem(R.drawable.ic_rechargealarm, R.string.SMS_recharge,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setClass(Home.this, SMSActivity.class);
                            Home.this.startActivity(intent);
                        }
                    });
        }

        // Shown only when the device's cloud-call flag is 1.
        if (yuncall == 1) {
            // Cloud Call
            addMenuItem(R.drawable.ic_callalert, R.string.yuncall,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setClass(Home.this, YunCallActivity.class);
                            Home.this.startActivity(intent);
                        }
                    });
        }

        // indexOf returning 0 means deviceSn starts with "86801", so the item appears only for an
        // 11-character serial with that prefix; "86801" followed by six more characters qualifies,
        // while a 12-character serial with the same prefix does not.
        if(deviceSn != null && deviceSn.indexOf("86801") == 0
        		&& deviceSn.length() == 11){
        	addMenuItem(R.drawable.ic_alarmswitch, R.string.alarm_switch,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setClass(Home.this, AlarmSet2.class);
                            Home.this.startActivity(intent);
                        }
                    });
        }

        // Navigation and the offline map are hidden when map type is 1, the same value that
        // switches tracking to DeviceTrackingG.
        if (AppConfig.getInstance(Home.this).getMapType() != 1) {
            addMenuItem(R.drawable.ic_periphery, R.string.Navigation,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setClass(Home.this, Navigation.class);
                            Home.this.startActivity(intent);
                        }
                    });
        }

        if (AppConfig.getInstance(Home.this).getMapType() != 1) {
            addMenuItem(R.drawable.ic_offlinemap, R.string.offlinemap,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setClass(Home.this, OfflineMap.class);
                            Home.this.startActivity(intent);
                        }
                    });
        }

        // Logout
        addMenuItem(R.drawable.ic_out, R.string.logout,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Logging out needs confirmation: confirm calls logout and cancel only
                        // closes the dialog.
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(Home.this);
                        builder.setMessage(R.string.sure_to_logout);
                        builder.setTitle(R.string.notice);
                        builder.setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        logout();
                                    }
                                });

                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                });

        // Pad with empty cells so every row holds three items
        while (menuItems.size() % 3 != 0) {
            // These fillers get no icon, title or listener, and the layout loop draws an item
            // whose title is 0 as a blank cell; for example, 13 items get two fillers, making 15
            // items in five rows.
            ActionItem item = new ActionItem();
            menuItems.add(item);
        }

        // Index 0 is divisible by three, so the loop creates a row before the first row.addView.
        TableRow row = null;

        TableLayout mainTableLayout =
                (TableLayout) leftPage.findViewById(R.id.home_tableLayout_left);
        // Clearing both the table and the flipper lets each resume rebuild from empty, with the
        // left page always shown first.
        mainTableLayout.removeAllViews();

        viewFlipper.removeAllViews();
        viewFlipper.addView(leftPage);

        // Item i goes in row i / 3 and column i % 3; for example, item 4 is row 1, column 1, and
        // each row after the first gets a 10 dp top margin.
        for (int i = 0; i < menuItems.size(); i++) {
            if (i % 3 == 0) {
                row = new TableRow(Home.this);
                TableLayout.LayoutParams tableLayoutParams =
                        new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.FILL_PARENT,
                                TableLayout.LayoutParams.WRAP_CONTENT);
                // Rows are weighted evenly so they share the table's height.
                tableLayoutParams.weight = 1;
                if (i / 3 > 0)
                    tableLayoutParams.setMargins(0, dpToPx(Home.this, 10), 0,
                            0);
                row.setLayoutParams(tableLayoutParams);

                mainTableLayout.addView(row);
            }
            LinearLayout linearLayout = new LinearLayout(Home.this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            TableRow.LayoutParams tableRowParams =
                    new TableRow.LayoutParams(
                            TableLayout.LayoutParams.FILL_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT);
            // Each cell has weight 1 so the three cells share the row's width equally.
            tableRowParams.weight = 1;

            linearLayout.setLayoutParams(tableRowParams);

            // A real item gets a 60 by 60 dp icon button and a 70 by 20 dp white label under it,
            // both wired to the item's listener so tapping either opens the same screen.
            if (menuItems.get(i).title != 0) {
                Button btn = new Button(Home.this);

                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(dpToPx(Home.this, 60),
                                dpToPx(Home.this, 60));
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                btn.setLayoutParams(layoutParams);
                btn.setBackgroundResource(menuItems.get(i).icon);
                btn.setOnClickListener(menuItems.get(i).onClickListener);
                linearLayout.addView(btn);

                TextView textView = new TextView(Home.this);
                LinearLayout.LayoutParams textViewParams =
                        new LinearLayout.LayoutParams(dpToPx(Home.this, 70),
                                dpToPx(Home.this, 20));
                textViewParams.gravity = Gravity.CENTER_HORIZONTAL;
                textViewParams.setMargins(0, dpToPx(Home.this, 5), 0, 0);

                textView.setLayoutParams(textViewParams);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextColor(Color.WHITE);
                textView.setText(menuItems.get(i).title);
                textView.setOnClickListener(menuItems.get(i).onClickListener);

                // The online and lock widgets are kept so the status and command replies in
                // onResult can change their look later.
                if (menuItems.get(i).title == R.string.online) {
                    onlineButton = btn;
                    onlineText = textView;
                } else if (menuItems.get(i).title == R.string.lock) {
                    lockButton = btn;
                    lockText = textView;
                }

                linearLayout.addView(textView);
            } else {
                // The blank label has the same size and margin as a real label, so an empty cell
                // still fills a full column.
                TextView textView = new TextView(Home.this);
                LinearLayout.LayoutParams textViewParams =
                        new LinearLayout.LayoutParams(dpToPx(Home.this, 70),
                                dpToPx(Home.this, 20));
                textViewParams.gravity = Gravity.CENTER_HORIZONTAL;
                textViewParams.setMargins(0, dpToPx(Home.this, 5), 0, 0);

                textView.setLayoutParams(textViewParams);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                linearLayout.addView(textView);
            }

            row.addView(linearLayout);
        }

        // More than nine items means more than three rows, so rightPage is added as a second
        // flipper page that can be reached by swiping.
        if (menuItems.size() > 9) {
            viewFlipper.addView(rightPage);
        }
    }

    /**
     * Each resume rebuilds the menu, resets the title to the plain device name until the next
     * status reply, and starts a new polling thread.
     */
    @Override
    protected void onResume() {
        super.onResume();

        buildMenu();

        titleView.setText(AppConfig.getInstance(Home.this)
                .getSelectedDeviceName());

        // The first request is queued at once, then one every ten seconds, and only while a device
        // id above 0 is selected. Interrupting the thread during sleep throws
        // InterruptedException, which ends the loop; an interrupt at any other point sets the
        // flag, so the next sleep throws.
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        if (AppConfig.getInstance(Home.this).getSelectedDevice() > 0) {
                            // The thread only posts a message; the SOAP call and the UI updates
                            // happen in statusHandler on the thread that created it.
                            statusHandler.sendEmptyMessage(0);
                        }

                        Thread.sleep(10000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        refreshThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops polling while paused; onResume will start a fresh thread rather than reuse this
        // one.
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
    }

    /**
     * Created with the activity, so its messages run on the main thread. Each message builds a
     * GetDeviceStatus call with topic 0, sends the selected device id, time zone, alarm filter and
     * UI language, and names this activity as the listener. Any exception is only logged.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                SoapCaller caller =
                        new SoapCaller(Home.this, 0, null, "GetDeviceStatus");
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("DeviceID", AppConfig.getInstance(Home.this)
                        .getSelectedDevice());
                param.put("TimeZones", AppConfig.getInstance(Home.this)
                        .getTimeZone());
                param.put("FilterWarn", AppConfig.getInstance(Home.this)
                        .getAlarmSet());
                // Sends the two-letter language code of the current locale.
                param.put("Language", Home.this.getResources().getConfiguration().locale.getLanguage());
                caller.addListener(Home.this);
                caller.invoke(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Branches on the topic the caller was created with: 0 is a status reply, 2 is a reply to a
     * yinshen toggle, and 1 is a command reply; this class itself creates callers only with topic
     * 0.
     */
    @Override
    public void onResult(String methodName, int topic, String result) {

        try {
            if (topic == 0) {
                JSONObject obj = new JSONObject(result);
                // State 0 carries status data and 3001 forces a logout; any other state changes
                // nothing.
                int state = obj.getInt("state");
                if (state == 0) {
                    // "status" is either a plain code or a code and text joined by "-": "3-abc"
                    // gives online 3 and suffix "abc", and "2" is read directly as 2 with an empty
                    // suffix.
                    int online = 4;
                    String exp_activation = "";
                    if (obj.getString("status").indexOf("-") >= 0) {
                        String[] parmStr = obj.getString("status").split("-");
                        online = Integer.parseInt(parmStr[0]);
                        if (parmStr.length > 1) {
                            exp_activation = parmStr[1];
                        }
                    } else {
                        online = obj.getInt("status");
                    }

                    String status = "";
                    // Each known code becomes a localized word, a space and the suffix, so "1-x"
                    // gives the movement text followed by " x"; an unknown code leaves status
                    // empty.
                    switch (online) {
                        case 0:
                            status =
                                    getResources()
                                            .getString(R.string.notenabled)
                                            + " " + exp_activation;
                            break;
                        case 4:
                            status = getResources().getString(R.string.arrears)
                                    + " " + exp_activation;
                            break;
                        case 3:
                            status =
                                    getResources().getString(R.string.offline)
                                            + " " + exp_activation;
                            break;
                        case 2:
                            status =
                                    getResources().getString(R.string.stationary)
                                            + " " + exp_activation;
                            break;
                        case 1:
                            status =
                                    getResources().getString(R.string.movement)
                                            + " " + exp_activation;
                            break;
                    }

                    if (obj.has("yinshen")) {
                        // Any value other than "0" counts as on.
                        yinshenOn = !obj.getString("yinshen").equals("0");
                    }

                    String titleStatus = status;
                    // When statusX20 is present and non-empty, it is shown on a second title line.
                    if (obj.has("statusX20")
                            && obj.getString("statusX20").length() > 0) {
                        titleStatus += "\n" + obj.getString("statusX20");
                    }

                    titleView.setText(AppConfig.getInstance(Home.this)
                            .getSelectedDeviceName()
                            + " "
                            + titleStatus);

                    // A non-empty warnTxt shows the bar with the warning time before the text, and
                    // an empty one hides the bar. If warnTxt is absent, getString throws, and the
                    // catch below ends handling with the bar left as it was.
                    if (obj.getString("warnTxt") != null
                            && obj.getString("warnTxt").length() > 0) {
                        alarmLayout.setVisibility(View.VISIBLE);
                        alarmText.setText(obj.getString("warnTime") + " "
                                + obj.getString("warnTxt"));
                    } else {
                        alarmLayout.setVisibility(View.GONE);
                    }
                } else if (state == 3001) {
                    // State 3001 runs the same logout path as the menu's logout item.
                    logout();
                }
            } else if (topic == 2) {
                // Only the result "1" flips the local flag; any other reply leaves it as it is.
                if (result.equals("1")) {
                    yinshenOn = !yinshenOn;
                }
            } else if (topic == 1) {
                // Results -1 to -5 each show a matching toast; any other result is treated as
                // success and switches the lock widgets between the lock and unlock icon and
                // label.
                if (result.equals("-1")) {
                    Toast.makeText(Home.this, R.string.device_notexist, 3000)
                            .show();
                } else if (result.equals("-2")) {
                    Toast.makeText(Home.this, R.string.device_offline,
                            3000)
                            .show();
                } else if (result.equals("-3")) {
                    Toast.makeText(Home.this, R.string.command_send_failed,
                            3000)
                            .show();
                } else if (result.equals("-4")) {
                    Toast.makeText(Home.this, R.string.command_invalid,
                            3000)
                            .show();
                } else if (result.equals("-5")) {
                    Toast.makeText(Home.this, R.string.commandsave,
                            3000).show();
                } else {
                    if (lockButton.getText()
                            .toString()
                            .equals(getString(R.string.lock))) {
                        lockButton.setBackgroundResource(R.drawable.ic_unlock);
                        lockText.setText(R.string.unlock);
                    } else {
                        lockButton.setBackgroundResource(R.drawable.ic_lock);
                        lockText.setText(R.string.lock);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true claims the gesture from its first touch so the detector can go on to report a
     * fling.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    /**
     * Only horizontal distance counts, and it must be more than 100 px; for example, 400 to 250 is
     * a 150 px left swipe that shows the next page, and 250 to 400 shows the previous one.
     * Velocity and vertical movement are ignored.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        if (e1.getX() - e2.getX() > 100) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_left_out));
            viewFlipper.showNext();

            return true;
        } else if (e1.getX() - e2.getX() < -100) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_right_out));
            viewFlipper.showPrevious();

            return true;
        }
        return false;
    }

    /**
     * These callbacks take no action, and the ones that return a value return false so other
     * gestures are not consumed.
     */
    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Receives only touches that no child view has handled, so swipes that start on a menu button
     * may never reach the detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * The first back press, not auto-repeats, opens the exit dialog. Returning true for every key
     * means no key gets default handling, so back never closes the activity directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
        }
        return true;
    }

    /**
     * Confirming stops the Alert service, then calls the application-wide exit; cancelling only
     * closes the dialog.
     */
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);

        builder.setPositiveButton(R.string.confirm,
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        Intent intent = new Intent(Home.this, Alert.class);
                        intent.setPackage(Home.this.getPackageName());
                        stopService(intent);
                        Application.getInstance().exit();
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Stops the Alert service and calls the application-wide exit before opening the Login screen.
     */
    private void logout() {
        Intent intent = new Intent(Home.this, Alert.class);
        intent.setPackage(Home.this.getPackageName());
        stopService(intent);

        Application.getInstance().exit();

        Intent logoutIntent = new Intent();
        logoutIntent.setClass(Home.this, Login.class);
        Home.this.startActivity(logoutIntent);
    }
}
