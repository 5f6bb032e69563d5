/*
 * Covers the Login screen's two tabs, plate login on tab 0 and user login on tab 1, against the
 * TrackingServer and, in one test, a bare HTTP server. type fills every field, picks the second
 * map type and clicks login, and nextScreen polls until an activity start is queued and returns
 * that activity's class name. Assertions then read what the login stored in the config: server,
 * service path, selected device and login type. Input errors show their toast as soon as the click
 * returns, while server answers come later and are waited for.
 */
package com.fw.gps.xinmai.chb.activity;

import static com.fw.gps.xinmai.chb.TestSupport.config;
import static com.fw.gps.xinmai.chb.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.fw.gps.util.Application;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.R;
import com.fw.gps.xinmai.chb.TestSupport;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private TrackingServer server;
    private Login login;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // Built after the server in setUp so every test starts on a fresh login screen.
        login = Robolectric.buildActivity(Login.class).setup().get();
    }

    private void type(int tab, String serverText, String name, String pass) {
        login.getTabHost().setCurrentTab(tab);
        ((EditText) login.findViewById(R.id.editText_Server)).setText(serverText);
        ((EditText) login.findViewById(R.id.editText_UserName)).setText(name);
        ((EditText) login.findViewById(R.id.editText_Password)).setText(pass);
        ((Spinner) login.findViewById(R.id.spinner_mapType)).setSelection(1);
        // Idling lets the tab switch and spinner selection settle before the click reads them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        login.findViewById(R.id.button_login).performClick();
    }

    /**
     * Polls because the login answer arrives on another thread; the intent is held in an
     * AtomicReference since the lambda cannot assign a local variable.
     */
    private String nextScreen() throws InterruptedException {
        AtomicReference<Intent> next = new AtomicReference<>();
        waitUntil(() -> {
            next.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get().getComponent().getClassName();
    }

    @Test
    public void plateLoginAsksNewServerForItsPathAndOpensHome() throws Exception {
        // Only the host is typed; the stored service path is the server's url plus /service.asmx,
        // so the app asked that server for its path.
        type(0, "127.0.0.1", "OBD-101", "123456");
        assertEquals(Home.class.getName(), nextScreen());
        assertEquals(server.url() + "/service.asmx", config().getServerPath());
        assertEquals("127.0.0.1", config().getServer());
        assertEquals(101, config().getSelectedDevice());
        assertEquals("OBD Car", config().getSelectedDeviceName());
        assertEquals(97, config().getSelectedDeviceModel());
        assertEquals(1, config().getLoginType());
        // Plate login stores login type 1 and the device's command string; user login below stores
        // type 0.
        assertEquals("1-1-1-1-1-1", config().getCommand());
    }

    @Test
    public void userLoginLoadsDevicesSelectsTheStoredOneAndOpensMain() throws Exception {
        config().setUserId(1);
        // The stored device 102 is kept because it is in the returned list of three devices.
        config().setSelectedDevice(102);
        type(1, "127.0.0.1", "demo", "123456");
        assertEquals(Main.class.getName(), nextScreen());
        assertEquals(3, Application.getDeviceList().length());
        assertEquals(102, config().getSelectedDevice());
        assertEquals("Lock Bike", config().getSelectedDeviceName());
        assertEquals(0, config().getLoginType());
        assertEquals(1, config().getUserId());
        // the request threads end once their replies are handed over
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains(SoapCaller.class.getName())));
    }

    @Test
    public void serverWithoutServicePathIsToldAndNotKept() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            type(0, "127.0.0.2", "OBD-101", "123456");
            String error = login.getString(R.string.waring_internet_error);
            waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            // The failed lookup must not replace the stored server with the new host.
            assertNotEquals("127.0.0.2", config().getServer());
        } finally {
            // Stopped in finally so the address and port are released even when an assertion
            // fails.
            empty.stop(0);
        }
    }

    @Test
    public void userLoginWithoutStoredDeviceSelectsTheFirst() throws Exception {
        // With no stored device the first one in the list, 101, is selected.
        type(1, "127.0.0.1", "demo", "123456");
        nextScreen();
        assertEquals(101, config().getSelectedDevice());
    }

    @Test
    public void wrongInputsAreToldAndNothingOpens() throws Exception {
        // Each empty field gives its own toast before any request is made; which message appears
        // depends on the tab.
        type(0, "", "OBD-101", "123456");
        assertEquals(login.getString(R.string.server_cannot_be_null), ShadowToast.getTextOfLatestToast());
        type(0, "127.0.0.1", "", "123456");
        assertEquals(login.getString(R.string.plate_cannot_be_null), ShadowToast.getTextOfLatestToast());
        type(1, "127.0.0.1", "", "123456");
        assertEquals(login.getString(R.string.username_cannot_be_null), ShadowToast.getTextOfLatestToast());
        type(1, "127.0.0.1", "demo", "");
        assertEquals(login.getString(R.string.password_cannot_be_null), ShadowToast.getTextOfLatestToast());

        // A wrong password is only known from the server's answer, so these toasts are waited for.
        type(1, "127.0.0.1", "demo", "wrong");
        String wrong = login.getString(R.string.username_or_password_error);
        waitUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        type(0, "127.0.0.1", "OBD-101", "wrong");
        String wrongPlate = login.getString(R.string.plate_or_password_error);
        waitUntil(() -> wrongPlate.equals(ShadowToast.getTextOfLatestToast()));

        // The nodevice account logs in but has no devices; that is reported and no screen opens.
        type(1, "127.0.0.1", "nodevice", "123456");
        String none = login.getString(R.string.nodevice);
        waitUntil(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void googleMapNeedsGoogleMapsAndRememberFillsTheFields() throws Exception {
        login.getTabHost().setCurrentTab(1);
        ((EditText) login.findViewById(R.id.editText_UserName)).setText("demo");
        ((EditText) login.findViewById(R.id.editText_Password)).setText("123456");
        ((Spinner) login.findViewById(R.id.spinner_mapType)).setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The Google map is refused before any request.
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.not_support_google_map), ShadowToast.getTextOfLatestToast());

        // Ticking remember before a successful login makes the next Login screen open on tab 1
        // with the same name and password filled in.
        login.findViewById(R.id.checkBox_Remember).performClick();
        type(1, "127.0.0.1", "demo", "123456");
        nextScreen();
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(1, again.getTabHost().getCurrentTab());
        assertEquals("demo", ((EditText) again.findViewById(R.id.editText_UserName)).getText().toString());
        assertEquals("123456", ((EditText) again.findViewById(R.id.editText_Password)).getText().toString());
    }
}
