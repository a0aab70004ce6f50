/*
 * Shows one event's game rules as a single block of text: an intro, the game's end time in the
 * game's own time zone, then one bullet per achievement with its points and the actions that earn
 * it. onStart registers an observer and loads once, and every change notification loads again.
 * loadRules reads strings on the main thread, buildRules runs the three provider queries on a pool
 * thread, and the result is set on the TextView back on the main thread. onStop unregisters the
 * observer, so a stopped fragment does not reload.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Rules tab of the game screen: when the game ends and, for each achievement, which action earns
 * it how many times and for how many points. Built from the stored game definition and rebuilt
 * when a new definition is stored.
 */
public class RulesFragment extends Fragment {

    public static final String TITLE = "Rules";

    /**
     * Set in onCreateView; onPostExecute checks it for null before writing the text.
     */
    private TextView rulesText;
    /**
     * Non-null only between onStart and onStop, which lets onStop tell whether there is anything
     * to unregister.
     */
    private ContentObserver observer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.game_rules_fragment, container, false);
        rulesText = (TextView) root.findViewById(R.id.game_rules_text);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The rule actions are the last part of a game definition to be stored.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                loadRules();
            }
        };
        // notifyForDescendants is true, so a change reported on any URI below rule_actions also
        // triggers a reload.
        getActivity().getContentResolver().registerContentObserver(GameContentProvider.getUri("rule_actions"), true, observer);
        // Loads at once, because the observer only fires on later changes.
        loadRules();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (observer != null) {
            getActivity().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    private void loadRules() {
        // With no selected event nothing is queried and the text keeps whatever it showed before.
        final String eventOid = Event.getSelectedEventOid();
        if (eventOid == null) {
            return;
        }
        // The resolver and both strings are fetched here on the main thread while the fragment is
        // attached, so the background task never touches the fragment.
        final ContentResolver contentResolver = getActivity().getContentResolver();
        final String intro = getString(com.pelnenix.bearing.R.string.game_rules_intro);
        final String endsFormat = getString(com.pelnenix.bearing.R.string.game_rules_ends);
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return buildRules(contentResolver, eventOid, intro, endsFormat);
            }

            @Override
            protected void onPostExecute(String rules) {
                // A null or empty result leaves the previous text in place rather than blanking
                // the view.
                if (rulesText != null && !TextUtils.isEmpty(rules)) {
                    rulesText.setText(rules);
                }
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The rules text, or null while no achievements are stored for the event. */
    private static String buildRules(ContentResolver contentResolver, String eventOid, String intro, String endsFormat) {
        String[] eventArgs = new String[] { eventOid };

        // achievement uid -> "name (+points)"
        Map<String, String> achievements = new LinkedHashMap<>();
        // Sorted by position, and the LinkedHashMap keeps that order for the bullets.
        Cursor cursor = contentResolver.query(GameContentProvider.getUri("achievements"),
                new String[] { "uid", "name", "points" }, "event_oid = ?", eventArgs, "position");
        try {
            while (cursor != null && cursor.moveToNext()) {
                // Points use the default locale's grouping, e.g. name "Explorer" with 2000 points
                // becomes "Explorer (+2,000)" in a US locale.
                achievements.put(cursor.getString(0), cursor.getString(1) + " (+" + NumberFormat.getInstance().format(cursor.getInt(2)) + ")");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // Without achievements there is nothing to list, so no text is built, not even the intro.
        if (achievements.isEmpty()) {
            return null;
        }

        // achievement uid -> "view schedule x3, add session x1"
        Map<String, StringBuilder> actions = new LinkedHashMap<>();
        cursor = contentResolver.query(GameContentProvider.getUri("rule_actions"),
                new String[] { "achievement_uid", "trigger_name", "times" }, "event_oid = ?", eventArgs, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                // The first action of an achievement starts its builder; each later one is
                // preceded by ", ".
                StringBuilder sb = actions.get(cursor.getString(0));
                if (sb == null) {
                    sb = new StringBuilder();
                    actions.put(cursor.getString(0), sb);
                } else {
                    sb.append(", ");
                }
                // The trigger name is lower-cased and its underscores become spaces, e.g.
                // VIEW_SCHEDULE with times 3 gives "view schedule x3".
                sb.append(cursor.getString(1).toLowerCase(Locale.US).replace('_', ' ')).append(" x").append(cursor.getInt(2));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        StringBuilder rules = new StringBuilder(intro);

        cursor = contentResolver.query(GameContentProvider.getUri("game_info"),
                new String[] { "ends_at", "time_zone" }, "event_oid = ?", eventArgs, null);
        try {
            // Only the first game_info row is read, and a null ends_at leaves out the end-time
            // paragraph.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                // endsFormat is expected to take the formatted end time as its single string
                // argument.
                rules.append("\n\n").append(String.format(endsFormat, formatEnd(cursor.getString(0), cursor.getString(1))));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // Driven by the achievements map, so actions whose achievement_uid matches no achievement
        // are never shown.
        for (Map.Entry<String, String> achievement : achievements.entrySet()) {
            rules.append("\n\n\u2022 ").append(achievement.getValue());
            StringBuilder sb = actions.get(achievement.getKey());
            // An achievement with no actions is listed without a colon, e.g. "• Explorer
            // (+2,000)".
            if (sb != null) {
                rules.append(": ").append(sb);
            }
        }

        return rules.toString();
    }

    /** ends_at is UTC (yyyy-MM-dd'T'HH:mm:ss'Z'); it is shown in the game's time zone. */
    private static String formatEnd(String endsAt, String timeZone) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The trailing Z is matched as a literal, so the zone is set to GMT to read the time as
        // UTC whatever the device zone is.
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = utc.parse(endsAt);
            // Medium date and short time in the device's default locale.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            // A null or empty zone keeps the device's default zone; an unknown zone id makes
            // TimeZone.getTimeZone return GMT.
            if (!TextUtils.isEmpty(timeZone)) {
                format.setTimeZone(TimeZone.getTimeZone(timeZone));
            }
            return format.format(date);
        } catch (ParseException e) {
            // An unparsable value is shown exactly as stored.
            return endsAt;
        }
    }
}
