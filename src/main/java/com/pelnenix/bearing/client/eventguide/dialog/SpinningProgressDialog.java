/*
 * Wraps a ProgressDialog in a DialogFragment. Its title, style and cancel listener are kept in
 * fields and applied when the dialog is created.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog with a spinner (or a bar when not indefinite) and a title. Cancelling it is
 * reported to the cancel listener.
 */
public class SpinningProgressDialog extends DialogFragment {

    private String title;
    private boolean indefinite = true;
    private DialogInterface.OnCancelListener onCancelListener;

    public void setTitle(String title) {
        this.title = title;
        // Before the dialog exists the title is only stored for onCreateDialog; afterwards the
        // shown dialog is updated as well.
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
    }

    /**
     * Read only in onCreateDialog, so it must be set before showing. true (the default) gives an
     * indeterminate spinner; false gives a horizontal bar.
     */
    public void setIndefinite(boolean indefinite) {
        this.indefinite = indefinite;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(indefinite ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(indefinite);
        if (title != null) {
            dialog.setTitle(title);
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener is optional and is told after the fragment's own cancel handling.
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }
}
