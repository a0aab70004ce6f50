package com.pelnenix.bearing.client;

import android.app.Instrumentation;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job G1: background sync runs while an event screen is started and stops 5 s after the last one
 * stopped; an event screen coming back within those 5 s keeps it running.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncCounterTest {

    private static long cycles() {
        return AppTestSupport.hubRequests("/aggregate");
    }

    /** Lets the sync timer run a minute and the cycle it starts, if any, finish. */
    private static void aMinuteLater() {
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        AppTestSupport.pump(1500);
    }

    @Test
    public void syncRunsWhileAnEventScreenIsStarted() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        long started = cycles();
        assertTrue(started > 0);

        instrumentation.callActivityOnPause(guide);
        instrumentation.callActivityOnStop(guide);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        instrumentation.callActivityOnStart(guide); // back within 5 s: sync goes on
        instrumentation.callActivityOnResume(guide);
        aMinuteLater();
        assertEquals(started + 1, cycles());

        instrumentation.callActivityOnPause(guide);
        instrumentation.callActivityOnStop(guide);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        aMinuteLater();
        aMinuteLater();
        assertEquals("no cycle once the event screen stopped", started + 1, cycles());

        instrumentation.callActivityOnStart(guide);
        AppTestSupport.pump(1500);
        assertEquals("a cycle at once when it starts again", started + 2, cycles());
    }
}
