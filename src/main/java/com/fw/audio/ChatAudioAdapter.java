/*
 * Shows voice messages as chat rows and plays them on tap. A tap starts the speaker animation at
 * once and downloads the clip on a worker thread into TestRecord under the external app files
 * directory. The worker then posts the outcome to a handler on the adapter's thread, which plays
 * the file. One MediaPlayer and one timer-driven animation are shared by all rows, so tapping a
 * new clip resets the previous row's icon and replaces its playback. A long press asks for
 * confirmation, deletes the record on the server, and only then removes it from the list.
 */
package com.fw.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.R;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChatAudioAdapter extends BaseAdapter {
	/**
	 * The one player used by every row.
	 */
	private MediaPlayer player = new MediaPlayer();
	/**
	 * File the player was last started on; cleared on completion, or when a second tap on the same
	 * clip stops it.
	 */
	String playingPath = "";
	Timer mTimer = null;
	TimerTask timerTask = null;
	/**
	 * Frame counter shared across taps; each playing tick advances it through 0, 1, 2.
	 */
	int index = 1;
	/**
	 * Handler for the row whose icon is animating now; null until the first tap.
	 */
	VoiceAnimHandler animHandler = null;
	private Context context;
	private List<VoiceRecord> records;
	private LayoutInflater mInflater;
	
	public ChatAudioAdapter(Context context, List<VoiceRecord> records) {
		this.context = context;
		this.records = records;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return this.records.size();
	}

	public Object getItem(int position) {
		return this.records.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a fresh row on every call, taking the right or left layout from the record, so
	 * convertView is not reused.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		VoiceRecord vo = records.get(position);
		boolean isRight = vo.isRight();
		if (isRight) {
			convertView = mInflater.inflate(R.layout.audio_item_right, null);
		} else {
			convertView = mInflater.inflate(R.layout.audio_item_left, null);
		}
		
		final ViewHolder holder = new ViewHolder();
		holder.dateText = (TextView) convertView.findViewById(R.id.tv_sendtime);
		holder.voiceIcon = (ImageView) convertView.findViewById(R.id.iv_chatcontent);
		holder.headIcon = (ImageView) convertView.findViewById(R.id.iv_head);
		holder.lengthText = (TextView) convertView.findViewById(R.id.tv_length);
		holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
		holder.contentLayout = (RelativeLayout) convertView
				.findViewById(R.id.rl);
		holder.isRight = isRight;
		
		// 将数据显示到控件上:
		holder.dateText.setText(vo.getDate());
		
		holder.voiceIcon.setImageBitmap(null);
		if (holder.isRight) {
			holder.voiceIcon.setImageResource(R.drawable.audio_voice_left_c);
		} else {
			holder.voiceIcon.setImageResource(R.drawable.audio_voice_left_c);
		}
		// Clip length parsed from the record's time string; a non-numeric value throws here.
		int len = Integer.valueOf(vo.getTime());
		holder.contentLayout.setTag(vo.getPath());
		if (holder.contentLayout != null
				&& holder.contentLayout.getTag().equals(vo.getPath())) {
			ViewGroup.LayoutParams mParams = holder.contentLayout.getLayoutParams();
			// The bubble grows by 50 px per unit of length and is clamped to 200..450. A length of
			// 3 gives 150, raised to 200; 6 gives 300; 10 gives 500, capped at 450.
			int width = len * 50 ;
			if(width > 450){
				mParams.width = 450;
			} else if (width < 200){
				mParams.width = 200;
			} else {
				mParams.width = width;
			}			
			
			holder.contentLayout.setLayoutParams(mParams);
		}
		holder.lengthText.setText(vo.getTime() + "\"");
		holder.voiceIcon.setTag(vo.getPath());
		holder.contentLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// The animation starts before the download so the row reacts at once; until the
				// player reports playing, its ticks show the rest frame.
				startAnimation(holder.voiceIcon, holder.isRight);
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message message = new Message();
						// The local file is named after the last path segment of the URL.
						String[] pathParts=records.get(position).getPath().split("/");
						String name=pathParts[pathParts.length-1];
						int downloadResult = AudioDownloader.download(records.get(position).getPath(),"TestRecord/",name);
						// Only -1 is treated as failure; -2 (already downloaded) falls through, so
						// the existing file is played.
						if(downloadResult == -1){
							message.what=downloadResult;
						}else{
							// The record id becomes message.what, and the handler reads any value
							// other than -1 as success.
							message.what=Integer.valueOf(records.get(position).getId());
							Bundle data=new Bundle();
							data.putString("name",name);
							message.setData(data);
						}
						// Posted to the handler so that playback and view changes run on the
						// adapter's thread, not on this worker.
						handler.sendMessage(message);
					}
				}).start();
			}
		});
		
		holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View view) {
				confirmDelete(position);
				return false;
			}
		});
		return convertView;
	}

	/**
	 * Built with no Looper argument, so it is bound to the thread that constructs the adapter.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what != -1) {
				// Rebuilds the path FileStorage writes to: its base directory, then TestRecord/,
				// then the name from the bundle.
				String path = Application.getInstance().getExternalFilesDir("file").getAbsolutePath()
						+ "/TestRecord/" + message.getData().getString("name");
				playVoice(path);
			} else {
				// The timer only stops itself after playback has been seen, so a failed download
				// ends it here, as playVoice does for a clip tapped to stop or one that won't start.
				stopAnimation();
			}
		}
	};
	
	/**
	 * The position captured here is used again when the server replies, to pick the record to
	 * remove.
	 */
	private void confirmDelete(final int position){
		AlertDialog.Builder builder=new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.notice)
		.setMessage(this.context.getString(R.string.sure_to_delete))
		.setNegativeButton(this.context.getString(R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(this.context.getString(R.string.confirm), new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SoapCaller caller=new SoapCaller(context, 1, true,"DelVoice");
				HashMap<String, Object> params=new HashMap<String, Object>();
				params.put("VoiceID", records.get(position).getId());
				caller.addListener(new SoapCaller.ResultListener(){
					@Override
					public void onResult(String methodName, int actionCode,
							String result) {
						// A result of "1" marks a server-side delete; only then is the local
						// record removed and the list redrawn.
						if(result.equals("1")){
							records.remove(position);
							notifyDataSetChanged();
							Toast.makeText(context,R.string.deleteSuccess, 3000).show();
						}else{
							Toast.makeText(context, R.string.deleteFailed,3000).show();
						}
					}				
				});
				caller.invoke(params);
			}
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * Plays a local file, or stops it when it is the clip already playing. The stop path resets
	 * the animation, and so does any failure to set up the player.
	 */
	private void playVoice(String filePath) {
		try {
			if (playingPath.equals(filePath)) {
				if (player.isPlaying()) {
					player.stop();
					playingPath = "";
				}
				stopAnimation();
				return;
			}
			if (player.isPlaying()) {
				player.stop();
			}
			// reset returns the player to idle, so a new source can be set whatever state the last
			// clip left it in.
			player.reset();
			player.setDataSource(filePath);
			// prepare blocks this thread until the file is ready; an unreadable file throws into
			// the catch below.
			player.prepare();
			player.start();
			// Clearing playingPath on completion lets a finished clip be tapped again to replay
			// rather than to stop.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					playingPath = "";
				}
			});
			playingPath = filePath;
		} catch (Exception e) {
			e.printStackTrace();
			stopAnimation();
		}
	}

	/**
	 * Replaces any running animation with a new timer that ticks every 500 ms. Ticks while the
	 * player plays cycle the frames, and other ticks show the rest frame. The first tick that
	 * finds playback stopped after having seen it play cancels the timer.
	 */
	private void startAnimation(ImageView icon, boolean isRight) {
		stopTimer();
		mTimer = new Timer();
		// Sends the old row's handler to its rest frame before it is replaced, so only the tapped
		// icon animates.
		if (animHandler != null) {
			Message msg = new Message();
			msg.what = 3;
			animHandler.sendMessage(msg);
		}
		animHandler = new VoiceAnimHandler(icon, isRight);
		final Timer timer = mTimer;
		timerTask = new TimerTask() {
			public boolean wasPlaying = false;
			@Override
			public void run() {
				if (player.isPlaying()) {
					wasPlaying = true;
					// Starting from its initial 1, index runs 2, 0, 1, 2, ..., which
					// VoiceAnimHandler draws as frames b, a, a, b.
					index = (index + 1) % 3;
					Message msg = new Message();
					msg.what = index;
					animHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 3;
					animHandler.sendMessage(msg);
					if (wasPlaying) {
						// Only this task's own timer: the fields may already hold a newer one.
						timer.cancel();
					}
				}
			}
		};
		mTimer.schedule(timerTask, 0, 500);
	}

	/**
	 * Dereferences animHandler, so a prior startAnimation is needed; each caller here runs after a
	 * tap has set it.
	 */
	private void stopAnimation() {
		stopTimer();
		animHandler.sendEmptyMessage(3);
	}

	/**
	 * Cancels both the timer and its task and clears the fields; does nothing when neither exists.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
	
	/**
	 * Leaves the animation alone; once the timer has seen playback, its next tick shows the rest
	 * frame and cancels itself.
	 */
	public void stopPlayback(){
		if(player.isPlaying()){
			player.stop();
		}
	}

	/**
	 * The shared player cannot be used after release.
	 */
	public void release(){
		stopTimer();
		player.release();
	}

	/**
	 * References to one row's views, built anew in each getView call.
	 */
	public class ViewHolder {
		public TextView dateText;
		public ImageView voiceIcon;
		public ImageView headIcon;
		public TextView lengthText;
		public RelativeLayout contentLayout;
		public TextView nameText;
		public boolean isRight;
	}

	/**
	 * Draws frames on one row's icon. what 0 and 1 show frame a, 2 shows frame b, and anything
	 * else, including the 3 used to stop, shows rest frame c.
	 */
	class VoiceAnimHandler extends Handler {
		ImageView icon;
		boolean isLeft;

		public VoiceAnimHandler(ImageView icon, boolean isRight) {
			super();
			this.icon = icon;
			isLeft = !isRight;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				icon.setImageResource(isLeft ? R.drawable.audio_voice_left_a : R.drawable.audio_voice_left_a );
				break;
			case 1:
				icon.setImageResource(isLeft ? R.drawable.audio_voice_left_a : R.drawable.audio_voice_left_a );
				break;
			case 2:
				icon.setImageResource(isLeft ? R.drawable.audio_voice_left_b : R.drawable.audio_voice_left_b );
				break;
			default:
				icon.setImageResource(isLeft ? R.drawable.audio_voice_left_c : R.drawable.audio_voice_left_c );
				break;
			}
		}
	}

}
