/*
 * Holds the single Application instance in a static field so the static helpers can reach the
 * application context, resources and debuggable flag. The activity start and stop callbacks keep a
 * count of started activities, which isForegrounded reads. The same callbacks pass each activity
 * to SyncCounter, as does the resume callback.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CrashReporter;
import com.pelnenix.util.Environment;

/**
 * The manifest's Application class. It holds the application context for the static helpers,
 * installs the crash reporter and drives SyncCounter from the activity lifecycle, so sync runs
 * while an event screen is alive.
 */
public class ApplicationDelegate extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate. Until then getContext returns null, and getEnvironment and isTablet, which
     * call methods on that context, would throw a NullPointerException.
     */
    private static ApplicationDelegate instance;

    private final SyncCounter syncCounter = new SyncCounter();
    /**
     * Activities between onStart and onStop; above zero means the app is in the foreground.
     * Changed only by the lifecycle callbacks, which run on the main thread.
     */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CrashReporter.getInstance().install();
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getContext() {
        return instance != null ? instance.getApplicationContext() : null;
    }

    public static Environment getEnvironment() {
        return Environment.fromString(getContext().getString(R.string.cc_environment));
    }

    public static boolean isForegrounded() {
        return instance != null && instance.startedActivities > 0;
    }

    public static boolean isLogLevelDebug() {
        return instance != null && (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isTablet() {
        // 600 dp on the shortest side is the cut-off: a 600 dp device counts as a tablet, a 599 dp
        // one does not.
        return getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        syncCounter.increment(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        syncCounter.ensure(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        syncCounter.decrement(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
