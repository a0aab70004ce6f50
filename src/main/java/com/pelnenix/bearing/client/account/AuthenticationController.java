/*
 * Signs the user in, either from the email and password form or from an email confirmation link.
 * Both paths build a JSON body and go through post, which shows progress while the hub answers and
 * treats an answer without an access token as a failure. On success post stores the profile,
 * starts merging the anonymous game player and finishes the screen. The eventOid field decides
 * which profile is stored and, for a link, which event opens afterwards; confirmEmail overwrites
 * it with the link's event. requestRunning, kept by setBusy, stops the form from sending while a
 * request runs.
 */
package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. The form posts email and password to the hub's sign-in endpoint
 * (POST /v3/sessions); the answer's access token and user become the user's profile for the
 * event given in the extra {@link AuthenticationHelper#EXTRA_EVENT_OID}, or for the app when there
 * is none.
 *
 * Opened with the data URI of an email confirmation link (query confirmation_token and
 * event_oid), it confirms the address at the hub (POST /v3/user/confirmation), signs the user in
 * for that event and opens the event.
 */
public class AuthenticationController extends AppCompatActivity {
    private static final String TAG = AuthenticationController.class.getSimpleName();

    private EditText emailField;
    private EditText passwordField;
    private TextView errorText;
    private Button signInButton;
    private View progress;

    /** The event signed in for; null for the app account. */
    private String eventOid;
    private boolean requestRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_authentication);

        emailField = (EditText) findViewById(R.id.auth_email);
        passwordField = (EditText) findViewById(R.id.auth_password);
        errorText = (TextView) findViewById(R.id.auth_error);
        signInButton = (Button) findViewById(R.id.auth_sign_in);
        progress = findViewById(R.id.auth_progress);

        // A missing extra leaves eventOid null, which signs in the app account.
        eventOid = getIntent().getStringExtra(AuthenticationHelper.EXTRA_EVENT_OID);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        Uri data = getIntent().getData();
        // Only on the first creation: a recreated activity, for example after rotation, has a
        // saved state and does not send the confirmation again. Both query values must be
        // non-empty.
        if (savedInstanceState == null && data != null
                && !TextUtils.isEmpty(data.getQueryParameter("confirmation_token"))
                && !TextUtils.isEmpty(data.getQueryParameter("event_oid"))) {
            confirmEmail(data.getQueryParameter("confirmation_token"), data.getQueryParameter("event_oid"));
        }
    }

    /** Sends the form to the hub; an empty field or no network shows a message instead. */
    void signIn() {
        // A second tap while a request runs is ignored.
        if (requestRunning) {
            return;
        }
        // The email is trimmed, but the password is sent exactly as typed, spaces included.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (email.length() == 0 || password.length() == 0) {
            showError(getString(R.string.auth_missing_fields));
            return;
        }
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            showError(getString(R.string.auth_offline));
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
            if (eventOid != null) {
                body.put("event_oid", eventOid);
            }
        } catch (JSONException e) {
            // With string values put does not throw here; on an exception the error is only logged
            // and the request is still sent.
            CCLogger.error(TAG, "signIn", e.getLocalizedMessage(), e);
        }
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SIGN_IN_URL);
        post(builder.toString(), body, eventOid, getString(R.string.auth_failed));
    }

    /** Confirms the email address from a confirmation link and signs the user in for the event. */
    void confirmEmail(String confirmationToken, final String linkEventOid) {
        // Replaces any event from the extra, so both the stored profile and the event opened
        // afterwards are the link's.
        eventOid = linkEventOid;
        JSONObject body = new JSONObject();
        try {
            body.put("confirmation_token", confirmationToken);
            body.put("event_oid", linkEventOid);
        } catch (JSONException e) {
            CCLogger.error(TAG, "confirmEmail", e.getLocalizedMessage(), e);
        }
        errorText.setText(R.string.auth_confirming);
        errorText.setVisibility(View.VISIBLE);
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_URL);
        builder.appendPath("confirmation");
        post(builder.toString(), body, linkEventOid, getString(R.string.auth_confirmation_failed));
    }

    /**
     * The same callbacks serve both sign-in and confirmation; only the profile event and the
     * failure text differ.
     */
    private void post(String url, JSONObject body, final String profileEventOid, final String failureMessage) {
        CompassHttpClient.getInstance().post(url, body, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                setBusy(true);
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                setBusy(false);
                // Any result that is not a JSON object, such as a plain string, counts as a failed
                // sign-in.
                JSONObject json = result instanceof JSONObject ? (JSONObject) result : null;
                // optString with a null fallback gives null for a missing token; a null or empty
                // token shows the failure message.
                String token = json != null ? json.optString("access_token", null) : null;
                if (TextUtils.isEmpty(token)) {
                    showError(failureMessage);
                    return;
                }
                User.getInstance().signedIn(profileEventOid, token, json.optJSONObject("user"));
                // The merge only starts a background task, so the screen finishes without waiting
                // for it.
                mergeGamePlayer(profileEventOid, token);
                onSignedIn();
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                setBusy(false);
                CCLogger.warn(TAG, "post", "sign-in failed: " + hubError);
                String message = hubError != null ? hubError.getHubErrorMessage() : null;
                // The hub's message is shown unless it is empty or starts with "un-processable",
                // in which case the screen's own text is used. For example, "Wrong password" is
                // shown as is, while "un-processable entity" becomes failureMessage.
                showError(TextUtils.isEmpty(message) || message.startsWith("un-processable") ? failureMessage : message);
            }
        });
    }

    /**
     * The game progress the user made anonymously in the event moves to the signed-in user's
     * player (in the background: it asks the game service).
     */
    private static void mergeGamePlayer(final String gameEventOid, final String accessToken) {
        // Nothing to merge for the app account or when the game feature is off app-wide.
        if (gameEventOid == null || !ApplicationSettings.isFeatureEnabled("game")) {
            return;
        }
        Event event = SyncObject.findFirstByOid(Event.class, gameEventOid);
        // The event must be on the device, downloaded and have its game feature on.
        if (event == null || !event.isDownloaded() || !event.featureEnabled(Event.Feature.GAME)) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // When no current player is stored for the event, nothing is merged.
                    Player anonymous = Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), gameEventOid);
                    if (anonymous != null) {
                        anonymous.merge(ApplicationDelegate.getContext().getContentResolver(), accessToken, gameEventOid);
                    }
                } catch (Exception e) {
                    // Failures are only logged; the sign-in itself has already succeeded and
                    // stays.
                    CCLogger.warn(TAG, "mergeGamePlayer", "unable to merge the game player: " + e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onSignedIn() {
        // The caller sees RESULT_OK whichever path signed the user in.
        setResult(Activity.RESULT_OK);
        // Only a screen started from a link navigates; the form's caller just gets the result.
        if (getIntent().getData() != null && eventOid != null) {
            // Came from a confirmation link: open that event when it is on the device, else the
            // event directory.
            Intent intent = Navigator.getInstance().launchEventGuide(this, eventOid);
            if (intent != null) {
                startActivity(intent);
            } else {
                Navigator.getInstance().returnToEventDirectory(this);
            }
        }
        // Finishes in every case, also after starting the event or the directory.
        finish();
    }

    private void setBusy(boolean busy) {
        // The success and error callbacks both clear this again, which reopens the form.
        requestRunning = busy;
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        signInButton.setEnabled(!busy);
        if (busy) {
            // An old error disappears when a new request starts; once the request finishes it
            // stays hidden unless showError runs.
            errorText.setVisibility(View.GONE);
        }
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}
