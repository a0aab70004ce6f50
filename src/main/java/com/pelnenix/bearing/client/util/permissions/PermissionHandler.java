package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.Context;

/**
 * Checks and requests runtime permissions.
 */
public interface PermissionHandler {

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    int hasPermission(Context context, String permission);

    /**
     * Asks the system; the result comes back to the activity's onRequestPermissionsResult.
     */
    void requestPermissions(Activity activity, String[] permissions, int requestCode);
}
