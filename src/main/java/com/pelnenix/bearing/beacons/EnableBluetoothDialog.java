package com.pelnenix.bearing.beacons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.model.Event;

/**
 * Asks the user to turn on Bluetooth so beacons at the event can be noticed. On OK the system's
 * enable-Bluetooth request is shown (when Bluetooth is off) and beacon monitoring starts for the
 * selected event.
 */
public class EnableBluetoothDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(com.pelnenix.bearing.R.string.beacon_enable_bluetooth_title)
                .setMessage(com.pelnenix.bearing.R.string.beacon_enable_bluetooth_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                        }
                        BeaconMonitoringService.startService(activity, "bluetooth prompt accepted", Event.getSelectedEvent());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
