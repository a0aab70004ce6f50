/*
 * downloadEvent takes the hub record from EventCache, or the Event's own JSON, and adds it to
 * cachedDownloadInfo. It then starts an EventModuleManager with this fragment as its delegate.
 * Progress and error callbacks are posted to the main thread. Completion runs the two migrations
 * in a background task and finishes on the main thread. Both the error and completion paths go
 * through finishDownload, which clears activeManager, closes the progress dialog and drops the
 * cachedDownloadInfo entry when the manager returns its info. activeManager is non-null from
 * downloadEvent until finishDownload, which is how the code knows a download is running.
 * removeEvent is static and runs apart from that state.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headless, retained fragment of the event directory that downloads events and removes them.
 *
 * A download runs EventModuleManager (database and asset archives from the event record's URLs),
 * shows its progress in a dialog, migrates the downloaded database, then enters the event. A
 * failure is reported in a dialog. While a download runs, its event record is kept in the app
 * setting "cachedDownloadInfo" (a JSON array), which the sign-out cleanup uses to remove unfinished
 * downloads.
 */
public class EventDownloadHelper extends Fragment implements ILongRunningProcessDelegate {
    private static final String TAG = EventDownloadHelper.class.getSimpleName();
    static final String CACHED_DOWNLOAD_INFO = "cachedDownloadInfo";

