/*
 * Builds a plain scrolling column of text lines in code, checks sign-in, then asks the hub for the
 * user record. When the answer arrives, the loading line is replaced by labeled fields or by an
 * "unavailable" line. The account flag set in onCreate picks which fields show() writes. The
 * callbacks of load() write into content, the one LinearLayout that onCreate builds, so onCreate
 * must run first.
 */
package com.pelnenix.bearing.client.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

/**
 * Profile and account settings of the signed-in user (nx://userEdit/?url=profile|account and
 * nx://compassProfile, which is the profile). The user's record is read from the hub
 * (GET /v3/user): the profile shows name, job title and organization, the account shows email and
 * user name. A signed-out user is sent to the sign-in screen instead.
 */
public class MyAccountController extends AppCompatActivity {

    private static final String TAG = MyAccountController.class.getSimpleName();

    private LinearLayout content;
    /**
     * True only when the intent's "url" extra is exactly "account"; any other value, or no extra,
     * shows the profile fields.
     */
    private boolean account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // equals is called on the literal, so a missing extra gives false instead of throwing.
        account = "account".equals(getIntent().getStringExtra("url"));
        setTitle(account ? R.string.cc_account_settings : R.string.cc_sharing_settings);

        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels for this screen; for example, at a density of 2.0 the padding
        // is 32 px on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        content.setPadding(padding, padding, padding, padding);
        scroll.addView(content);
        setContentView(scroll);

        // A signed-out user gets no request: the sign-in screen opens and this one closes. The
        // return keeps load() from running without an access token.
        if (!AuthenticationHelper.isAuthenticated()) {
            AuthenticationHelper.redirectToLoginPage(this);
            finish();
            return;
        }
        // This line stays until one of load()'s callbacks clears content.
        addLine(getString(R.string.my_account_loading));
        load();
    }

    private void load() {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_URL);
        builder.appendAccessToken();
        CompassHttpClient.getInstance().get(builder.toString(), new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // A result that is not a JSONObject, or one without a "user" object, is shown the
                // same way as a hub error. The status code plays no part.
                JSONObject user = result instanceof JSONObject ? ((JSONObject) result).optJSONObject("user") : null;
                // Clears the loading line, so the result replaces it instead of following it.
                content.removeAllViews();
                if (user == null) {
                    addLine(getString(R.string.my_account_unavailable));
                } else {
                    show(user);
                }
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                CCLogger.warn(TAG, "load", "unable to read the user: " + hubError);
                content.removeAllViews();
                addLine(getString(R.string.my_account_unavailable));
            }
        });
    }

    private void show(JSONObject user) {
        if (account) {
            addField(R.string.my_account_email, user.optString("email"));
            addField(R.string.my_account_user_name, user.optString("ident"));
        } else {
            // The first and last names are joined by a space and trimmed, so a missing part leaves
            // no stray space: "Ana" and "" give "Ana". If both are missing, the result is "", and
            // addField skips it.
            addField(R.string.my_account_name, (user.optString("first_name") + " " + user.optString("last_name")).trim());
            addField(R.string.my_account_job_title, user.optString("job_title"));
            addField(R.string.my_account_organization, user.optString("organization_name"));
        }
    }

    private void addField(int label, String value) {
        // Leaves out absent and empty values, and the text "null" that optString returns for a
        // JSON null.
        if (!TextUtils.isEmpty(value) && !"null".equals(value)) {
            addLine(getString(label) + ": " + value);
        }
    }

    /**
     * Each line is a new 16 sp TextView added below the others.
     */
    private void addLine(String text) {
        TextView line = new TextView(this);
        line.setText(text);
        line.setTextSize(16);
        content.addView(line);
    }
}
