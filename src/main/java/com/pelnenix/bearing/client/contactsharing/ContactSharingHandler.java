/*
 * Records contact shares locally and hands each one to ContactShareSyncHelper, which sends the
 * matching request to Compass Hub. Adding an attendee maps it to a Contact, saves it as shared
 * with an accepted or requested status, then sends the share. Accepting or ignoring saves a
 * received contact with the new status before sending. Each of these writes first logs an
 * analytics event, and the lookup methods read stored Contact rows by oid.
 */
package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;

/**
 * Handles processing of IContacts and interfaces with
 * Compass Hub for contacts sharing.
 * <p/>
 * DTOMapper.getContact is used to create a Contact object from an Attendee.
 * <p/>
 * ContactShareSyncHelper sends the requests to Compass Hub.
 */

public class ContactSharingHandler {

    private static final String TAG = ContactSharingHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_ATTENDEE_LIST;


    public ContactSharingHandler() {
        super();
    }


    /**
     * Adds the attendee as a contact
     */
    public void addContact(Attendee attendee) {
        Contact contact = DTOMapper.getContact(attendee);
        addContact(attendee, contact);
    }

    /**
     * Sets the status of the contact to ignored
     */
    public void ignoreContactRequest(Contact contact) {
        try {
            // Analytics is logged before the save, so the event is recorded even when the save
            // then throws.
            AnalyticsEngine.logContactShare(TrackedActionType.EVENT_CONTACT_IGNORED, contact.getOid(), User.getInstance().getOid());
            contact.setSharedOrReceived(Contact.SharedOrReceived.received);
            contact.saveWithStatus(Contact.Status.ignored);
            // When unauthenticated, the helper returns early and the contact stays saved as
            // ignored; otherwise it sends the ignore request and deletes the contact.
            ContactShareSyncHelper.getInstance().ignoreShareRequest(contact);
        } catch (Exception exception) {
            // Any failure in logging, saving or sending is only logged; the caller gets no error.
            CCLogger.error("Could not set pending contact to ignored state");
        }
    }

    /**
     * Accepts the contact sharing request
     */
    public void acceptContactRequest(Contact contact) {
        try {
            AnalyticsEngine.logContactShare(TrackedActionType.EVENT_CONTACT_ACCEPTED, contact.getOid(), User.getInstance().getOid());
            contact.setSharedOrReceived(Contact.SharedOrReceived.received);
            contact.saveWithStatus(Contact.Status.accepted);
            // The helper skips this silently when unauthenticated, leaving the contact saved
            // locally as accepted.
            ContactShareSyncHelper.getInstance().acceptShareRequest(contact);
        } catch (Exception exception) {
            CCLogger.error("Could not set pending contact to accepted state");
        }
    }

    public void refreshContacts(HttpClientResultCallback delegate) {
        // The helper returns without ever calling the delegate when no event is selected.
        ContactShareSyncHelper.getInstance().getAllContacts(delegate);
    }

    public boolean isAContact(String tableName, String oid) {
        Contact contact = Contact.findFirstByOid(Contact.class, oid);
        // True only when a stored contact with this oid exists and carries a non-null oid.
        return ((contact != null) && (contact.getOid() != null));
    }

    public boolean isAConfirmedContact(String oid) {
        Contact contact = Contact.findFirstByOid(Contact.class, oid);
        // Scanned contacts count as confirmed whatever their status; others must be accepted, so
        // requested or ignored ones return false.
        return (contact != null) && (contact.isScannedContact() || (contact.getStatusEnum() == Contact.Status.accepted));
    }

    public boolean isAScannedContact(String oid) {
        Contact contact = Contact.findFirstByOid(Contact.class, oid);
        return (contact != null) && contact.isScannedContact();
    }

    public IContact addContact(String tableName, String oid) {
        IContact contact = null;

        if (DEBUG) {
            CCLogger.log(String.format("Add Contact : tablename %s oid : %s", tableName, oid));
        }

        // if it's an Attendee, always add as Contact
        if (tableName.equalsIgnoreCase("attendees")) {
            contact = Attendee.findFirstByOid(Attendee.class, oid);
            if (contact != null) {
                addContact((Attendee) contact);
            }
        }

        // Returns the attendee found even when the user is unauthenticated and nothing was saved.
        return contact;
    }

    /**
     * @param icontact the contact being added, used for its profile visibility and the share request
     * @param contactToBeSaved the DTO representation of the contact that will be saved
     */
    private void addContact(IContact icontact, Contact contactToBeSaved) {
        boolean isAuthenticated = AuthenticationHelper.isAuthenticated();
        // Unauthenticated users get no save, no share request and no analytics event.
        if (isAuthenticated) {
            AnalyticsEngine.logContactShare(TrackedActionType.EVENT_CONTACT_SHARED, User.getInstance().getOid(), contactToBeSaved.getOid());

            // Status defaults to accepted, and only PRIVATE visibility makes it requested. For
            // example, PUBLIC or any other visibility value saves as accepted.
            Contact.Status status = Contact.Status.accepted;

            if (icontact.getProfileVisibility() == IContact.ProfileVisibility.PUBLIC) {
                status = Contact.Status.accepted;
            } else if (icontact.getProfileVisibility() == IContact.ProfileVisibility.PRIVATE) {
                status = Contact.Status.requested;
            }

            // A save failure skips the share request. If the hub later rejects the share for any
            // reason other than the device being offline, the helper deletes the saved contact.
            try {
                contactToBeSaved.setSharedOrReceived(Contact.SharedOrReceived.shared);
                contactToBeSaved.saveWithStatus(status);
                if (DEBUG) {
                    CCLogger.log(String.format("Saved contact to database : contact oid: %s contact name: %s", contactToBeSaved.getOid(), contactToBeSaved.fullNameWithSuffix()));
                }

                // Sends the contact share to the compass hub.
                ContactShareSyncHelper.getInstance().sendShareRequest(icontact, contactToBeSaved);
            } catch (Exception exception) {
                CCLogger.error(String.format("Error saving contact to database : contact oid: %s, contact name: %s,  status : %s", contactToBeSaved.getOid(), contactToBeSaved.fullNameWithSuffix(), contactToBeSaved.getStatus()));
            }
        } else {
            if (DEBUG) {
                CCLogger.log(String.format("Not Authtenticated. So did not save contact to database : contact oid: %s, contact name: %s,  status : %s", contactToBeSaved.getOid(), contactToBeSaved.fullNameWithSuffix(), contactToBeSaved.getStatus()));
            }
        }
    }

    public String getNxUrlForContact(String contactOid) {
        CompassUriBuilder builder = new CompassUriBuilder();
        // Builds an internal nx detail link for the contacts table, with the contact oid as a
        // query parameter.
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", "contacts");
        builder.appendQueryParameter("oid", contactOid);
        String nxUrl = builder.toString();

        if (DEBUG) {
            CCLogger.log(String.format("ContactSharingHandler.getNxUrlforContact : nx url : %s", nxUrl));
        }

        return nxUrl;
    }


}
