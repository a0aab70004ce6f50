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

/**
 * Drives the event guide as its user does: the side navigation rows, views by their text, the
 * shown dialogs, and the guide going to the background and back (as it does when another screen
 * covers it).
 */
public final class GuideDriver {

    private GuideDriver() { }

    public static ExpandableListView drawer(GuideActivity guide) {
        return (ExpandableListView) guide.getSupportFragmentManager().findFragmentByTag("drawerFragmentPhone").getView();
    }

    /** The texts of the drawer's rows, joined by "|". */
    public static String drawerRows(GuideActivity guide) {
        ExpandableListView list = drawer(guide);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(AppTestSupport.viewTexts(list.getAdapter().getView(i, null, list)).trim()).append('|');
        }
        return rows.toString();
    }

    /** Taps the drawer row with this text; false when there is none. */
    public static boolean clickDrawerRow(GuideActivity guide, String text) {
        ExpandableListView list = drawer(guide);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppTestSupport.viewTexts(row).trim().equals(text)) {
                return list.performItemClick(row, i, list.getAdapter().getItemId(i));
            }
        }
        return false;
    }

    /** Taps the view showing this text (its nearest clickable view). */
    public static boolean clickText(View root, String text) {
        View view = findText(root, text);
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view != null && view.performClick();
    }

    static View findText(View view, String text) {
        return find(view, TextView.class, text);
    }

    /** The first view of the type below root (with the text, when one is given), or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The alert dialog shown under this tag, or null. */
    public static AlertDialog dialog(GuideActivity guide, String tag) {
        DialogFragment fragment = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null || fragment.getDialog() == null ? null : (AlertDialog) fragment.getDialog();
    }

    public static String texts(AlertDialog dialog) {
        return AppTestSupport.viewTexts(dialog.getWindow().getDecorView());
    }

    /** Another screen covers the guide. */
    public static void leave(Activity guide) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(guide);
        instrumentation.callActivityOnStop(guide);
    }

    /** The user is back in the guide. */
    public static void comeBack(Activity guide) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnRestart(guide);
        instrumentation.callActivityOnStart(guide);
        instrumentation.callActivityOnResume(guide);
        AppTestSupport.pump(1000);
    }

    /** Fills and sends the sign-in screen; waits until it has closed. */
    public static void signIn(Activity auth, String email, String password) {
        ((EditText) auth.findViewById(R.id.auth_email)).setText(email);
        ((EditText) auth.findViewById(R.id.auth_password)).setText(password);
        auth.findViewById(R.id.auth_sign_in).performClick();
        AppTestSupport.waitFor(auth::isFinishing, 10000);
    }
}
