/*
 * Downloads the signed-in user's contacts for the selected event and saves each one as a server
 * update. The blocking fetchAndStoreContacts does the work for two callers. sync runs it as a
 * downsync step and reports the contacts table to its callback. ContactsFetchAsync runs it off the
 * main thread and reports the outcome to an HTTP result delegate.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.AsyncTask;
import android.os.Messenger;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downsync task: fetches the signed-in user's contacts in the selected event,
 * GET /v3/events/{event}/contacts?access_token=.. (a JSON array of contacts, or {"contacts": [..]}),
 * and stores them: shares the user sent, requests from other attendees ("pending") and their
 * answers. Contacts the user scanned stay as they are.
 */
public class ContactSync implements ISyncTask {

    private static final String TAG = ContactSync.class.getSimpleName();

    private final ISyncTaskCallback callback;
    private final AtomicBoolean interrupt;

    /**
     * @param callback told the changed tables when contacts were stored; may be null
     */
    public ContactSync(ISyncTaskCallback callback, AtomicBoolean interrupt) {
        this.callback = callback;
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // A set flag throws before any request, so no done reply is sent.
        if (interrupt != null && interrupt.get()) {
            throw new InterruptedException();
        }
        try {
            List<Contact> contacts = fetchAndStoreContacts();
            // The callback hears of the contacts table only when at least one contact was saved;
            // no sign-in, no event or an empty answer sends nothing.
            if (callback != null && contacts != null && !contacts.isEmpty()) {
                ArrayList<String> tablesChanged = new ArrayList<String>();
                tablesChanged.add("contacts");
                callback.sendMessage(tablesChanged);
            }
        } catch (SyncException e) {
            CCLogger.warn(TAG, "sync", "contact sync failed: " + e.getMessage());
        }
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        if (interrupt != null) {
            interrupt.set(true);
        }
    }

    /**
     * Blocking. Returns the contacts stored, or null when no user is signed in or no event is
     * selected.
     */
    static List<Contact> fetchAndStoreContacts() throws SyncException {
        Event event = Event.getSelectedEvent();
        // Without both an event and a sign-in, no request is made.
        if (event == null || !AuthenticationHelper.isAuthenticated()) {
            return null;
        }
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
        builder.appendPath(event.getOid());
        builder.appendPath("contacts");
        builder.appendAccessToken();
        // Any request failure propagates from here before anything is stored.
        Object result = AbstractSyncHelper.synchronousGetJSON(builder.toString());

        JSONArray array = null;
        if (result instanceof JSONArray) {
            array = (JSONArray) result;
        } else if (result instanceof JSONObject) {
            array = ((JSONObject) result).optJSONArray("contacts");
        }
        List<Contact> stored = new ArrayList<Contact>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                // An entry may wrap the record under "contact"; the inner object is used when
                // present, otherwise the entry itself.
                if (json != null && json.has("contact") && json.optJSONObject("contact") != null) {
                    json = json.optJSONObject("contact");
                }
                // Entries that are not objects or have no oid are skipped.
                if (json == null || json.optString("oid", "").length() == 0) {
                    continue;
                }
                Contact contact = SyncObject.fromJSON(Contact.class, json);
                contact.setUpdatedBy("S");
                // A contact whose save throws is logged and left out of the result, so the list
                // holds only the contacts that were saved.
                try {
                    contact.save();
                    stored.add(contact);
                } catch (RuntimeException e) {
                    CCLogger.error(TAG, "fetchAndStoreContacts", "could not store contact " + json, e);
                }
            }
        }
        return stored;
    }

    /**
     * Fetches and stores the contacts in the background, then tells the delegate on the main
     * thread: didFinishRequest with the stored contacts (a List of Contact), or
     * didFinishWithError.
     */
    public static class ContactsFetchAsync extends AsyncTask<Void, Void, Void> {

        private final HttpClientResultCallback delegate;
        private List<Contact> contacts;
        private HubError error;

        public ContactsFetchAsync(HttpClientResultCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work; a null delegate is allowed
            // throughout.
            if (delegate != null) {
                delegate.didStartRequest();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                contacts = fetchAndStoreContacts();
            } catch (SyncException e) {
                error = e.getHubError();
                // A SyncException without a HubError, such as one built from a message, becomes a
                // generic error carrying that message, so the delegate always gets an error
                // object.
                if (error == null) {
                    error = new HubError();
                    error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                    error.setHubErrorMessage(e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (delegate == null) {
                return;
            }
            if (error != null) {
                delegate.didFinishWithError(error);
            } else {
                // No sign-in or no event gives null, which reaches the delegate as an empty list
                // with status 200 rather than as an error.
                delegate.didFinishRequest(200, null, contacts != null ? contacts : new ArrayList<Contact>());
            }
        }
    }
}
