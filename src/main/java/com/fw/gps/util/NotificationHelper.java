/*
 * Posts app notifications whose sound and vibration follow the two alert flags stored in
 * AppConfig. From API 26 on these are fixed per channel, so createNotificationChannels has to run
 * before showNotification to register one high-importance channel for each of the four
 * sound/vibration combinations; showNotification then picks the channel matching the current
 * flags. Below API 26 the same flags are applied directly to each notification through
 * NotificationCompat. Channel ids are built from AppConfig.channelPrefix, so both methods depend
 * on that prefix being the same.
 */
package com.fw.gps.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fw.gps.xinmai.chb.R;

@TargetApi(26)
public class NotificationHelper{
	/**
	 * Does nothing below API 26. Each channel id doubles as its visible name. Creating a channel
	 * whose id already exists leaves its sound and vibration as first created.
	 */
	public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Uri soundUri = Uri.parse("android.resource://"+context.getPackageName() + "/2131558400");
            String hasSoundHasVibration = AppConfig.channelPrefix+"-hasSound-hasVibration";
            NotificationChannel hasSH = new NotificationChannel(hasSoundHasVibration, hasSoundHasVibration,
                    NotificationManager.IMPORTANCE_HIGH);
            hasSH.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            hasSH.enableVibration(true);
            // The pattern waits 100 ms, vibrates for 200 ms, then pauses for 300 ms.
            hasSH.setVibrationPattern(new long[]{100, 200, 300});
            notificationManager.createNotificationChannel(hasSH);
            String noSoundNoVibration = AppConfig.channelPrefix+"-noSound-noVibration";
            NotificationChannel noSNV = new NotificationChannel(noSoundNoVibration, noSoundNoVibration,
                    NotificationManager.IMPORTANCE_HIGH);
            // A null sound makes the channel silent; leaving the sound unset would keep the
            // default notification sound.
            noSNV.setSound(null, null);
            noSNV.enableVibration(false);
            notificationManager.createNotificationChannel(noSNV);
            String hasSoundNoVibration = AppConfig.channelPrefix+"-hasSound-noVibration";
            NotificationChannel hasSNV = new NotificationChannel(hasSoundNoVibration, hasSoundNoVibration,
                    NotificationManager.IMPORTANCE_HIGH);
            hasSNV.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            hasSNV.enableVibration(false);
            notificationManager.createNotificationChannel(hasSNV);
            String noSoundHasVibration = AppConfig.channelPrefix+"-noSound-hasVibration";
            NotificationChannel noSHV = new NotificationChannel(noSoundHasVibration, noSoundHasVibration,
                    NotificationManager.IMPORTANCE_HIGH);
            noSHV.setSound(null, null);
            noSHV.enableVibration(true);
            noSHV.setVibrationPattern(new long[]{100, 200, 300});
            notificationManager.createNotificationChannel(noSHV);
        }
    }
	public static void showNotification(Context context, String title, String content, Intent intent, int id) {
		
		// Using id as the request code gives each notification id its own PendingIntent;
		// FLAG_UPDATE_CURRENT replaces the extras of one already made with the same id and an
		// equal intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = null;
		boolean vibration = AppConfig.getInstance(context).isAlertVibration();
        boolean soundAlert=AppConfig.getInstance(context).isAlertSound();
		if (Build.VERSION.SDK_INT >= 26) {
			
			// The four branches below cover every combination of the two flags, so this initial
			// value is always replaced.
			String channelId = AppConfig.channelPrefix+"-hasSound-hasVibration";
			if (vibration && soundAlert){ 
				channelId = AppConfig.channelPrefix+"-hasSound-hasVibration";
        	}else if (!vibration && !soundAlert){
        		channelId = AppConfig.channelPrefix+"-noSound-noVibration";
        	}else if (!vibration && soundAlert){
        		channelId = AppConfig.channelPrefix+"-hasSound-noVibration";
        	}else if (vibration && !soundAlert){
        		channelId = AppConfig.channelPrefix+"-noSound-hasVibration";
        	}
			notification = new Notification.Builder(context).setChannelId(channelId).setContentTitle(title).setContentText(content)
					.setSmallIcon(R.drawable.icon)
					.setContentIntent(pendingIntent).setAutoCancel(true).build();
			
			if (vibration)
            {
				notification.defaults = Notification.DEFAULT_VIBRATE;
            }
            if (soundAlert)
            {
            	Uri soundUri = Uri.parse("android.resource://"+context.getPackageName() + "/2131558400");
            	notification.sound = soundUri;
            }

		} else {
			// Below API 26 sound and vibration are set on each notification, so a change to the
			// flags takes effect from the next notification.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setContentTitle(title).setContentText(content)
					.setSmallIcon(R.drawable.icon)
					.setContentIntent(pendingIntent).setAutoCancel(true);
			if (vibration)
            {
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            if (soundAlert)
            {
            	Uri soundUri = Uri.parse("android.resource://"+context.getPackageName() + "/2131558400");
            	mBuilder.setSound(soundUri);
            }
			notification = mBuilder.build();
		}
		// Posting again with the same id replaces the earlier notification instead of adding a
		// second one.
		notificationManager.notify(id, notification);
	}
	
}
