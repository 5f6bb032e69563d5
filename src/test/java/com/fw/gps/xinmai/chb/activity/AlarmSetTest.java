/*
 * Checks that AlarmSet's check boxes write AppConfig. Each alarm is one character of the alarm set
 * string, and turning the master switch off clears the sound and vibration settings and their
 * boxes.
 */
package com.fw.gps.xinmai.chb.activity;

import static com.fw.gps.xinmai.chb.TestSupport.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.fw.gps.xinmai.chb.R;
import com.fw.gps.xinmai.chb.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmSetTest {
    @Test
    public void switchesWriteFlagsAndMasterOffForcesSoundAndVibrationOff() throws Exception {
        // Resetting the AppConfig singleton gives this test fresh preferences.
        TestSupport.server();
        // A '1' marks an alarm as unchecked. Here index 1 (offline) is off and index 2 (speeding)
        // is on.
        config().setAlarmSet("0100");
        AlarmSet set = Robolectric.buildActivity(AlarmSet.class).setup().get();
        CheckBox offline = (CheckBox) set.findViewById(R.id.checkBox_alarmOffline);
        CheckBox speeding = (CheckBox) set.findViewById(R.id.checkBox_alarmSpeeding);
        CheckBox sound = (CheckBox) set.findViewById(R.id.checkBox_alertSound);
        CheckBox vibration = (CheckBox) set.findViewById(R.id.checkBox_alertVibration);
        assertFalse(offline.isChecked());
        assertTrue(speeding.isChecked());

        speeding.performClick();
        // Unchecking speeding sets index 2 to '1'. Checking offline then sets index 1 to '0',
        // which gives 0010.
        assertEquals("0110", config().getAlarmSet());
        offline.performClick();
        assertEquals("0010", config().getAlarmSet());

        set.findViewById(R.id.checkBox_alarmAlert).performClick();
        // Turning the master switch off also turns sound and vibration off, unchecks sound and
        // disables vibration.
        assertFalse(config().isAlarmAlert());
        assertFalse(config().isAlertSound());
        assertFalse(config().isAlertVibration());
        assertFalse(sound.isChecked());
        assertFalse(vibration.isEnabled());

        set.findViewById(R.id.checkBox_alarmAlert).performClick();
        assertTrue(sound.isEnabled());
        sound.performClick();
        // With the master switch back on, sound can be enabled by itself while vibration stays
        // off.
        assertTrue(config().isAlertSound());
        assertFalse(config().isAlertVibration());
    }
}
