package com.fw.gps.xinmai.chb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fw.gps.util.AppConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import trackingserver.TrackingServer;

/** The tracking-server stand-in on port 80 (as Login reaches it), reset for each test. */
public final class TestSupport {
    private static TrackingServer server;

    private TestSupport() {
    }

    /** A fresh demo state, and AppConfig reading the new test's preferences. */
    public static TrackingServer server() throws Exception {
        if (server == null) {
            server = new TrackingServer(80);
        }
        server.reset();
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return server;
    }

    public static AppConfig config() {
        return AppConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    /** What a plate login leaves in AppConfig: the server, a session and the device. */
    public static void loggedInWithDevice(int deviceId) {
        TrackingServer.Device device = server.devices.get(deviceId);
        AppConfig config = config();
        config.setServer("127.0.0.1");
        config.setServerPath(server.url() + "/service.asmx");
        config.setApiKey(server.newSession());
        config.setLoginType(1);
        config.setUserId(0);
        config.setSelectedDevice(device.id);
        config.setSelectedDeviceName(device.name);
        config.setSelectedDeviceModel(device.model);
        config.setSelectedDeviceVoice(device.voice);
        config.setSelectedDeviceYunCall(device.cabCall);
        config.setSelectedDeviceSN(device.sn);
        config.setCommand(device.sendCommand);
        config.setTimeZone("8:00");
    }

    /**
     * Runs the main looper until the condition holds; replies arrive from background threads, and
     * its clock moves on a quarter second a turn, so delayed polls come due as on a device.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** The class name of the activity started last. */
    public static String nextScreen() {
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }
}
