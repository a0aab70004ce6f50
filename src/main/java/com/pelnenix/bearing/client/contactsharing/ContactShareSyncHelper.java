package com.pelnenix.bearing.client.contactsharing;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Singleton that sends contact-sharing requests to Compass Hub. Each request returns without
 * sending when the user is not authenticated.
 */
public class ContactShareSyncHelper {

    public static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;
    private static final String TAG = ContactShareSyncHelper.class.getSimpleName();

    // singleton instance
    private static ContactShareSyncHelper _instance;

    /**
     * Get the instance of the ContactShareSyncHelper
     * @return the instance of the ContactShareSyncHelper
     */
    public static synchronized ContactShareSyncHelper getInstance() {
        // synchronized, so concurrent first callers still create only one instance.
        if (_instance == null) {
            _instance = new ContactShareSyncHelper();
        }
        return _instance;
    }

    /**
     * One handler is shared by every request from this singleton.
     */
    private CompassHubHandler _handler = new CompassHubHandler();

    /**
     * Download the contacts data
     * @param delegate - event delegate to send the result of download
     */
    public void getAllContacts(HttpClientResultCallback delegate){
        // nothing to fetch without a selected event
        if (Event.getSelectedEvent() == null) return;

        AsyncTask<Void, Void, Void> contactFetchTask = new ContactSync.ContactsFetchAsync(delegate);
        Void[] voids = {};
        if (!(contactFetchTask instanceof AsyncTask)) {
            contactFetchTask.execute(voids);
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask) contactFetchTask, voids);
        }
    }

    /** Sends a web request to Compass Hub to share our contact information with
     * another attendee.
     *
     * @param recipient The attendee to share the contact with
     * @param contact The contact to share; it is deleted if the request fails.
     */
    protected void sendShareRequest(final IContact recipient, Contact contact) {
        if (DEBUG) {
            CCLogger.log(TAG, "sendShareRequest", String.format("contact = %s", contact));
        }

        // When not authenticated, no request is sent and the contact the caller saved stays in
        // place.
        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL);
        builder.appendEncodedPath(((Attendee) recipient).getContactId());

        // A final alias so the callback can delete this contact after the request fails.
        final Contact addressBookContact = contact;
        _handler.doCreate(builder.toString(), contact, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                // An offline error keeps the locally saved contact. Any other error deletes it,
                // and a failing delete is ignored.
                if (hubError.getStatusCode() != HubError.HubErrorCode.DEVICE_OFFLINE) {
                    // there was an error, so delete the contact

                    CCLogger.error(TAG, "sendShareRequest", String.format("HttpClientResultCallback.didFinishWithError: failed to add contact.  Contact will be removed. hubError = %s", hubError));
                    try {
                        addressBookContact.delete();
                    } catch (Exception ignored) {
                        /* ignore */
                    }
                }
            }
        });
    }

    /** Sends a web request to Compass Hub Accepting a Share request.
     *
     * @param requester The contact whose share request is accepted
     */
    protected void acceptShareRequest(final Contact requester) {
        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_ACCEPT_URL);
        builder.appendEncodedPath(requester.getOid());

        if(DEBUG) {
            CCLogger.log(TAG, "acceptShareRequest", String.format("url : %s, contact= %s", builder.toString(), requester.toString()));
        }
        // The access token is appended after the debug log, so the logged URL does not contain it.
        builder.appendAccessToken();

        // Do the accept call.
        _handler.doUpdate(builder.toString(),requester);
    }

    /** Sends a web request to Compass Hub Ignoring a Share request.
     *
     * @param requester The contact whose share request is ignored; it is deleted afterwards.
     */
    protected void ignoreShareRequest(Contact requester) {
        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_IGNORE_URL);
        builder.appendEncodedPath(requester.getOid());

        if(DEBUG) {
            CCLogger.log(TAG, "ignoreShareRequest", String.format("url : %s, contact= %s", builder.toString(), requester.toString()));
        }
        // Do the ignore call.
        _handler.doUpdate(builder.toString(),requester);

        // The local contact is deleted right after the update is issued, without waiting for its
        // result.
        requester.delete();
    }

}
