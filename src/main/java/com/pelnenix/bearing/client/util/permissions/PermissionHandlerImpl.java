/*
 * Passes permission checks and requests straight through to the support library's ContextCompat
 * and ActivityCompat, which also handle platform versions without runtime permissions.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * {@link PermissionHandler} on the support library's permission calls.
 */
public class PermissionHandlerImpl implements PermissionHandler {

    @Override
    public int hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    @Override
    public void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Returns at once; the request code is what later ties the activity's result back to its
        // waiting task.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
