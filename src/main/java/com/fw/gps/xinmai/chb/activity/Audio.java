/*
 * Shows a device's voice recordings as a chat list and lets the user ask the device to record.
 * Every SOAP call reports back to onResult, which branches on a request code: a paged history
 * load, a poll for recordings newer than mLatestVoiceId, a command send, and repeated queries for
 * that command's response. While the screen is resumed, a background thread posts to a main-thread
 * Handler every 5 s to run the new-recording poll, and pulling the list to refresh loads the next
 * history page. A sent command shows a blocking progress dialog. The dialog closes on a response,
 * after four unanswered queries, on an error state, or after 50 s.
 */
package com.fw.gps.xinmai.chb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.fw.audio.ChatAudioAdapter;
import com.fw.audio.MListView;
import com.fw.audio.VoiceRecord;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends BaseActivity implements View.OnClickListener, SoapCaller.ResultListener {
	
	/**
	 * Shared with mAdapter, which renders it. History pages are added at the front and polled
	 * recordings at the end, and notifyDataSetChanged must follow each change.
	 */
	private List<VoiceRecord> mVoiceList = new ArrayList<VoiceRecord>();
	private MListView mListView;
	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	
	private ChatAudioAdapter mAdapter;
	private int mDeviceId;			//device id
	/**
	 * A value of -1 means no history reply has arrived yet and blocks polling. A history reply
	 * with no records sets it to 0 so polling can still start.
	 */
	private int mLatestVoiceId = -1;		//latest voice id
	
	// polls for new voice records every 5s
	private Thread mThread = null;
	
	/**
	 * The history page requested next; it starts at 1 and grows by one on each pull to refresh.
	 */
	private int mPageNo = 1;
	/**
	 * Set while a pull-to-refresh load is pending, so its reply closes the refresh header instead
	 * of scrolling to the end.
	 */
	private boolean isRefresh = false;
	
	/**
	 * Device model, used only to choose the record command; onCreate fills it in.
	 */
	private int deviceModel = 0;
	
	Timer timer;
	
	/**
	 * Counts the repeat GetResponse queries already made for commandId; it is reset to 0 for each
	 * new command.
	 */
	private int retryCount;
	private int commandId;
	
	/**
	 * Request codes handed to SoapCaller; each one marks which branch of onResult handles the
	 * reply.
	 */
	private final int typeVoiceList = 0;
	private final int typeNewVoice = 2;
	private final int typeSendCommand = 5;
	private final int typeCommandResponse = 4;
	
	/**
	 * Created during field initialisation, so it runs on the main thread. Each message from the
	 * polling thread triggers one new-recording poll.
	 */
	private Handler handler = new Handler() {  
		
		@Override  
		public void handleMessage(android.os.Message msg) {  
			try {
				super.handleMessage(msg); 
				
				fetchNewVoice();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}; 
	
	/**
	 * Shows the non-cancelable wait dialog and stores it in mProgressDialog, which the timeout
	 * task and dismissHandler test for null.
	 */
	private Handler progressHandler= new Handler() {  
		
		@Override  
		public void handleMessage(android.os.Message msg) {  
			try {
				super.handleMessage(msg);
				
				mProgressDialog = new ProgressDialog(Audio.this);
				mProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.show();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}; 
	
	/**
	 * Closes the wait dialog and clears the field, so a later dismissal does nothing.
	 */
	private Handler dismissHandler= new Handler() {  
		
		@Override  
		public void handleMessage(android.os.Message msg) {  
			try {
				super.handleMessage(msg);
				
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}; 
	
	/**
	 * Queries whether the device has answered commandId. It is posted once after the send, then
	 * again with a 5 s delay for each retry.
	 */
	private Handler responseHandler= new Handler() {  
		
		@Override  
		public void handleMessage(android.os.Message msg) {  
			try {
				super.handleMessage(msg);
				
				SoapCaller soapCaller = new SoapCaller(Audio.this, typeCommandResponse, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", AppConfig.getInstance(Audio.this).getTimeZone());
				soapCaller.addListener(Audio.this);
				soapCaller.invokeWithCallback(params);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.audio);
		
        // For login type 0, the model is looked up in the cached device list by the selected
        // device id; a list with no match leaves it at 0.
        if (AppConfig.getInstance(this).getLoginType() == 0) {
        	for (int i = 0; i < Application.getDeviceList().length(); i++) {
        		try 
        		{
			    	JSONObject json = Application.getDeviceList().getJSONObject(i);
			    	if (AppConfig.getInstance(this).getSelectedDevice() == json.getInt("id")) {
			    		deviceModel = json.getInt("model");
			    		break;
			    	}
        		} catch (JSONException e) 
				{
        			e.printStackTrace();
				}
        		
        	}
        }
        else {
        	deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
        }

		mActivity = this;
		
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_command).setOnClickListener(this);
		
		// A DeviceID extra, if present, overrides the selected device.
		mDeviceId = getIntent().getIntExtra("DeviceID", -1);
		if (mDeviceId == -1)
			mDeviceId = AppConfig.getInstance(mActivity).getSelectedDevice();
		
		// Get voice recording list
		fetchVoiceList();
		
		mListView = (MListView)findViewById(R.id.listview);
		mAdapter = new ChatAudioAdapter(this, mVoiceList);
		mListView.setAdapter(mAdapter);
		mListView.setSelection(mListView.getCount()-1);
		// Each pull requests the following page and marks its reply as a refresh.
		mListView.setOnRefreshListener(new MListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() 
			{
				mPageNo++;
				fetchVoiceList();
				isRefresh = true;
			}
		});
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
		
			break;
			
		case R.id.btn_command:
			// Model 182 sends REC at once with no parameter. Other models first pick a 30 or 60
			// second SREC duration from a dialog.
			if(deviceModel==182) {
				sendCommand("REC", "");
			}
			else {
				LinearLayout itemLayout = new LinearLayout(this);
				itemLayout.setOrientation(LinearLayout.VERTICAL);
				itemLayout.setPadding(50, 20, 50, 0);
				
				String[] dataArray = { "30" + getString(R.string.second), "1" + getString(R.string.minute) };
				ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataArray);
				final Spinner durationSpinner = new Spinner(this);
		        durationSpinner.setAdapter(durationAdapter);
	        	itemLayout.addView(durationSpinner);
	        	
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setTitle(R.string.long_audio)
	        		.setView(itemLayout)
            		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							
						@Override
						public void onClick(final DialogInterface dialog, int which) {
								
							dialog.dismiss();
						}
					})
            		.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							// The spinner position maps to a seconds value, and any unexpected
							// position falls back to 30.
							String time = "30";
							switch (durationSpinner.getSelectedItemPosition()) {
							case 0:
								time = "30";
								break;

							case 1:
								time = "60";
								break;
							default:
								time = "30";
								break;
							}
								
							sendCommand("SREC", time);
						}
					});
	        	builder.create();   
				builder.show();
			}
			
			break;
			
		default:
			break;
		}
	}
	
	private void fetchVoiceList() {
		SoapCaller soapCaller = new SoapCaller(this, typeVoiceList, null, "GetVoiceList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", mDeviceId);
		params.put("PageNo", mPageNo);
		params.put("PageCount", 30);
		soapCaller.addListener(this);
		soapCaller.invoke(params);
	}
	

	/**
	 * Asks for recordings after mLatestVoiceId; handler calls it every 5 s while the screen is
	 * resumed.
	 */
	private void fetchNewVoice() {
		// voice list not loaded yet
		if (mLatestVoiceId == -1)
			return;
		
		SoapCaller soapCaller = new SoapCaller(Audio.this, typeNewVoice, false, "GetVoiceNew");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", mDeviceId);
		params.put("VoiceId", mLatestVoiceId);
		soapCaller.addListener(Audio.this);
		soapCaller.invoke(params);
	}
	
	/**
	 * The reply is either a negative error code or the new command's id, and the typeSendCommand
	 * branch of onResult handles it.
	 */
	private void sendCommand(String commandString, String parameter) {
		SoapCaller soapCaller = new SoapCaller(this, typeSendCommand, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", mDeviceId);
		params.put("CommandType", commandString);
		params.put("Model", 0);
		params.put("Paramter", parameter);
		soapCaller.addListener(Audio.this);
		soapCaller.invoke(params);		
	}
	
	@Override
	public void onResult(String soapMethodName, int requestCode, String result) 
	{
		try {
			if (requestCode == typeVoiceList) {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					// get voice recording record
					JSONArray jsonArray = json.getJSONArray("arr");
					// Each record is inserted at index 0, so the page ends up in reverse order of
					// arr and above anything already listed.
					for (int i = 0; i < jsonArray.length(); i++) {
						json = jsonArray.getJSONObject(i);
						
						VoiceRecord voiceRecord = new VoiceRecord();
						voiceRecord.setId(json.getString("VoiceId"));
						// Set the largest id of phonetic record of single page
						if(mVoiceList.size() == 0)
							mLatestVoiceId = Integer.parseInt(voiceRecord.getId());
						voiceRecord.setPath(json.getString("Path"));
						voiceRecord.setDate(json.getString("CreateTime"));
						voiceRecord.setTime(json.getString("Length"));
						
						if(json.getString("Source").equals("1")) {
							voiceRecord.setRight(false);
						}
						else {
							voiceRecord.setRight(true);
						}
						
						// Set the largest id of phonetic record of single page
						if(mVoiceList.size() == 0)
							mLatestVoiceId = Integer.parseInt(voiceRecord.getId());
						
						mVoiceList.add(0, voiceRecord);
					}
					
					mAdapter.notifyDataSetChanged();
					
					// A refresh keeps the scroll position and closes the header, while the first
					// load scrolls to the last entry.
					if(isRefresh) {
						mListView.finishRefresh();
						isRefresh = false;
					}
					else {
						mListView.setSelection(mListView.getCount()-1);
					}
				}
				else if (state == 2002) {
					Toast.makeText(this, R.string.no_result , 3000).show();
					
					if(isRefresh) {
						mListView.finishRefresh();
						isRefresh = false;
					}
					
					if(mLatestVoiceId == -1)
						mLatestVoiceId = 0;
				}
			}
			else if (requestCode == typeNewVoice) {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					JSONArray jsonArray = json.getJSONArray("arr");
					for (int i = 0; i < jsonArray.length(); i++) {
						json = jsonArray.getJSONObject(i);
						
						VoiceRecord voiceRecord = new VoiceRecord();
						voiceRecord.setId(json.getString("VoiceId"));
						voiceRecord.setPath(json.getString("Path"));
						voiceRecord.setDate(json.getString("CreateTime"));
						if(json.getString("Source").equals("1")) {
							voiceRecord.setRight(false);
						}
						else {
							voiceRecord.setRight(true);
						}
						// Polled records get a fixed length of "60" rather than a length taken
						// from the reply.
						voiceRecord.setTime("60");
						
						// Updated per record, so the last record in arr becomes the starting point
						// of the next poll.
						mLatestVoiceId = Integer.parseInt(voiceRecord.getId());
						mVoiceList.add(voiceRecord);
					}
					
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount()-1);
				}
			}
			else if(requestCode == typeSendCommand) {
				// Results -1 to -5 each map to an error toast. Any other reply is parsed as the
				// command id, so it must be an integer.
				if(result.equals("-1")) {
					Toast.makeText(this, R.string.device_notexist , 3000).show();
				}
				else if(result.equals("-2")) {
					Toast.makeText(this, R.string.device_offline , 3000).show();
				}
				else if(result.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed , 3000).show();
				}
				else if(result.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid , 3000).show();
				}
				else if(result.equals("-5")) {
					Toast.makeText(this, R.string.commandsave , 3000).show();
				}
				else {
					// Any timer from an earlier command is cancelled first, so only one 50 s
					// timeout is pending.
					progressHandler.sendEmptyMessage(0);
					
					if(timer != null) {
						timer.cancel();
						timer.purge();
					}
					
					timer = new Timer();
					// Overall 50 s limit on waiting for a response. The timeout toast and
					// dismissal happen on the UI thread, and only if the dialog is still open.
					timer.schedule(new TimerTask() {
	                    @Override
	                    public void run() {   
	                    	runOnUiThread(new Runnable() {
	                    		@Override
	                    		public void run() {
	                    			if(mProgressDialog != null) {
	                    				Toast.makeText(Audio.this, R.string.commandsendtimeout, 3000).show();
	                    				
	                    				dismissHandler.sendEmptyMessage(0);
	                    			}
	                    		}
	                    	});
	                    	
	                    	timer.cancel();
	                    	timer.purge();
	                    	timer = null;
	                    }
	                }, 50 * 1000);
					
					retryCount = 0;
					commandId = Integer.parseInt(result);
					
					responseHandler.sendEmptyMessage(0);
				}
			}
			else if(requestCode == typeCommandResponse) {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					int isresponse = json.getInt("isResponse");
					if(isresponse == 0) {
						// retryCount goes 1, 2, 3 on the first three unanswered replies. The
						// fourth unanswered reply ends the wait with the timeout toast, so at most
						// four queries are made, about 5 s apart.
						if(retryCount < 3) {
							retryCount++;
							
							responseHandler.sendEmptyMessageDelayed(0, 5000);
						}
						else {
							Toast.makeText(this, R.string.commandsendtimeout, 3000).show();
							
							if(timer != null) {
								timer.cancel();
								timer.purge();
							}
							
							dismissHandler.sendEmptyMessage(0);
						}
					}
					else {
						Toast.makeText(this, R.string.commandsendsuccess, 3000).show();
						
						if(timer != null) {
							timer.cancel();
							timer.purge();
						}
						
						dismissHandler.sendEmptyMessage(0);
					}
				}
				else if(state == 2002) {
					if(timer != null) {
						timer.cancel();
						timer.purge();
					}
					
					dismissHandler.sendEmptyMessage(0);
					
					Toast.makeText(this, R.string.no_result , 3000).show();
				}
				else {
					if(timer != null) {
						timer.cancel();
						timer.purge();
					}
					
					dismissHandler.sendEmptyMessage(0);
					
					Toast.makeText(this, R.string.getdataerror , 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		
		// A new thread is started on each resume, and it posts to handler every 5 s until
		// interrupted.
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try 
				{
					while (true)
					{
						handler.sendEmptyMessage(0);
						Thread.sleep(5000);
					}
				} catch (InterruptedException ex) {ex.printStackTrace();}
			}
		});
		mThread.start();
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Interrupting ends the loop, because the pending or next Thread.sleep throws
		// InterruptedException.
		if(mThread != null)
			mThread.interrupt();
		
		mAdapter.stopPlayback();
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A command still waiting for its response stops polling and timing out with the screen.
		if(timer != null)
			timer.cancel();
		// Drops any queued delayed GetResponse query, so no retry runs after the screen is gone.
		responseHandler.removeMessages(0);
		mAdapter.release();
		
		super.onDestroy();
	}
}
