package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigator.Navigator;

/**
 * Asks for the event password (event setting "eventPassword"). The right password records the
 * unlock time in "eventUnlockDate" and closes the dialog; the other button returns to the event
 * directory.
 */
public class AppLockDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText password = new EditText(getActivity());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint(R.string.app_lock_hint);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_lock_title)
                .setMessage(R.string.app_lock_message)
                .setView(password)
                .setPositiveButton(R.string.app_lock_unlock, null)
                .setNegativeButton(R.string.cc_back_to_all_events, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Navigator.getInstance().returnToEventDirectory(getActivity());
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // The positive button's listener is set after show, so a wrong password keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (unlock(password.getText().toString())) {
                            dismiss();
                        } else {
                            password.setError(getString(R.string.app_lock_wrong_password));
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * True when the password is the event's; the unlock time is then saved.
     */
    static boolean unlock(String password) {
        String eventPassword = EventSetting.settingValueForName("eventPassword");
        if (eventPassword == null || !eventPassword.equals(password)) {
            return false;
        }
        EventSetting.saveSettingValueForName(String.valueOf(System.currentTimeMillis()), "eventUnlockDate");
        return true;
    }
}
