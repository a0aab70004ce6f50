/* Stand-in for Google Play Services' GoogleApiAvailability: reports the device's Play services
 * state, a ConnectionResult code read from the system property "gms.status" (SUCCESS when unset).
 * As in the library, the codes 1, 2, 3 and 9 (missing, update required, disabled, invalid) are
 * errors the user can resolve, for which an error dialog is offered. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return Integer.getInteger("gms.status", ConnectionResult.SUCCESS);
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