    /**
     * Callbacks may arrive on the manager's thread; posting to this handler keeps fields and
     * dialogs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null exactly while a download runs: downloadEvent ignores new calls then, and onResume
     * shows the dialog again.
     */
    private EventModuleManager activeManager;
    private String activeEventOid;
    private String activeEventName;
    /**
     * Last percent reported, so a progress dialog rebuilt after the activity is recreated starts
     * at the current value instead of 0.
     */
    private int progress;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps the running manager, which holds this fragment as its
        // delegate, through activity recreation. The dialog belongs to the old activity, so
        // onDetach drops it and onResume builds a new one.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activeManager != null) {
            showProgress();
        }
    }

    @Override
    public void onDetach() {
        // The dialog belongs to the activity being left; dismissing it and nulling the field lets
        // showProgress build one for the next activity.
        dismissProgress();
        super.onDetach();
    }

    /** Starts downloading the event; ignored while another download runs. */
    public void downloadEvent(Event event) {
        if (event == null || activeManager != null) {
            return;
        }
        // The offline check comes before any state changes, so a refusal leaves no
        // cachedDownloadInfo entry and no active manager.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            showError(text(R.string.event_download_offline));
            return;
        }
        JSONObject info = EventCache.getInstance().getEvent(event.getOid());
        // Falls back to the Event's own JSON when the directory was not fetched in this run.
        if (info == null) {
            info = event.toJSON();
        }
        activeEventOid = event.getOid();
        activeEventName = event.getName();
        progress = 0;
        // The record is stored before the manager starts, so it is in the array for the whole
        // download.
        rememberDownloadInfo(info, true);

        activeManager = new EventModuleManager(info);
        activeManager.setDelegate(this);
        // The dialog is shown before the manager starts, so the first posted progress update finds
        // it.
        showProgress();
        activeManager.downloadAndInflateEventModule();
    }

    /** Removes the event's files and database and marks it not downloaded (see EventModuleManager.removeEvent). */
    public static void removeEvent(Event event) {
        if (event == null || event.getOid() == null) {
            return;
        }
        // A fresh manager built from the stored event does the removal; no running download is
        // needed. Any cachedDownloadInfo entry for the oid is then dropped, and listeners get the
        // data-changed broadcast.
        EventModuleManager manager = new EventModuleManager(event.toJSON());
        manager.removeEvent();
        rememberDownloadInfo(event.toJSON(), false);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.eventDataChanged"));
    }

    // ---------------------------------------------------------------- ILongRunningProcessDelegate
    // The manager may call these from its worker thread; the work is moved to the main thread.

    @Override
    public void processDidBeginTask(Object runningObject, String message) {
    }

    @Override
    public void processDidUpdateToPercentComplete(Object runningObject, final int percentComplete) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The progress field is updated even with no dialog, so showProgress can start
                // from it.
                progress = percentComplete;
                if (progressDialog != null) {
                    progressDialog.setProgress(percentComplete);
                }
            }
        });
    }

    @Override
    public void processDidError(Object runningObject, final String errorMessage, final Exception exception) {
        CCLogger.error(TAG, "processDidError", "download failed: " + errorMessage, exception);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // finishDownload runs first, so the progress dialog is gone before the error
                // dialog appears.
                finishDownload();
                // The manager's message names the event; the cause (e.g. "HTTP 404 for <url>",
                // "Connection refused") follows it when there is one.
                String message = errorMessage != null ? errorMessage : text(R.string.event_download_failed);
                // A null manager message falls back to the generic failure text. The exception's
                // text, when present, goes on a second line.
                if (exception != null && exception.getLocalizedMessage() != null) {
                    message += "\n" + exception.getLocalizedMessage();
                }
                showError(message);
            }
        });
    }

    @Override
    public void processDidComplete(Object runningObject, String message) {
        // Captured into a final local for the task. activeManager stays set until onPostExecute,
        // so no new download can start and change activeEventOid meanwhile.
        final String eventOid = activeEventOid;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Migration is database work, so it runs on a background thread. finishDownload
                // and the dialogs wait for onPostExecute on the main thread.
                return migrate(eventOid);
            }

            @Override
            protected void onPostExecute(Boolean migrated) {
                finishDownload();
                // A failed migration shows the generic failure; the event is then not registered
                // for notifications and not entered.
                if (!migrated) {
                    showError(text(R.string.event_download_failed));
                    return;
                }
                // On success the order is: register for notifications, broadcast the data change,
                // then open the event guide.
                NotificationSyncHelper.registerForEventNotifications(eventOid);
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                        .sendBroadcast(new Intent("com.pelnenix.eventDataChanged"));
                enterEvent(eventOid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ---------------------------------------------------------------- steps

    /** Both migrations must succeed, as in EventDownloadService. */
    static boolean migrate(String eventOid) {
        // Uses the application context because this static method can run with no fragment
        // attached.
        Context context = ApplicationDelegate.getContext();
        EventDatabaseMigrationUtility.MigrationStatus status = EventDatabaseMigrationUtility.migrate(context, eventOid);
        // Any status other than SUCCESS stops here, so the second migration runs only after the
        // first succeeds.
        if (status != EventDatabaseMigrationUtility.MigrationStatus.SUCCESS) {
            CCLogger.error(TAG, "migrate", "migration failed for " + eventOid + ": " + status);
            return false;
        }
        // A second pass with NativeSpec; its status alone decides the result.
        status = EventDatabaseMigrationUtility.migrate(context, eventOid, new MigrationSpec.NativeSpec());
        return status == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS;
    }

    private void enterEvent(String eventOid) {
        FragmentActivity activity = getActivity();
        // A download can finish after its activity is gone; the event is then migrated but not
        // opened.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = Navigator.getInstance().launchEventGuide(activity, eventOid);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    private void finishDownload() {
        if (activeManager != null) {
            // The entry is dropped after both success and failure. If the manager returns no info,
            // the entry stays.
            JSONObject info = activeManager.getEventDownloadInfo();
            if (info != null) {
                rememberDownloadInfo(info, false);
            }
        }
        activeManager = null;
        dismissProgress();
    }

    // ---------------------------------------------------------------- dialogs

    /** Texts come from the application, so they can be read while the fragment is detached. */
    private static String text(int resId) {
        return ApplicationDelegate.getContext().getString(resId);
    }

    private void showProgress() {
        // Only one dialog at a time. While detached, nothing is shown; onResume shows it later.
        if (getActivity() == null || progressDialog != null) {
            return;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress);
        progressDialog.setCancelable(false);
        // An empty name stands in when there is none, so the format argument is never null.
        progressDialog.setMessage(getString(R.string.event_downloading, activeEventName != null ? activeEventName : ""));
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    private void showError(String message) {
        // An error that arrives while detached or finishing is not shown; processDidError has
        // already logged it.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.event_download_failed)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ---------------------------------------------------------------- cachedDownloadInfo

    /** Adds (add = true) or removes the event's record in the "cachedDownloadInfo" array. */
    static synchronized void rememberDownloadInfo(JSONObject info, boolean add) {
        // The array is rebuilt: every stored item except those with this oid is copied, then info
        // is appended when add is true. For example, stored [A, B] plus add B' gives [A, B'], and
        // removing A from that gives [B']. Entries for one oid never pile up. The method is
        // synchronized on the class because removeEvent calls it from a background thread while
        // downloads call it from the main thread.
        String oid = info.optString("oid");
        JSONArray kept = new JSONArray();
        String stored = AppSetting.settingValueForName(CACHED_DOWNLOAD_INFO);
        try {
            // A missing value, or one not starting with "[", is treated as an empty array.
            if (stored != null && stored.startsWith("[")) {
                JSONArray old = JSONArrayInstrumentation.init(stored);
                for (int i = 0; i < old.length(); i++) {
                    JSONObject item = old.optJSONObject(i);
                    if (item != null && !oid.equals(item.optString("oid"))) {
                        kept.put(item);
                    }
                }
            }
        } catch (JSONException e) {
            // An unreadable value is discarded: kept is still empty, and the setting is
            // overwritten or deleted below.
            CCLogger.warn(TAG, "rememberDownloadInfo", "unreadable " + CACHED_DOWNLOAD_INFO + ", starting anew");
        }
        if (add) {
            kept.put(info);
        }
        // An empty result deletes the setting instead of storing "[]".
        if (kept.length() == 0) {
            AppSetting.deleteSettingForName(CACHED_DOWNLOAD_INFO);
        } else {
            AppSetting.saveSettingValueForName(JSONArrayInstrumentation.toString(kept), CACHED_DOWNLOAD_INFO);
        }
    }
}
