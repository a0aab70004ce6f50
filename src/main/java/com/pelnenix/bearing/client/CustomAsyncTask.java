package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask tied to an activity: getActivity() gives the activity while it is alive, and
 * onActivityDetached() runs when the activity is destroyed before the task has finished.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final WeakReference<Activity> activityRef;
    private final Application application;
    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == activityRef.get()) {
                unregister();
                activityRef.clear();
                onActivityDetached();
            }
        }
    };

    public CustomAsyncTask(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        application = activity != null ? activity.getApplication() : null;
        if (application != null) {
            application.registerActivityLifecycleCallbacks(callbacks);
        }
    }

    /** The activity, or null once it has been destroyed. */
    public Activity getActivity() {
        return activityRef.get();
    }

    /** Called on the main thread when the activity is destroyed while the task is unfinished. */
    protected void onActivityDetached() {
    }

    private void unregister() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        unregister();
    }

    @Override
    protected void onCancelled() {
        unregister();
    }
}
