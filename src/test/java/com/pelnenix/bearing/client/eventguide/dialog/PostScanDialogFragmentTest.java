package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.content.Intent;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.LeadScanningFragmentTest;
import com.pelnenix.bearing.client.eventguide.controller.QRScanController;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job C5's QR scan: the post-scan dialog adds a MECARD contact, follows a link or scans again. */
@RunWith(RobolectricTestRunner.class)
public class PostScanDialogFragmentTest {

    /** Opens the scanner as the app does; the device scanner answers with the code. */
    private static AlertDialog scan(GuideActivity guide, String code) {
        Navigator.getInstance().openUrl("nx://qrScan", guide);
        LeadScanningFragmentTest.scan(code);
        // Robolectric's newest AlertDialog, the one the scan raised; item 0 is the code's action
        // and item 1 scans again.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void addsMecardContactFollowsLinksAndScansAgain() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        // N:Lind,Eva lists the family name first, while the toast expects Eva Lind.
        AlertDialog dialog = scan(guide, "MECARD:N:Lind,Eva;ORG:Fjord Data;EMAIL:eva.lind@example.org;;");
        assertEquals("Add as Contact", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        Contact contact = SyncObject.findFirstByField(Contact.class, "display_email", "eva.lind@example.org");
        assertEquals("Fjord Data", contact.getAsString("organization_name"));
        assertEquals(guide.getString(R.string.contact_added, "Eva Lind"), ShadowToast.getTextOfLatestToast());
        // The started intent's extras must name the new contact's oid.
        Intent opened = shadowOf(guide.getApplication()).getNextStartedActivity();
        assertTrue(String.valueOf(opened.getExtras()), String.valueOf(opened.getExtras()).contains(contact.getOid()));
        // The same card again is known by its email.
        shadowOf(scan(guide, "MECARD:N:Lind,Eva;EMAIL:eva.lind@example.org;;")).clickOnItem(0);
        assertEquals(guide.getString(R.string.contact_exists, "Eva Lind"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, SyncObject.findByCriteria(Contact.class, "display_email = 'eva.lind@example.org'").size());

        // Other codes are followed as links; a code that is no link shows its text.
        dialog = scan(guide, "https://harborlabs.example/booth");
        assertEquals("Follow Link", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        Intent followed = shadowOf(guide.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, followed.getAction());
        assertEquals("https://harborlabs.example/booth", followed.getDataString());
        // Item 0 on a code that is not a link shows the code's text, in quotes, in a toast.
        shadowOf(scan(guide, "just some text")).clickOnItem(0);
        assertEquals("Details: 'just some text'", ShadowToast.getTextOfLatestToast());

        // Cancel scans again.
        shadowOf(scan(guide, "BADGE-0042")).clickOnItem(1);
        // Item 1 leads to a new start of QRScanController.
        Intent again = shadowOf(guide.getApplication()).getNextStartedActivity();
        assertEquals(QRScanController.class.getName(), again.getComponent().getClassName());
    }
}
