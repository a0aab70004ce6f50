/*
 * Builds a badge view in code, with a name line and a large monospace code line. The view serves
 * either as an AlertDialog's content or, when not shown as a dialog, as the fragment's own view.
 * For a signed-in user, buildContent shows the display name and fills in a cached badge at once.
 * It then fetches the badge from the hub on a worker thread. The fetch saves the answer with the
 * event oid added and shows it if the fragment is still added. nameView and codeView are recreated
 * by each buildContent and are what showBadge writes to. A signed-out user sees only a sign-in
 * message.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.widget.BetterRecyclerView;
import com.pelnenix.bearing.widget.NavigableFragment;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the signed-in user's badge for the selected event: the name and the badge code that lead
 * scanners read. The badge comes from the hub (GET {hub}/v3/events/{event}/badge?access_token=..,
 * answer {"badge": {"name", "code"}}) and is kept in the app setting "my_badge_cache", so it also
 * shows offline. Opened as a url (nx://myBadge) it is shown in the center of the event guide.
 */
public class MyBadgeDialogFragment extends DialogFragment implements NavigableFragment {

    private static final String TAG = MyBadgeDialogFragment.class.getSimpleName();
    /**
     * One setting holds only the last fetched badge, as JSON with event_oid added, so a badge from
     * another event is rejected by cachedBadge.
     */
    private static final String CACHE_KEY = "my_badge_cache";

    private TextView nameView;
    private TextView codeView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener; it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cc_my_badge)
                .setView(buildContent())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** Shown in the event guide's center (not as a dialog), the badge is the fragment's view. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dialog mode the content comes from onCreateDialog, and the plain Fragment view is
        // null, so the dialog's own layout is used.
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        getActivity().setTitle(R.string.cc_my_badge);
        return buildContent();
    }

    private View buildContent() {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // 24 dp in pixels, used for the outer padding and for the gap above the code line.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        nameView = new TextView(getActivity());
        nameView.setGravity(Gravity.CENTER);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        layout.addView(nameView);

        codeView = new TextView(getActivity());
        codeView.setGravity(Gravity.CENTER);
        codeView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        codeView.setPadding(0, padding, 0, 0);
        layout.addView(codeView);

        if (AuthenticationHelper.isAuthenticated()) {
            nameView.setText(User.getInstance().displayName());
            // The cache is shown first so the badge appears offline; a successful fetch then
            // overwrites it.
            showBadge(cachedBadge());
            loadBadge();
        } else {
            nameView.setText(getString(R.string.login_to_use_feature_message, getString(R.string.cc_my_badge)));
        }
        return layout;
    }

    /** The badge has no navigable list. */
    @Override
    public BetterRecyclerView getRecycler() {
        return null;
    }

    private void showBadge(JSONObject badge) {
        // A null badge (no matching cache, or a failed fetch) leaves the current text as it is.
        if (badge == null || codeView == null) {
            return;
        }
        String name = badge.optString("name");
        // An empty name in the badge keeps the display name already shown.
        if (!TextUtils.isEmpty(name)) {
            nameView.setText(name);
        }
        // optString gives an empty string for a missing code, which blanks the code line.
        codeView.setText(badge.optString("code"));
    }

    /** The cached badge, if it belongs to the selected event. */
    private static JSONObject cachedBadge() {
        String cached = AppSetting.settingValueForName(CACHE_KEY);
        if (TextUtils.isEmpty(cached)) {
            return null;
        }
        try {
            JSONObject badge = new JSONObject(cached);
            // The cache counts only when its event_oid equals the selected oid as a string: cached
            // "42" with selected "42" is returned; with "43" it is dropped, and the code line
            // stays empty until the fetch answers.
            return String.valueOf(Event.getSelectedEventOid()).equals(badge.optString("event_oid")) ? badge : null;
        } catch (JSONException e) {
            // Unparseable JSON is treated as no cache.
            return null;
        }
    }

    private void loadBadge() {
        final String eventOid = Event.getSelectedEventOid();
        // Without a selected event no request is sent, and whatever buildContent showed stays.
        if (eventOid == null) {
            return;
        }
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.getBaseUrl());
                // Gives {base}/v3/events/{eventOid}/badge, to which the access token is then added
                // as a query parameter.
                builder.appendPath("v3").appendPath("events").appendPath(eventOid).appendPath("badge");
                builder.appendAccessToken();
                CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(builder.toString());
                // A null result, an error or an empty result all give a null answer, and the cache
                // is left untouched.
                Object answer = (result != null && result.getError() == null && result.getResult() != null)
                        ? result.getResult().getObject() : null;
                JSONObject badge = (answer instanceof JSONObject) ? ((JSONObject) answer).optJSONObject("badge") : null;
                if (badge != null) {
                    try {
                        // event_oid is added before caching so cachedBadge can match it later; the
                        // returned object carries it too.
                        badge.put("event_oid", eventOid);
                        AppSetting.saveSettingValueForName(badge.toString(), CACHE_KEY);
                    } catch (JSONException e) {
                        CCLogger.warn(TAG, "loadBadge", e.getMessage());
                    }
                } else {
                    CCLogger.warn(TAG, "loadBadge", "no badge from the hub");
                }
                return badge;
            }

            @Override
            protected void onPostExecute(JSONObject badge) {
                // The task can finish after the fragment is removed; the badge is then only
                // cached, not shown.
                if (isAdded()) {
                    showBadge(badge);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
