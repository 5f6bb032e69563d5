/*
 * Exercises the Home screen under Robolectric: the title and warning strip built from server
 * status, a side menu whose entries depend on the device and the config, logout, an expired
 * session and the page swipe. open logs in with a device and then builds Home, so the title and
 * menu reflect that device. labels walks a view tree and collects every non-empty text, and
 * menuEntry finds a menu view by its string resource. Tests that change a server device record do
 * so before open, because Home reads the record while it is being built.
 */
package com.fw.gps.xinmai.chb.activity;

import static com.fw.gps.xinmai.chb.TestSupport.app;
import static com.fw.gps.xinmai.chb.TestSupport.config;
import static com.fw.gps.xinmai.chb.TestSupport.nextScreen;
import static com.fw.gps.xinmai.chb.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.gps.xinmai.chb.R;
import com.fw.gps.xinmai.chb.TestSupport;
import com.fw.gps.xinmai.chb.service.Alert;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
    }

    /**
     * Login state has to be in place before buildActivity, because setup() runs creation at once
     * and Home reads the selected device then.
     */
    private Home open(int deviceId) {
        TestSupport.loggedInWithDevice(deviceId);
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    /**
     * Depth-first: each non-empty TextView text is added, buttons included since they are
     * TextViews, then each child is visited; out is returned as well so a call can be used inline.
     */
    private static List<String> labels(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                labels(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static View menuEntry(Home home, int title) {
        ArrayList<View> found = new ArrayList<>();
        // Only the left page is searched; found.get(0) throws when no view has that title, so a
        // missing entry fails the test.
        home.leftPage.findViewsWithText(found, home.getString(title), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void titleShowsStatusAndWarningAndMenuLogsOut() throws Exception {
        Home home = open(101);
        // Opening Home must start the Alert service; peek leaves the intent in the queue.
        assertEquals(Alert.class.getName(), shadowOf(app()).peekNextStartedService().getComponent().getClassName());
        // The title joins the device name, its moving state and an ACC line, with a newline before
        // the ACC part.
        waitUntil(() -> home.titleView.getText().toString().equals("OBD Car Moving \nACC ON"));
        assertEquals(View.VISIBLE, home.alarmLayout.getVisibility());
        // The warning strip shows the server's warn time, a space, then the warning text.
        assertEquals(server.devices.get(101).warnTime + " Vibration alarm", home.alarmText.getText().toString());

        menuEntry(home, R.string.logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirmed logout run before its effects are checked: the
        // Alert service stopped, Home finishing and Login started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Alert.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals(Login.class.getName(), nextScreen());
    }

    @Test
    public void menuFollowsTheDevice() {
        // With map type 1 the OBD menu lacks navigation and user info; the voice case below
        // switches to type 2 with a user id, and both appear.
        config().setMapType(1);
        List<String> obd = labels(open(101).leftPage, new ArrayList<>());
        assertTrue(obd.contains(app().getString(R.string.obd_detection)));
        assertTrue(obd.contains(app().getString(R.string.SMS_recharge)));
        // The risk entry follows whatever hasRisk the config holds at this point rather than a
        // fixed value.
        assertEquals(config().isHasRisk(), obd.contains(app().getString(R.string.risk_management)));
        assertFalse(obd.contains(app().getString(R.string.Electronic)));
        assertFalse(obd.contains(app().getString(R.string.wllock)));
        assertFalse(obd.contains(app().getString(R.string.Navigation)));
        assertFalse(obd.contains(app().getString(R.string.UserInfo)));

        List<String> lock = labels(open(102).leftPage, new ArrayList<>());
        assertTrue(lock.contains(app().getString(R.string.wllock)));
        assertTrue(lock.contains(app().getString(R.string.Electronic)));
        assertFalse(lock.contains(app().getString(R.string.long_audio)));

        config().setMapType(2);
        config().setHasRisk(true);
        config().setRiskUrl(server.url() + "/risk.html");
        TestSupport.loggedInWithDevice(103);
        config().setUserId(1);
        // Built directly instead of through open so the user id can be set after the login helper
        // and before Home exists.
        List<String> voice = labels(Robolectric.buildActivity(Home.class).setup().get().leftPage, new ArrayList<>());
        assertTrue(voice.contains(app().getString(R.string.long_audio)));
        assertTrue(voice.contains(app().getString(R.string.alarm_switch)));
        assertTrue(voice.contains(app().getString(R.string.yuncall)));
        assertTrue(voice.contains(app().getString(R.string.Navigation)));
        assertTrue(voice.contains(app().getString(R.string.UserInfo)));
        assertTrue(voice.contains(app().getString(R.string.risk_management)));
    }

    @Test
    public void statusCodesAndLoggedOutSession() throws Exception {
        // Status 0 with a date gives the "Not activated" title followed by that date; with the
        // extra status and warn text empty, no ACC line is added and the warning strip stays
        // hidden.
        server.devices.get(101).status = "0-2027/01/01";
        server.devices.get(101).statusX20 = "";
        server.devices.get(101).warnTxt = "";
        Home home = open(101);
        waitUntil(() -> home.titleView.getText().toString().equals("OBD Car Not activated 2027/01/01"));
        assertEquals(View.GONE, home.alarmLayout.getVisibility());

        // Status 7 gives an empty state word, so only the space after the name remains in the
        // title.
        server.devices.get(102).status = "7";
        Home other = open(102);
        waitUntil(() -> other.titleView.getText().toString().equals("Lock Bike "));

        TestSupport.loggedInWithDevice(102);
        // Once the server has ended every session, the next Home load ends in Home finishing and
        // Login being started.
        server.endSessions();
        Home expired = Robolectric.buildActivity(Home.class).setup().get();
        waitUntil(expired::isFinishing);
        Intent next;
        // Other screens may have been started before Login, so started intents are drained until
        // Login turns up or the queue is empty.
        do {
            next = shadowOf(app()).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(Login.class.getName()));
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void swipeTurnsThePage() {
        Home home = open(101);
        // DOWN at x 400 and UP at x 100 make a 300 pixel leftward fling with negative x speed,
        // which shows page 1; the reversed events with positive speed go back to page 0.
        MotionEvent start = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0);
        MotionEvent end = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0);
        assertTrue(home.onFling(start, end, -1000, 0));
        assertEquals(1, ((android.widget.ViewFlipper) home.findViewById(R.id.viewFlipper)).getDisplayedChild());
        assertTrue(home.onFling(end, start, 1000, 0));
        assertEquals(0, ((android.widget.ViewFlipper) home.findViewById(R.id.viewFlipper)).getDisplayedChild());
    }
}
