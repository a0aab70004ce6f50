/*
 * Opens the screen for a push notification the user tapped. The intent's bundle is parsed into a
 * Notification on a background thread; navigation then happens in onPostExecute on the main
 * thread. The event oid chooses the local Event for analytics and for the bundle, and the
 * notification's nx URL, if present, chooses where to go.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;

import java.util.Date;

public class PushNotificationSelectedReceiver extends BroadcastReceiver {
    private static final String TAG = PushNotificationSelectedReceiver.class.getSimpleName();
    private boolean DEBUG = DebugConstants.DEBUG_PUSH;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The push payload travels under "extraPushNotification"; without it the broadcast is
        // ignored and no task starts.
        final Bundle pushData = intent.getBundleExtra("extraPushNotification");

        if (null != pushData) {
            // Parsing stays in doNamedInBackground and navigation in onPostExecute, so the UI
            // calls run on the main thread.
            AsyncTask<Void, Void, Notification> openTask = new NamedAsyncTask<Void, Void, Notification>() {
                @Override
                protected Notification doNamedInBackground(Void... params) {
                    Notification notification = null;
                    try {
                        // Any parse exception is logged and reported silently; the task then
                        // returns null, which onPostExecute treats as "nothing to open".
                        notification = Notification.fromBundle(pushData);
                    } catch (Exception e) {
                        CCLogger.error(TAG, "openNotification", String.format("Error converting push notification into a JSON Object." +
                                        " context = %s, PushMessage = %s. Error message = %s", PushNotificationSelectedReceiver.this,
                                pushData.get("message"), e.getLocalizedMessage()), e);
                        ErrorTracker.logSilentException(this.getClass(), e);
                    }

                    return notification;
                }

                @Override
                protected void onPostExecute(Notification notification) {
                    if (notification == null) {
                        CCLogger.error(TAG, "openNotification", "Error - notification JSON could not be converted to usable object.");
                        return;
                    }

                    String eventOid = notification.getEventOid();
                    // A notification with a null or empty event oid is logged as a warning and
                    // opens nothing.
                    if(!StringUtility.isNullOrEmpty(eventOid)) {
                        Date publishedAt = notification.getPublishedAt();
                        String nxUrl = notification.getNxUrl();

                        // The event may not be synced locally; then analytics gets an empty short
                        // name and the bundle carries no active event.
                        Event messageEvent = SyncObject.findFirstByOid(Event.class, eventOid);
                        String eventShortName = messageEvent != null ? messageEvent.getShortName() : "";
                        AnalyticsEngine.logPushEvent(nxUrl, eventOid, eventShortName);

                        if (DEBUG) CCLogger.log(TAG, "openNotification", String.format("Notification = %s, publishedAt = %s opened at %s",
                                notification, publishedAt, new Date()));

                        if (DEBUG) CCLogger.log(TAG, "openNotification", "Opening notification with nxUrl = " + nxUrl);
                        Bundle bundle = new Bundle();
                        if(messageEvent != null) {
                            bundle.putParcelable("com.pelnenix.activeEvent", messageEvent);
                        }

                        // With an nx URL, that URL is opened for the event. Without one, the event
                        // compass opens with "tab" set to 2.
                        if(!StringUtility.isNullOrEmpty(nxUrl)) {
                            Navigator.getInstance().openEventUrl(eventOid, nxUrl, context, bundle);
                        } else {
                            bundle.putInt("tab", 2);
                            Navigator.getInstance().openEventUrl(eventOid, "nx://eventCompass", context, bundle);
                        }
                    } else {
                        CCLogger.warn(TAG, "openNotification", "event oid was null. Ignoring notification");
                    }
                }
            };

            // execute() uses AsyncTask's default serial executor, so openings are handled one
            // after another.
            openTask.execute();
        }
    }
}
