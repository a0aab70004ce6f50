package com.pelnenix.bearing.client.eventguide.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.dialog.PostScanDialogFragment;
import com.pelnenix.util.CCLogger;

/**
 * The code scanner (nx://qrScan). The camera scanner is a device: this screen asks it for one code
 * with startActivityForResult(ACTION_SCAN) and reads the code from the result's "scanResult"
 * extra; a code already given in the launching intent's "scanResult" extra is taken at once. The
 * code is then offered in the post-scan dialog: a MECARD can be added as a contact, any other code
 * followed as a link, and cancel scans again.
 */
public class QRScanController extends FragmentActivity {

    private static final String TAG = QRScanController.class.getSimpleName();

    /** The action the device scanner answers. */
    public static final String ACTION_SCAN = "com.pelnenix.action.SCAN";
    /** The scanned text, in the scanner's result (or in the intent that opens this screen). */
    public static final String EXTRA_SCAN_RESULT = "scanResult";

    private static final int REQUEST_SCAN = 0x5C;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            String code = getIntent().getStringExtra(EXTRA_SCAN_RESULT);
            if (!TextUtils.isEmpty(code)) {
                onScanned(code);
            } else {
                requestScan();
            }
        }
    }

    private void requestScan() {
        try {
            startActivityForResult(new Intent(ACTION_SCAN), REQUEST_SCAN);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "requestScan", "no scanner: " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN) {
            String code = (data != null) ? data.getStringExtra(EXTRA_SCAN_RESULT) : null;
            if (resultCode == RESULT_OK && !TextUtils.isEmpty(code)) {
                onScanned(code);
            } else {
                finish();
            }
        }
    }

    /** Offers the scanned code's actions; the dialog finishes this screen. */
    protected void onScanned(String code) {
        Bundle arguments = new Bundle();
        arguments.putString("scanResult", code);
        arguments.putStringArray("dialogItems", new String[]{code.startsWith("MECARD") ? "Add as Contact" : "Follow Link", "Cancel"});
        PostScanDialogFragment dialog = new PostScanDialogFragment();
        dialog.setArguments(arguments);
        dialog.show(getSupportFragmentManager(), "postScanDialog");
    }
}
