package com.fw.gps.xinmai.chb.service;

import static com.fw.gps.xinmai.chb.TestSupport.app;
import static com.fw.gps.xinmai.chb.TestSupport.config;
import static com.fw.gps.xinmai.chb.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fw.gps.util.NotificationHelper;
import com.fw.gps.xinmai.chb.TestSupport;
import com.fw.gps.xinmai.chb.activity.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private TrackingServer server;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.loggedInWithDevice(101);
        NotificationHelper.createNotificationChannels(app());
        notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void newWarningGivesOneNotificationThatOpensTheMessageTab() throws Exception {
        config().setAlertVibration(false);
        Alert alert = Robolectric.buildService(Alert.class).create().get();
        waitUntil(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("CAB-hasSound-noVibration", notification.getChannelId());
        assertEquals("OBD Car", notification.extras.getString(Notification.EXTRA_TITLE));
        String warning = server.devices.get(101).warnTime + " Vibration alarm";
        assertEquals(warning, notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromAlert", false));

        String reply = "{\"state\":0,\"warnTxt\":\"Vibration alarm\",\"warnTime\":\""
                + server.devices.get(101).warnTime + "\"}";
        alert.onResult("GetDeviceStatus", 0, reply);
        assertEquals(1, notifications.size());
        config().setAlarmAlert(false);
        alert.onResult("GetDeviceStatus", 0, reply.replace("Vibration", "Speeding"));
        assertEquals(1, notifications.size());
        alert.onDestroy();
    }

    @Test
    public void filteredWarningGivesNone() throws Exception {
        config().setAlarmSet("1000");
        Robolectric.buildService(Alert.class).create();
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }
}
