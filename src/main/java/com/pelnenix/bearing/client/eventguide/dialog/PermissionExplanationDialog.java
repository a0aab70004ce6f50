package com.pelnenix.bearing.client.eventguide.dialog;

import android.text.TextUtils;

/**
 * Explains why a permission is needed before the system asks for it; its one button continues
 * to the request.
 */
public class PermissionExplanationDialog extends AlertDialogFragment {

    /**
     * Returns null when there is no explanation to show.
     */
    public static PermissionExplanationDialog buildPermissionDialog(String explanation, String continueText,
                                                                    DialogOnClickListener listener, boolean cancelable) {
        if (TextUtils.isEmpty(explanation)) {
            return null;
        }
        PermissionExplanationDialog dialog = new PermissionExplanationDialog();
        dialog.setArguments(null, explanation, continueText, null);
        dialog.setDelegate(listener);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
