/*
 * Wraps Debug method tracing with a start time kept per trace name, so stopping a named trace logs
 * how long it ran.
 */
package com.pelnenix.util;

import android.os.Debug;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Named method traces (android.os.Debug trace files) with their elapsed time logged at the stop.
 */
public final class PerformanceLogger {

    private static final String TAG = PerformanceLogger.class.getSimpleName();
    private static final Map<String, Long> starts = new HashMap<String, Long>();

    private PerformanceLogger() {
    }

    public static synchronized void startMethodTracing(String traceName) {
        starts.put(traceName, SystemClock.elapsedRealtime());
        // The trace name is also passed to Debug as the name of its trace file.
        Debug.startMethodTracing(traceName);
    }

    public static synchronized void stopMethodTracing(String traceName) {
        // Debug stops whatever trace is active; the name only selects which start time to use.
        Debug.stopMethodTracing();
        // Removing the entry means a second stop for the same name logs nothing.
        Long start = starts.remove(traceName);
        if (start != null) {
            CCLogger.log(TAG, "stopMethodTracing", traceName + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
