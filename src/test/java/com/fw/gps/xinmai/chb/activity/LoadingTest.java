/*
 * Checks the splash screen's timed hand-off: after 900 ms nothing has started and Loading is still
 * open, and after 100 ms more Login has been started and Loading is finishing, which pins the
 * delay to one second.
 */
package com.fw.gps.xinmai.chb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    @Test
    public void splashHandsOverToLoginAfterOneSecond() {
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        // idleFor moves the paused main looper's clock forward and runs only the posted tasks that
        // fall due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(loading.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }
}
