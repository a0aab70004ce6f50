/*
 * Builds an AlertDialog from texts given before it is shown, either as strings or as string
 * resource ids, and sends positive and negative button clicks to a delegate. The setters only
 * store values, and onCreateDialog resolves them when the dialog is created, so they must be
 * called before showing. Any part that resolves to null is left out of the dialog.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

/**
 * An alert dialog with a title, a message, an optional custom view and up to two buttons, whose
 * clicks go to a {@link DialogOnClickListener}. Texts are given as strings or as string resource
 * ids (-1 for none).
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Receives the button clicks; each method does nothing unless overridden.
     */
    public abstract static class DialogOnClickListener {
        public void doPositiveClick(AlertDialogFragment dialog) {
        }

        public void doNegativeClick(AlertDialogFragment dialog) {
        }

        public void doNeutralClick(AlertDialogFragment dialog) {
        }
    }

    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private CharSequence negativeText;
    /**
     * When non-null, these ids (in order: title, message, positive, negative) take the place of
     * the string fields; the string version of setArguments clears them.
     */
    private int[] textIds;
    /**
     * -1 means there is no custom view.
     */
    private int viewResId = -1;
    private DialogOnClickListener delegate;

    /**
     * The custom view, set once the dialog has been created with one.
     */
    protected View rootView;

    public static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    public void setArguments(String title, String message, String positiveText, String negativeText) {
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.textIds = null;
    }

    /**
     * Same as the string version with string resource ids; -1 leaves that part out.
     */
    public void setArguments(int titleId, int messageId, int positiveId, int negativeId) {
        // The string fields are kept but ignored while ids are set.
        this.textIds = new int[]{titleId, messageId, positiveId, negativeId};
    }

    public void setView(int layoutResId) {
        this.viewResId = layoutResId;
    }

    public void setDelegate(DialogOnClickListener delegate) {
        this.delegate = delegate;
    }

    public DialogOnClickListener getDelegate() {
        return delegate;
    }

    /**
     * index selects the title (0), message (1), positive (2) or negative (3) text. An id of 0 or
     * less, such as -1, resolves to null; an id needs an attached activity to resolve.
     */
    private CharSequence text(int index, CharSequence text) {
        if (textIds == null) {
            return text;
        }
        return textIds[index] > 0 ? getActivity().getText(textIds[index]) : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence titleText = text(0, title);
        CharSequence messageText = text(1, message);
        CharSequence positive = text(2, positiveText);
        CharSequence negative = text(3, negativeText);
        if (titleText != null) {
            builder.setTitle(titleText);
        }
        if (messageText != null) {
            builder.setMessage(messageText);
        }
        if (viewResId != -1) {
            // rootView is reassigned each time the dialog is created.
            rootView = LayoutInflater.from(getActivity()).inflate(viewResId, null);
            builder.setView(rootView);
        }
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The delegate is read at click time, so a setDelegate call after creation
                    // still takes effect; with no delegate the click only closes the dialog.
                    if (delegate != null) {
                        delegate.doPositiveClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (delegate != null) {
                        delegate.doNegativeClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
