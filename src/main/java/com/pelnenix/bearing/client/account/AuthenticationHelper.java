package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

/**
 * Sign-in state of the user and the entry points for signing in and out.
 */
public class AuthenticationHelper {
    private static final String TAG = AuthenticationHelper.class.getSimpleName();

    /** Extra of the sign-in screen: the event the user signs in for (absent for the app account). */
    public static final String EXTRA_EVENT_OID = "com.pelnenix.authentication.eventOid";

    /** The access token of the current context (the selected event's sign-in, else the app sign-in). */
    public static String getLocalAccessToken() {
        return User.getInstance().getAccessToken();
    }

    public static boolean isAuthenticated() {
        return !TextUtils.isEmpty(getLocalAccessToken());
    }

    /** Forgets the app-level access token. */
    public static void clearAccessToken() {
        User.getInstance().clearAppAccessToken();
    }

    /** Opens the sign-in screen for the selected event (or the app account when none is selected). */
    public static void redirectToLoginPage(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, AuthenticationController.class);
        String eventOid = Event.getSelectedEventOid();
        if (!TextUtils.isEmpty(eventOid)) {
            intent.putExtra(EXTRA_EVENT_OID, eventOid);
        }
        activity.startActivity(intent);
    }

    /**
     * Signs out of the selected event (or of the app account when no event is selected): the
     * cleanup runs in the background, then the delegate is told on the main thread.
     */
    public static void logOut(Activity activity, final CleanupLogoutTaskDelegate delegate) {
        CCLogger.log(TAG, "logOut", "signing out, activity = " + activity);
        runCleanup(delegate);
    }

    /** Signs out after the hub refused the access token (401). */
    public static void cleanupLogout() {
        runCleanup(null);
    }

    private static void runCleanup(final CleanupLogoutTaskDelegate delegate) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    new LogOutCleanupManager().clean();
                } catch (Exception e) {
                    CCLogger.error(TAG, "runCleanup", "sign-out cleanup failed: " + e.getLocalizedMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (delegate != null) {
                    delegate.cleanupFinished();
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
