/*
 * Drives the device info, user info, alarm switch and wireless lock screens under Robolectric
 * against a TrackingServer, checking both what each screen shows and what reaches the server. Each
 * test sets up a logged-in session for one device id before building its activity, because setup()
 * creates and resumes the activity at once and its loading starts then. Replies come back off the
 * main thread, so each test waits with waitUntil for a visible result before it checks anything
 * else. Some tests build the same screen a second time to show that a change was stored on the
 * server and not only drawn on the first screen.
 */
package com.fw.gps.xinmai.chb.activity;

import static com.fw.gps.xinmai.chb.TestSupport.config;
import static com.fw.gps.xinmai.chb.TestSupport.text;
import static com.fw.gps.xinmai.chb.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.gps.xinmai.chb.R;
import com.fw.gps.xinmai.chb.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    /**
     * Server handle from TestSupport; tests read and change its devices map directly to see what
     * the screens sent.
     */
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
    }

    @Test
    public void deviceInfoIsEditedSavedAndKept() throws Exception {
        TestSupport.loggedInWithDevice(103);
        DeviceInfo info = Robolectric.buildActivity(DeviceInfo.class).setup().get();
        // The name label fills in only when the device reply has arrived, so this wait guards
        // every check after it; device 103 is the one whose screen shows both the call row and the
        // second SMS row.
        waitUntil(() -> text(info, R.id.textView_devicename).equals("Voice Car"));
        assertEquals("86801000103", text(info, R.id.textView_devicesn));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_YunCall1).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_SMSPhone2).getVisibility());

        // The save button also toggles editing: the first click only switches to the edit fields,
        // as the now visible name editor shows.
        info.findViewById(R.id.TextView_save).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.editText_devicename).getVisibility());
        ((EditText) info.findViewById(R.id.editText_devicecarno)).setText("OBD-101");
        // OBD-101 is already the plate of device 101, so saving it must fail with the carno_exists
        // toast and leave the screen in edit mode.
        info.findViewById(R.id.TextView_save).performClick();
        String taken = info.getString(R.string.carno_exists);
        waitUntil(() -> taken.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, info.findViewById(R.id.editText_devicename).getVisibility());

        ((EditText) info.findViewById(R.id.editText_devicecarno)).setText("NEW-1");
        ((EditText) info.findViewById(R.id.editText_devicename)).setText(" Renamed ");
        // The name is typed with spaces around it; the shown "Renamed" proves the value is trimmed
        // before it is saved and displayed.
        info.findViewById(R.id.TextView_save).performClick();
        // The button label turning back to edit marks the end of a successful save, after which
        // the label and toast are checked.
        waitUntil(() -> text(info, R.id.TextView_save).equals(info.getString(R.string.edit)));
        assertEquals("Renamed", text(info, R.id.textView_devicename));
        assertEquals(info.getString(R.string.saveSucess), ShadowToast.getTextOfLatestToast());

        // A second screen loads from the server again, so matching values prove the change was
        // stored.
        DeviceInfo again = Robolectric.buildActivity(DeviceInfo.class).setup().get();
        waitUntil(() -> text(again, R.id.textView_devicename).equals("Renamed"));
        assertEquals("NEW-1", text(again, R.id.textView_devicecarno));
    }

    @Test
    public void userInfoShowsTheProfile() throws Exception {
        TestSupport.loggedInWithDevice(101);
        // The user id is set after the login helper so the profile request is for user 1, whose
        // profile the checks below expect.
        config().setUserId(1);
        UserInfo info = Robolectric.buildActivity(UserInfo.class).setup().get();
        waitUntil(() -> text(info, R.id.textView_customername).equals("Demo Fleet"));
        assertEquals("demo", text(info, R.id.textView_username));
        assertEquals("demo@fleet.example", text(info, R.id.textView_email));
    }

    @Test
    public void alarmSwitchesLoadAllOnAndAToggleIsKept() throws Exception {
        TestSupport.loggedInWithDevice(103);
        AlarmSet2 alarms = Robolectric.buildActivity(AlarmSet2.class).setup().get();
        CheckBox door = (CheckBox) alarms.findViewById(R.id.checkBox_illegal_door_opening_alarm);
        CheckBox offline = (CheckBox) alarms.findViewById(R.id.checkBox_offline_alarm_for_30_minutes);
        // Waiting until initializing clears means the boxes hold the loaded settings before they
        // are read or clicked.
        waitUntil(() -> !alarms.initializing);
        assertTrue(door.isChecked());
        assertTrue(offline.isChecked());

        door.performClick();
        // The warn string has one dash-separated flag per alarm; unchecking the door alarm clears
        // only the first, giving 0 followed by eight 1s.
        waitUntil(() -> "0-1-1-1-1-1-1-1-1".equals(server.devices.get(103).warnStr));
        AlarmSet2 again = Robolectric.buildActivity(AlarmSet2.class).setup().get();
        waitUntil(() -> !again.initializing);
        assertFalse(((CheckBox) again.findViewById(R.id.checkBox_illegal_door_opening_alarm)).isChecked());
        // The trailer box staying on shows that the click changed only its own flag.
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox_trailer_alarm)).isChecked());
    }

    @Test
    public void wirelessLockShowsBatteryAndToggles() throws Exception {
        TestSupport.loggedInWithDevice(102);
        WLLock lock = Robolectric.buildActivity(WLLock.class).setup().get();
        // The battery text marks that the lock state has loaded; device 102 starts unlocked, so
        // the button offers lock.
        waitUntil(() -> text(lock, R.id.tv_bat).equals("85%"));
        assertEquals(lock.getString(R.string.has_unlock), text(lock, R.id.tv_state));
        assertEquals(lock.getString(R.string.lock), text(lock, R.id.btn_lock));

        // Each click flips the lock on the server and relabels the button for the opposite action,
        // so two clicks return to the start.
        lock.findViewById(R.id.btn_lock).performClick();
        waitUntil(() -> text(lock, R.id.tv_state).equals(lock.getString(R.string.has_lock)));
        assertTrue(server.devices.get(102).locked);
        assertEquals(lock.getString(R.string.unlock), text(lock, R.id.btn_lock));

        lock.findViewById(R.id.btn_lock).performClick();
        waitUntil(() -> text(lock, R.id.tv_state).equals(lock.getString(R.string.has_unlock)));
        assertFalse(server.devices.get(102).locked);
    }
}
