/*
 * Tests the Main tab host, which holds Home, DeviceList and Message as tabs. setUp logs in as user
 * 1 with login type 0 and installs a device list built from the server's own records of devices
 * 101 to 103, so DeviceList shows exactly those three. Picking a device from the list stores it in
 * the config and switches back to tab 0, where Home loads that device. The back key asks before
 * leaving, and an intent coming from an alert opens the Message tab.
 */
package com.fw.gps.xinmai.chb.activity;

import static com.fw.gps.xinmai.chb.TestSupport.app;
import static com.fw.gps.xinmai.chb.TestSupport.config;
import static com.fw.gps.xinmai.chb.TestSupport.nextScreen;
import static com.fw.gps.xinmai.chb.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.util.Application;
import com.fw.gps.xinmai.chb.R;
import com.fw.gps.xinmai.chb.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.loggedInWithDevice(101);
        config().setLoginType(0);
        config().setUserId(1);
        config().setOuserId(1);
        // Each entry copies the server's record, so the list matches what the server answers for
        // each id.
        JSONArray devices = new JSONArray();
        for (int id : new int[] {101, 102, 103}) {
            TrackingServer.Device d = server.devices.get(id);
            devices.put(new JSONObject().put("id", d.id).put("name", d.name).put("model", d.model)
                    .put("voice", d.voice).put("cabCall", d.cabCall).put("sn", d.sn).put("sendCommand", d.sendCommand));
        }
        Application.getInstance().setDeviceList(devices, "{}");
    }

    @Test
    public void tabsDeviceBroadcastAndBackAsks() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Four tabs, with tab 0 showing Home at start.
        assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
        assertTrue(main.getCurrentActivity() instanceof Home);

        main.getTabHost().setCurrentTab(1);
        DeviceList list = (DeviceList) main.getCurrentActivity();
        ListView listView = (ListView) list.findViewById(R.id.listView);
        assertEquals(3, listView.getCount());
        list.findViewById(R.id.button_users).performClick();
        // nextScreen takes this start out of the queue, so later checks see only what follows.
        assertEquals(UserList.class.getName(), nextScreen());
        // Position 2 is the third entry, device 103; selecting it stores its id, name and model 98
        // and returns to tab 0.
        listView.performItemClick(listView, 2, 2);
        assertEquals(103, config().getSelectedDevice());
        assertEquals("Voice Car", config().getSelectedDeviceName());
        assertEquals(98, config().getSelectedDeviceModel());
        waitUntil(() -> main.getTabHost().getCurrentTab() == 0);
        Home home = (Home) main.getCurrentActivity();
        // Home is current again and its title now starts with the new device's name.
        waitUntil(() -> home.titleView.getText().toString().startsWith("Voice Car Stationary"));

        // Back does not leave at once; it opens a sure_to_exit dialog.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.sure_to_exit), message.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // other keys, such as volume, are left to the system
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void fromAlertOpensTheMessageTabWhichOpensAlarmSettings() {
        // The fromAlert extra makes Main start on tab 3, the Message tab, whose alarm button opens
        // AlarmSet.
        Main main = Robolectric.buildActivity(Main.class,
                new Intent(app(), Main.class).putExtra("fromAlert", true)).setup().get();
        assertEquals(3, main.getTabHost().getCurrentTab());
        Message message = (Message) main.getCurrentActivity();
        message.findViewById(R.id.button_alarmset).performClick();
        assertEquals(AlarmSet.class.getName(),
                nextScreen());
    }
}
