/*
 * Static helpers that build and show an AlertDialog at once in the given context. The named
 * methods each choose a title, message and button string resource and pass them to one of three
 * general builders: a single-button dialog, an untitled single-button dialog or a two-button
 * dialog. Nothing is returned, so callers cannot dismiss the dialog or hold onto it afterward.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.Window;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.SocialNetwork;

/**
 * Simple utility class for showing basic alerts dialogs in the application.
 */
public class SimpleAlertDialogBuilder {

    /**
     * The no-network and connectivity helpers below all use the same form: a fixed title and
     * message with a single OK button that only closes the dialog.
     */
    public static void showInvalidURLDialog(final Context context) {
        showSingleButtonDialog(context, R.string.title_invalid_url,
                                                        R.string.message_invalid_url, android.R.string.ok);
    }

    public static void showEventDownloadQueuedNoNetworkDialog(final Context context) {
        showSingleButtonDialog(context, R.string.cc_no_network,
                                                        R.string.cc_event_queued_no_network, android.R.string.ok);
    }

    public static void showEventDownloadFailedNoNetworkDialog(final Context context) {
        showSingleButtonDialog(context, R.string.cc_no_network,
                                                        R.string.cc_event_download_failed_no_network, android.R.string.ok);
    }

    public static void showCheckConnectivityDialog(final Context context) {
        showSingleButtonDialog(context, R.string.cc_no_network,
                                                        R.string.cc_event_check_device_connectivity, android.R.string.ok);
    }

    public static void showCheckConnectivityForAuthDialog(final Context context) {
        showSingleButtonDialog(context, R.string.cc_no_network,
                                                        R.string.cc_event_check_device_connectivity_auth, android.R.string.ok);
    }

    /**
     * Only the retry button runs the caller's listener; the cancel button just closes the dialog.
     */
    public static void showFailedToLoadPhotosDialog(final Context context,
                                                                                    DialogInterface.OnClickListener retryListener) {
        showTwoButtonDialog(context, R.string.preview_gallery_connection_failure,
                                                R.string.preview_gallery_connection_failure_description,
                                                R.string.retry, android.R.string.cancel, retryListener);
    }

    /**
     * The message is formatted from the application context's resources, with the network's
     * capitalized name filled into the string, and then shown in the caller's context.
     */
    public static void showUnableToConnectDialog(final Context context, SocialNetwork socialNetwork) {
        Resources resources = ApplicationDelegate.getContext().getResources();
        showSingleButtonDialog(context, R.string.title_unable_to_connect,
                               resources.getString(R.string.message_unable_to_connect, socialNetwork.getCapitalizedName()),
                               android.R.string.ok);
    }

    /**
     * A null listener on the positive button means a tap just dismisses the dialog. This overload
     * takes the message as ready text, while the next one takes a resource id.
     */
    public static void showSingleButtonDialog(Context context, int titleID, String message, int btnID) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                                        .setTitle(titleID)
                                        .setMessage(message)
                                        .setPositiveButton(btnID, null);
        final AlertDialog dlg = dialog.create();
        dlg.show();
    }

    public static void showSingleButtonDialog(Context context, int titleID, int messageID, int btnID) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                                        .setTitle(titleID)
                                        .setMessage(messageID)
                                        .setPositiveButton(btnID, null);
        final AlertDialog dlg = dialog.create();
        dlg.show();
    }
    
    /**
     * Wraps the context in the CustomSimpleDialogMessage style so that the builder takes its look
     * from that theme.
     */
    public static void showSingleButtonDialogWithoutTitle(Context context, int messageID, int btnID, final DialogInterface.OnClickListener chooseButtonListener) {
        ContextThemeWrapper themedContext = new ContextThemeWrapper( context, com.pelnenix.appGOz5rjFBqK.R.style.CustomSimpleDialogMessage );
        final AlertDialog.Builder dialog = new AlertDialog.Builder(themedContext)
                                        .setMessage(messageID)
                                        .setPositiveButton(btnID, chooseButtonListener);
        final AlertDialog dlg = dialog.create();
        // Requested before show, because a window feature can no longer be requested once the
        // dialog's content is set.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not close this dialog, so the button and its listener are the
        // only way out.
        dlg.setCancelable(false);
        dlg.show();
    }

    /**
     * The positive button runs the given listener and the negative one has none, so it only
     * dismisses.
     */
    public static void showTwoButtonDialog(Context context, int titleId, int messageId,
                                                                                int positiveButtonTextId, int negativeButtonTextId,
                                                                                DialogInterface.OnClickListener positiveButtonClickListener) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                                        .setTitle(titleId)
                                        .setMessage(messageId)
                                        .setPositiveButton(positiveButtonTextId, positiveButtonClickListener)
                                        .setNegativeButton(negativeButtonTextId, null);

        AlertDialog dlg = dialog.create();
        dlg.show();
    }
}
