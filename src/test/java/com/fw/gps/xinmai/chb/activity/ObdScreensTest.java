/*
 * Tests the OBD gauge screen, the trip report with its calendar picker, and the web page used for
 * risk management, all logged in as device 101. The gauge test changes the device's obd map on the
 * server between screen builds to cover ACC on, ACC off and no data. The trip report test edits
 * one trip's obdData, steps through days, picks today in CalendarView and hands that result back
 * to the report with receiveResult, because the two activities are built separately. The web test
 * checks that back stays within the page history and that a location request waits for the user's
 * answer.
 */
package com.fw.gps.xinmai.chb.activity;

import static com.fw.gps.xinmai.chb.TestSupport.app;
import static com.fw.gps.xinmai.chb.TestSupport.nextScreen;
import static com.fw.gps.xinmai.chb.TestSupport.text;
import static com.fw.gps.xinmai.chb.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.util.CircleBar;
import com.fw.gps.xinmai.chb.R;
import com.fw.gps.xinmai.chb.TestSupport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
public class ObdScreensTest {
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.loggedInWithDevice(101);
    }

    @Test
    public void gaugesShowTheReadingsAndAccGatesVehicleDetection() throws Exception {
        InstrumentDisplay display = Robolectric.buildActivity(InstrumentDisplay.class).setup().get();
        // The engine speed filling in marks the arrival of the readings, before the other gauges
        // are checked.
        waitUntil(() -> text(display, R.id.tv_engine_speed).equals("2100"));
        assertEquals("60", text(display, R.id.tv_carSpeed));
        assertTrue(text(display, R.id.textView_timeout).matches("Refresh in \\d+ s"));
        // Main looper time is moved on 1.5 s before the battery sweep is read, so posted updates
        // have run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        // 12.5 V drawn against 112.5: a ninth of the 270 degree arc
        assertEquals(30, ((CircleBar) display.findViewById(R.id.cBar_battery_voltage)).getSector().getSweepAngle());
        // With ACC on, vehicle detection opens OBD; the other two buttons open the trip report and
        // the data flow.
        display.findViewById(R.id.btn_vehicle_detection).performClick();
        assertEquals(OBD.class.getName(), nextScreen());
        display.findViewById(R.id.btn_right).performClick();
        assertEquals(TravelReport.class.getName(), nextScreen());
        display.findViewById(R.id.btn_data_flow).performClick();
        assertEquals(DataFlow.class.getName(), nextScreen());

        // With acc set to 0, vehicle detection is refused with the obd_carTest_note toast and
        // starts nothing.
        server.devices.get(101).obd.put("acc", "0");
        InstrumentDisplay off = Robolectric.buildActivity(InstrumentDisplay.class).setup().get();
        waitUntil(() -> text(off, R.id.tv_engine_speed).equals("2100"));
        off.findViewById(R.id.btn_vehicle_detection).performClick();
        assertEquals(off.getString(R.string.obd_carTest_note), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // An empty reading shows no_results and leaves the engine speed at 0.
        server.devices.get(101).obd.clear();
        InstrumentDisplay none = Robolectric.buildActivity(InstrumentDisplay.class).setup().get();
        String noData = none.getString(R.string.no_results);
        waitUntil(() -> noData.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", text(none, R.id.tv_engine_speed));
    }

    @Test
    public void tripReportDaysCalendarAndHistory() throws Exception {
        // Dates use the report's yyyy/MM/dd form, which is also how the server's trips map is
        // keyed.
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        Calendar calendar = Calendar.getInstance();
        String today = day.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        String yesterday = day.format(calendar.getTime());

        // the evening trip has no fuel figure and empty last counters
        server.devices.get(101).trips.get(today).get(1).obdData = "0-0-1-80--40-70--";
        TravelReport report = Robolectric.buildActivity(TravelReport.class).setup().get();
        ListView list = (ListView) report.findViewById(R.id.lv);
        // Today has two trips on the server.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        // First trip row: 1 h 25 min of driving over 15.3 km, with fuel shown as 7.
        assertEquals("Driving:1 h 25 min 15.3KM", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("7", ((TextView) first.findViewById(R.id.tv_fuel_consumption)).getText().toString());
        // Passing row 0's view as the reused view checks that fields the evening trip lacks are
        // cleared and not left with the morning's values.
        View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("", ((TextView) recycled.findViewById(R.id.tv_fuel_consumption)).getText().toString());
        assertEquals("", ((TextView) recycled.findViewById(R.id.tv_number_Idle_speed)).getText().toString());
        first.findViewById(R.id.ll_group).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.ll_child).getVisibility());
        // Tapping the top of a trip opens its history; the second trip answers no_result instead.
        first.findViewById(R.id.rl_top).performClick();
        waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(DeviceHistoryView.class.getName(), nextScreen());
        list.getAdapter().getView(1, null, list).findViewById(R.id.rl_top).performClick();
        String none = report.getString(R.string.no_result);
        waitUntil(() -> none.equals(ShadowToast.getTextOfLatestToast()));

        // Next from today keeps today, since the label still says today; last moves one day back,
        // where there is one trip.
        report.findViewById(R.id.btn_next).performClick();
        assertEquals(today + "(today)", text(report, R.id.btn_date));
        report.findViewById(R.id.btn_last).performClick();
        assertEquals(yesterday, text(report, R.id.btn_date));
        waitUntil(() -> list.getAdapter().getCount() == 1);

        report.findViewById(R.id.btn_date).performClick();
        Intent pick = shadowOf(app()).getNextStartedActivity();
        assertEquals(CalendarView.class.getName(), pick.getComponent().getClassName());
        CalendarView calendarView = Robolectric.buildActivity(CalendarView.class, pick).setup().get();
        assertEquals(today.substring(0, 7), text(calendarView, R.id.textView_Title));
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) calendarView.findViewById(R.id.viewPager);
        // this month's page: its blanks before the 1st and its length tell it from its neighbours
        Calendar firstDay = Calendar.getInstance();
        firstDay.set(Calendar.DAY_OF_MONTH, 1);
        // A header row of seven cells, then one blank per weekday before the 1st counted from
        // Sunday as 0: a month starting on a Wednesday (DAY_OF_WEEK 4) gives 7 + 4 - 1 = 10.
        int firstCell = 7 + firstDay.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        GridView month = null;
        // The pager also holds the neighbouring months, so a page is chosen by its cell count,
        // firstCell plus the month's length, and by "1" sitting at firstCell.
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView page = (GridView) pager.getChildAt(i);
            if (page.getAdapter().getCount() == firstCell + firstDay.getActualMaximum(Calendar.DAY_OF_MONTH)
                    && "1".equals(page.getAdapter().getItem(firstCell))) {
                month = page;
            }
        }
        // today.substring(8) is the day of the month, and day d sits at firstCell + d - 1, so the
        // 15th of that Wednesday month is cell 24.
        int cell = firstCell + Integer.parseInt(today.substring(8)) - 1;
        month.performItemClick(month, cell, cell);
        assertEquals(Activity.RESULT_OK, shadowOf(calendarView).getResultCode());
        assertEquals(today, shadowOf(calendarView).getResultIntent().getStringExtra("Date"));
        // The result is handed to the report by hand with the same request intent, after which it
        // reloads today's two trips.
        shadowOf(report).receiveResult(pick, Activity.RESULT_OK, shadowOf(calendarView).getResultIntent());
        assertEquals(today + "(today)", text(report, R.id.btn_date));
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // formatDuration splits seconds into units: 90061 = 86400 + 3600 + 60 + 1 gives 1 d 1 h 1
        // min with the last second dropped, and 45 shows as seconds only.
        assertEquals("1 d 1 h 1 min", report.formatDuration(90061));
        assertEquals("45 s", report.formatDuration(45));
    }

    @Test
    public void riskPageOpensAndBackGoesBackInIt() {
        Intent intent = new Intent(app(), Web.class).putExtra("url", server.url() + "/risk.html")
                .putExtra("title", "Risk management");
        // The title and url come from the intent extras.
        Web web = Robolectric.buildActivity(Web.class, intent).setup().get();
        assertEquals("Risk management", text(web, R.id.textView_Title));
        WebView view = (WebView) web.findViewById(R.id.webView);
        assertEquals(server.url() + "/risk.html", shadowOf(view).getLastLoadedUrl());
        // With history available, back goes back once inside the WebView instead of closing the
        // screen.
        shadowOf(view).setCanGoBack(true);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        // a page's location request waits for the user's answer, and is for this visit only
        List<String> answers = new ArrayList<>();
        // Each answer is recorded as origin, allow and retain in one string.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt(server.url(), callback);
        // Nothing is answered until a dialog button is pressed.
        assertTrue(answers.isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt(server.url(), callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's handling before the answers are compared; both answers
        // have retain false.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of(server.url() + " false false", server.url() + " true false"), answers);
    }
}
