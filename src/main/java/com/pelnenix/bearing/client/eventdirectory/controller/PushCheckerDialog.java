/*
 * Asks the system whether this app's notifications are enabled. When they are not, it saves an app
 * setting saying so and shows a dialog whose positive button opens the system's details screen for
 * this package. Because the setting is checked first, the warning comes up once, not on every
 * call.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.util.CCLogger;

/**
 * Checks that push messages can reach the user. When the system blocks the app's notifications,
 * a dialog says so once and offers the app's settings screen.
 */
public class PushCheckerDialog {
    private static final String TAG = PushCheckerDialog.class.getSimpleName();
    /**
     * Name of the app setting saved as "true" just before the dialog appears. checkForPush returns
     * early while settingEnabledForKey reports it set.
     */
    static final String SHOWN_SETTING = "push_disabled_dialog_shown";

    private final Activity activity;

    public PushCheckerDialog(Activity activity) {
        this.activity = activity;
    }

    public void checkForPush() {
        // No check happens for a missing or finishing activity, which could not host a dialog, or
        // in screenshot mode.
        if (activity == null || activity.isFinishing() || PreferencesHelper.getIsScreenshotMode()) {
            return;
        }
        boolean enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        CCLogger.log(TAG, "checkForPush", "notifications enabled = " + enabled);
        if (enabled || AppSetting.settingEnabledForKey(SHOWN_SETTING)) {
            return;
        }
        // The flag is saved before show(), so the dialog counts as shown even if the user only
        // cancels it.
        AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), SHOWN_SETTING);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.push_disabled_title)
                .setMessage(R.string.push_disabled_message)
                .setPositiveButton(R.string.push_disabled_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package:<name>" URI tells the settings screen which app's details
                        // to open.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
