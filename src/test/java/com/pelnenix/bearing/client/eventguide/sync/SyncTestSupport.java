package com.pelnenix.bearing.client.eventguide.sync;

import android.app.Activity;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/** Shared steps of the sync and game tests. */
public final class SyncTestSupport {

    private SyncTestSupport() { }

    /**
     * Signs in on the app's sign-in screen and returns to the event guide; the sign-in screen is no
     * event screen, so sync stopped while it showed and runs again with the guide.
     */
    public static void signIn(GuideActivity guide, String email, String password) {
        AuthenticationHelper.redirectToLoginPage(guide);
        Activity auth = AppTestSupport.launchStartedActivity();
        ((EditText) auth.findViewById(R.id.auth_email)).setText(email);
        ((EditText) auth.findViewById(R.id.auth_password)).setText(password);
        auth.findViewById(R.id.auth_sign_in).performClick();
        assertTrue(AppTestSupport.waitFor(AuthenticationHelper::isAuthenticated, 10000));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(guide);
    }

    /** Forgets the signed-in user kept in memory (for @After: the User singleton outlives the test). */
    public static void forgetUser(String eventOid) {
        User.getInstance().clearEventProfile(eventOid);
        User.getInstance().clearAppAccessToken();
    }

    /** A row for HubServer.changeRow: oid, then field/value pairs. */
    public static Map<String, Object> row(String oid, String... fieldsAndValues) {
        Map<String, Object> row = new HashMap<>();
        row.put("oid", oid);
        for (int i = 0; i + 1 < fieldsAndValues.length; i += 2) {
            row.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }
}
