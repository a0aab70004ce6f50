package com.pelnenix.bearing.widget;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;

import androidx.test.platform.app.InstrumentationRegistry;

/** Drives the event guide as its user does: drawer rows, views by text, dialogs, leaving and coming back. */
public final class GuideDriver {

    private GuideDriver() { }

    public static ExpandableListView drawer(GuideActivity guide) {
        return (ExpandableListView) guide.getSupportFragmentManager().findFragmentByTag("drawerFragmentPhone").getView();
    }

    /** The drawer rows' texts joined by "|"; with a text, taps that row instead (null when none). */
    public static String drawerRows(GuideActivity guide, String tap) {
        ExpandableListView list = drawer(guide);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String text = AppTestSupport.viewTexts(row).trim();
            if (text.equals(tap)) {
                return list.performItemClick(row, i, i) ? text : null;
            }
            rows.append(text).append('|');
        }
        return tap == null ? rows.toString() : null;
    }

    /** The first view of the type below root (with the text, when one is given), or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The alert dialog shown under this tag, or null. */
    public static AlertDialog dialog(GuideActivity guide, String tag) {
        DialogFragment fragment = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null || fragment.getDialog() == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** Another screen covers the guide (back = false), or the user is back in it. */
    public static void cover(Activity guide, boolean back) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        if (back) {
            instrumentation.callActivityOnRestart(guide);
            instrumentation.callActivityOnStart(guide);
            instrumentation.callActivityOnResume(guide);
            AppTestSupport.pump(1000);
        } else {
            instrumentation.callActivityOnPause(guide);
            instrumentation.callActivityOnStop(guide);
        }
    }

    /** Fills and sends the sign-in screen; waits until it has closed. */
    public static void signIn(Activity auth, String email, String password) {
        ((EditText) auth.findViewById(R.id.auth_email)).setText(email);
        ((EditText) auth.findViewById(R.id.auth_password)).setText(password);
        auth.findViewById(R.id.auth_sign_in).performClick();
        AppTestSupport.waitFor(auth::isFinishing, 10000);
    }
}
