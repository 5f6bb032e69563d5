package com.fw.gps.xinmai.chb.activity;

import static com.fw.gps.xinmai.chb.TestSupport.app;
import static com.fw.gps.xinmai.chb.TestSupport.config;
import static com.fw.gps.xinmai.chb.TestSupport.nextScreen;
import static com.fw.gps.xinmai.chb.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.xinmai.chb.R;
import com.fw.gps.xinmai.chb.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
    }

    private Setting open(int deviceId) throws InterruptedException {
        TestSupport.loggedInWithDevice(deviceId);
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return setting;
    }

    private static List<String> rows(Setting setting) {
        ListView listView = (ListView) setting.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            rows.add(((TextView) row.findViewById(R.id.textView_name)).getText().toString());
        }
        return rows;
    }

    private static Dialog tap(Setting setting, int title) {
        ListView listView = (ListView) setting.findViewById(R.id.listView);
        int position = rows(setting).indexOf(setting.getString(title));
        listView.performItemClick(listView, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static Spinner spinnerIn(View view) {
        if (view instanceof Spinner) return (Spinner) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = spinnerIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void commandIsSentAnsweredAndItsValuePrefillsTheNextDialog() throws Exception {
        Setting setting = open(101);
        AlertDialog dialog = (AlertDialog) tap(setting, R.string.automatic_fortification);
        Spinner spinner = spinnerIn(dialog.getWindow().getDecorView());
        assertEquals(0, spinner.getSelectedItemPosition());
        spinner.setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String success = setting.getString(R.string.commandsendsuccess);
        waitUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", server.devices.get(101).settings.get("X3ZDSF"));

        // The reload after the answer shows its own progress dialog, which holds no spinner.
        waitUntil(() -> {
            Spinner reopened = spinnerIn(tap(setting, R.string.automatic_fortification).getWindow().getDecorView());
            return reopened != null && reopened.getSelectedItemPosition() == 1;
        });

        setting.findViewById(R.id.button_list).performClick();
        assertEquals(SettingRecord.class.getName(), nextScreen());
        tap(setting, R.string.change_password);
        assertEquals(Password.class.getName(), nextScreen());
    }

    @Test
    public void unansweredCommandTimesOutAfterItsPolls() throws Exception {
        server.devices.get(101).answersCommands = false;
        Setting setting = open(101);
        ((AlertDialog) tap(setting, R.string.setfence)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String timeout = setting.getString(R.string.commandsendtimeout);
        waitUntil(() -> timeout.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineDeviceIsTold() throws Exception {
        Setting setting = open(104);
        ((AlertDialog) tap(setting, R.string.setfence)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String offline = setting.getString(R.string.device_offline);
        waitUntil(() -> offline.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void permissionFlagsGateOilRows() throws Exception {
        Setting setting = open(101);
        config().setCommand("0-1-1-1-1-1");
        Dialog before = ShadowDialog.getLatestDialog();
        assertSame(before, tap(setting, R.string.oiloff));
        Dialog oilOn = tap(setting, R.string.oilon);
        assertNotSame(before, oilOn);
        config().setCommand("0-1");
        assertNotSame(oilOn, tap(setting, R.string.oiloff));
    }

    @Test
    public void rowsFollowTheModel() throws Exception {
        List<String> obd = rows(open(101));
        assertEquals(13, obd.size());
        assertTrue(obd.contains(app().getString(R.string.SOS_contact_num_1)));
        assertEquals(app().getString(R.string.penetrate), obd.get(12));

        List<String> voice = rows(open(103));
        assertFalse(voice.contains(app().getString(R.string.SOS_contact_num_1)));
        assertEquals(10, voice.size());

        server.devices.get(104).model = 72;
        List<String> tilt = rows(open(104));
        assertFalse(tilt.contains(app().getString(R.string.oilon)));
        assertTrue(tilt.contains(app().getString(R.string.slope_angel_setting)));
        assertEquals(List.of(app().getString(R.string.setfence), app().getString(R.string.slope_angel_setting),
                app().getString(R.string.change_password)), tilt);
    }
}
