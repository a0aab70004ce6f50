/*
 * Shows a list of actions for a scanned code and carries out the chosen one before finishing the
 * host activity. The scan text and the list labels come from the "scanResult" and "dialogItems"
 * arguments. A tapped label is matched against fixed English strings: one saves a contact parsed
 * from a MECARD and opens it, one opens the scan text as a URL, and one reopens the scanner with
 * the active event. When nothing could be opened, the raw scan text is shown in a toast.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class PostScanDialogFragment extends DialogFragment implements TraceFieldInterface {

    public Trace _nr_trace;

    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    private static final String TAG = PostScanDialogFragment.class.getSimpleName();



    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Both arguments must be present; the item labels are read as a String array and index the
        // click handler's which value.
        final String scanResult = getArguments().getString("scanResult");

        final String[] items = (String[]) getArguments().get("dialogItems");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Labels are matched exactly, so items carrying any other text fall through to finishing
        // the activity with no action.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String clickedItem = items[which];
                if (clickedItem.equals("Add as Contact")) {
                    addAsContact(scanResult, getActivity());
                } else if (clickedItem.equals("Follow Link")) {
                    if (!Navigator.getInstance().openUrl(scanResult, getActivity()))
                        showToast("Details: '" + scanResult + "'");
                } else if (clickedItem.equals("Cancel")) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(ActiveEventHelper.ACTIVE_EVENT_KEY, ActiveEventHelper.getActiveEvent(getActivity()));
                    Navigator.getInstance().openUrl("nx://qrScan", ApplicationDelegate.getContext(), Intent.FLAG_ACTIVITY_NEW_TASK, bundle);
                }
                // Runs after every branch, so the host activity ends whichever item is chosen.
                getActivity().finish();

            }
        });

       return builder.create();

    }

    /**
     * Only text that starts with "MECARD" is parsed; anything else goes straight to the details
     * toast. If parsing gives null the method returns with no toast at all.
     */
    private void addAsContact(String scanResult, Context context) {
        Boolean addedContact = false;
        Contact contact;
        if (scanResult.startsWith("MECARD")) {
            contact = Contact.fromMecard(scanResult);
            if(contact==null)
                return;
            String criteria = "";
            String email = contact.getDisplayEmail();
            if (email != null) {
                criteria += " display_email = " + DatabaseUtils.sqlEscapeString(email);
            }
            Contact oldContact = null;
            // If the lookup throws, the error is logged and oldContact stays null, so the scanned
            // contact is saved as new.
            if (!TextUtils.isEmpty(criteria)) {
                try {
                    oldContact = Contact.findFirstByCriteria(Contact.class, criteria);
                } catch (SQLException e) {
                    CCLogger.error(TAG, "there was an error while trying to query for contacts. This might be due to a malformed SQL query.");
                }
            }

            String nameToShow = contact.fullNameWithSuffix();
            // A match on email counts as a duplicate: the stored contact is reused and nothing is
            // saved. A failed save is only logged, and the code still goes on to open the contact.
            if (oldContact == null) {
                try {
                    contact.save();
                    showToast(getResources().getString(R.string.contact_added, nameToShow));
                } catch (Exception e) {
                    CCLogger.error(TAG, "onActivityResult",
                            "An error occured while saving contact information.", e);
                }
            } else {
                showToast(getResources().getString(R.string.contact_exists, nameToShow));
                contact = oldContact;
            }

            // addedContact becomes true only when a URL exists for the contact's oid and openUrl
            // reports success; otherwise the details toast follows.
            ContactSharingHandler handler = new ContactSharingHandler();
            String oid = contact.getOid();
            String url = handler.getNxUrlForContact(oid);
            if (url != null) {
                addedContact = Navigator.getInstance().openUrl("nx://eventGuide", context, Intent.FLAG_ACTIVITY_CLEAR_TOP, url);
            }
        }

        if (!addedContact) {
            showToast("Details: '" + scanResult + "'");
        }

    }

    /**
     * Null or empty text shows nothing; otherwise a long toast is placed at the top of the screen,
     * 20 pixels down.
     */
    public void showToast(String text) {
        if (!StringUtility.isNullOrEmpty(text)) {
            Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 20);
            toast.show();
        }
    }

    /**
     * Reports the dialog's start and stop to ApplicationStateMonitor, matching GridDialogFragment.
     */
    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
	public void onStop() {
            super.onStop();
            ApplicationStateMonitor.getInstance().activityStopped();
    }
}
