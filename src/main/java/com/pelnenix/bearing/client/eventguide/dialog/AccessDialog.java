package com.pelnenix.bearing.client.eventguide.dialog;

import com.pelnenix.bearing.client.navigator.access.AccessDialogBuilder;

/**
 * The alert shown when content needs sign-in, registration or an invitation. It remembers which
 * kind of access question it asks.
 */
public class AccessDialog extends AlertDialogFragment {

    private AccessDialogBuilder.Type type;

    /**
     * Texts are string resource ids; -1 leaves out that button.
     */
    public static AccessDialog buildDialog(int titleId, int messageId, int positiveId, int negativeId,
                                           DialogOnClickListener delegate, boolean cancelable) {
        AccessDialog dialog = new AccessDialog();
        dialog.setArguments(titleId, messageId, positiveId, negativeId);
        dialog.setDelegate(delegate);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public void setType(AccessDialogBuilder.Type type) {
        this.type = type;
    }

    public AccessDialogBuilder.Type getType() {
        return type;
    }
}
