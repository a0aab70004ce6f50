package com.pelnenix.bearing.client.socialsharing;

import android.net.Uri;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialSharingHandler {
    private static final String TAG = SocialSharingHandler.class.getSimpleName();

    private static final boolean DEBUG = DebugConstants.DEBUG_SOCIAL_SHARING;
    final NotesSharingHubHandler notesHandler = new NotesSharingHubHandler();
    final CheckinHubHandler checkinHandler = new CheckinHubHandler();
    final SharesHubHandler sharesHandler = new SharesHubHandler();
    final PhotoSharingHubHandler photoHandler = new PhotoSharingHubHandler();
    final OneTapHubHandler oneTapHandler = new OneTapHubHandler();
    private boolean photoSaved = false;

    private Event event = Event.getSelectedEvent();

    private SocialSharingListener sharingListener;

    public void setSharingListener(SocialSharingListener sharingListener) {
        this.sharingListener = sharingListener;
    }

    protected SocialSharingListener getSharingListener() {
        return sharingListener;
    }

    /**
     * Returns whether social sharing is disabled on the selected event or the user is blocked from the selected event.
     *
     * @return whether or not social sharing is disabled or the user is blocked.
     */
    public static boolean isSharingDisabledOrUserBlocked() {
        // The blocked check runs only when sharing is not already disabled.
        return isSharingDisabled() || User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());
    }

    /**
     * Returns whether social sharing is disabled.
     *
     * @see com.pelnenix.bearing.client.socialsharing.SocialSharingHandler#isSharingDisabledOrUserBlocked()
     */
    public static boolean isSharingDisabled() {
        final Event event = Event.getSelectedEvent();

        // Sharing counts as disabled only when external and internal sharing are both off. With no
        // selected event it is never disabled.
        return event != null && !event.featureEnabled(Event.Feature.EXTERNAL_SHARING) && !event.featureEnabled(Event.Feature.INTERNAL_SHARING);
    }

    /**
     * Share an item.
     *
     * @param sharedItem the item to be shared.
     * @return whether or not the sharing could be done synchronous.  This means that if we have a sharedItem that was
     *         created successfully, return true.
     */
    public boolean share(SharedItem sharedItem) {
        return share(sharedItem, null);
    }

    /**
     * Share an item.  Same as {@link #share} but with a handler.
     *
     * @param sharedItem the item to be shared.
     * @param delegate   the HttpClientResultCallback
     * @return whether or not the sharing could be done synchronous.  This means that if we have a sharedItem that was
     *         created successfully, return true.
     */
    public boolean share(SharedItem sharedItem, HttpClientResultCallback delegate) {
        if (DEBUG)
            CCLogger.log(TAG, "share", String.format("sharedItem = %s", (sharedItem != null) ? sharedItem : "NONE"));

        boolean ret = false;

        if (sharedItem != null) {
            // This is built before the schedule step. For a photo with an image path, entity oid
            // and table name, building it also writes an asset row.
            final CompassItem compassItem = getCompassItem(sharedItem);
            // Check to see if this session detail refresh is turned on. If it is not turned on and we check in then add the activity to schedule.
            if (!ApplicationSettings.isFeatureEnabled("session_detail_refresh") && sharedItem.getShareType() == CompassItem.ShareType.CHECKIN && sharedItem.getEntityTableName().compareTo("activities") == 0) {
                MyScheduleHandler.addToSchedule(sharedItem.getEntityTableName(), sharedItem.getEntityOid());
            }
            // True means only that the item was handed on; the hub outcome arrives through the
            // delegate.
            onSave(compassItem, delegate);
            ret = true;
        }

        return ret;
    }

    /**
     * Gets a compass item given a shared item if the pre-conditions are met.
     * pre-conditions = Shared item is not null
     *
     * @param sharedItem the shared item from which to get a compass item from
     * @return the compass item built from the shared item, or null if the pre-conditions are not met
     */
    private CompassItem getCompassItem(SharedItem sharedItem) {
        final CompassItem compassItem;

        if (sharedItem == null) {
            compassItem = null;  // conditions not met
        } else {
            // getSocialNetworkSelection() must not be null here.
            List<String> enabledNetworks = sharedItem.getSocialNetworkSelection().getEnabledSocialNetworks();
            compassItem = new CompassItem();
            compassItem.setOid(sharedItem.getOid());
            compassItem.setEntityRecordOid(sharedItem.getEntityOid());
            compassItem.setEntityTableName(sharedItem.getEntityTableName());
            compassItem.setShareType(sharedItem.getShareType());
            compassItem.setCreatedAt(sharedItem.getDateTaken());
            compassItem.setMessage(sharedItem.getMessage());
            compassItem.setSocialNetworks(enabledNetworks);

            Uri imagePath = sharedItem.getImagePath();
            if (sharedItem.getShareType() == CompassItem.ShareType.PHOTO) {
                if (imagePath != null) {
                    // update the asset list
                    if (sharedItem.getEntityOid() != null && sharedItem.getEntityTableName() != null) {
                        // The gallery asset is recorded only when the photo is tied to an entity;
                        // the attachment below is set either way.
                        saveImageToAssetList(sharedItem);
                    }

                    // A photo share without an image path is saved with no attachment. One with a
                    // path starts as WAITING_TO_UPLOAD.
                    compassItem.setAttachmentPath(sharedItem.getImagePath().toString());
                    compassItem.setAttachmentType(CompassItem.AttachmentType.PHOTO);
                    compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.WAITING_TO_UPLOAD);
                }
            }
        }

        return compassItem;

    }

    public void onSave(CompassItem compassItem, HttpClientResultCallback delegate) {
        if (compassItem != null) {
            // This is decided from the oid before save(). An item with a null or empty oid is
            // created on the hub, and any other item is updated.
            boolean isNew = StringUtility.isNullOrEmpty(compassItem.getOid());

            // A failed local save is only logged; the item is still sent to the hub below.
            try {
                compassItem.setUpdatedBy("C");
                compassItem.save();
            } catch (Exception e) {
                CCLogger.error(TAG, "onSave", String.format("Error saving compass item to database. compassItem = %s, delegate = %s. Error message = %s", compassItem, delegate, e.getLocalizedMessage()), e);
            }
            // The share type string must match a ShareType constant name for the valueOf calls
            // below. It is lowercased with Locale.US so the JSON key is the same in every device
            // locale, so NOTE becomes "note".
            String objectName = compassItem.getShareType().toLowerCase(Locale.US);
            // The offline toast is only a notice; the request is still handed to the hub handler.
            if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                showOfflineToast(compassItem);
            }
            if (isNew) {

                // Add the item to the hub; the result callback sets the oid for notes and photos.
                HttpClientResultCallback internalCallback = new CompassItemCreateResultCallback(compassItem, objectName, delegate);
                // photoSaved belongs to the whole handler. It is reset on every new save and read
                // whenever any pending create callback finishes, so it reflects the most recent
                // new save on this handler.
                photoSaved = false;
                // Enum.valueOf throws IllegalArgumentException for a string that is not a constant
                // name and NullPointerException for null.
                switch (CompassItem.ShareType.valueOf(compassItem.getShareType())) {
                    case NOTE:
                        // Notify the observers that a note will be shared.
                        if (getSharingListener() != null)
                            getSharingListener().onNoteShared();
                        notesHandler.add(compassItem, internalCallback);
                        break;
                    case PHOTO:
                        photoSaved = true;
                        // Notify the observers that a photo will be shared.
                        if (getSharingListener() != null)
                            getSharingListener().onPhotoShareStarted();
                        photoHandler.add(compassItem, internalCallback);
                        break;
                    case CHECKIN:
                        // Check-ins and entity shares go straight to the caller's delegate. No oid
                        // or timestamp is copied back from the response, and no photo-finished
                        // notification is sent.
                        checkinHandler.add(compassItem, delegate);
                        break;
                    case ENTITY:
                        sharesHandler.add(compassItem, delegate);
                        // Metrics are logged when the request is dispatched, whatever the hub
                        // later returns.
                        logTextSocialShareMetrics(compassItem);
                        break;
                }
            } else {
                // update item on hub.
                HttpClientResultCallback internalCallback = new HttpClientResultCallback() {
                    @Override
                    public void didStartRequest() {
                        if (delegate != null) {
                            delegate.didStartRequest();
                        }
                    }

                    @Override
                    public void didFinishRequest(int requestStatusCode, HttpHeaders headers, Object rawResult) {
                        if (delegate != null) {
                            delegate.didFinishRequest(requestStatusCode, headers, rawResult);
                        }
                    }

                    @Override
                    public void didFinishWithError(HubError hubError) {
                        CCLogger.error(String.format("%s.handleError Exception occurred while parsing JSON result : %s", TAG, (hubError != null) ? hubError.getMessage() : "null"));

                        if (hubError != null) {
                            // An ITEM_NOT_FOUND response removes the local copy before the error
                            // reaches the delegate. Other status codes leave the item in place.
                            switch (hubError.getStatusCode()) {
                                case ITEM_NOT_FOUND:
                                    // remove an item from the local database
                                    // if it doesn't exist on the server.
                                    compassItem.delete();
                                    break;

                            }
                        }
                        if (delegate != null) {
                            delegate.didFinishWithError(hubError);
                        }
                    }
                };
                // Only notes and photos are updated on the hub; other share types change only in
                // the local database. A photo update sends no listener notification.
                switch (CompassItem.ShareType.valueOf(compassItem.getShareType())) {
                    case NOTE:
                        // Notify the observers that a note will be shared.
                        if (getSharingListener() != null)
                            getSharingListener().onNoteShared();
                        notesHandler.update(compassItem, internalCallback);
                        break;
                    case PHOTO:
                        photoHandler.update(compassItem, internalCallback);
                        break;
                }
            }
        }
    }

    private void logTextSocialShareMetrics(CompassItem compassItem) {
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        List<String> enabledNetworks = compassItem.getSocialNetworks();
        // NETWORK is left out when no network is enabled. getSocialNetworks() must not be null.
        // Names are lowercased with Locale.US so they match in every device locale.
        if (!enabledNetworks.isEmpty()) {
            List<String> enabledNetworksLowercase = new ArrayList<String>(enabledNetworks.size());
            for (String network : enabledNetworks) {
                enabledNetworksLowercase.add(network.toLowerCase(Locale.US));
            }
            parameters.put(TrackedParameterType.NETWORK, enabledNetworksLowercase);
        }
        parameters.put(TrackedParameterType.ENTITY_RECORD_OID, compassItem.getEntityRecordOid());
        parameters.put(TrackedParameterType.ENTITY_TABLE_NAME, compassItem.getEntityTableName());
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, parameters);
    }

    private void showOfflineToast(CompassItem compassItem) {
        int msgText;
        switch (CompassItem.ShareType.valueOf(compassItem.getShareType())) {
            case NOTE:
                msgText = R.string.sharing_note_no_connection;
                break;
            case PHOTO:
                msgText = R.string.sharing_photo_no_connection;
                break;
            // Check-ins and entity shares get the generic message.
            default:
                msgText = R.string.sharing_item_no_connection;
                break;
        }
        // Toast.makeText needs a thread with a Looper, so onSave must run on one whenever the
        // device is offline.
        Toast.makeText(ApplicationDelegate.getContext(), msgText, Toast.LENGTH_SHORT).show();
    }

    private void saveImageToAssetList(SharedItem sharedItem) {
        Uri imagePath = sharedItem.getImagePath();
        if (imagePath != null) {
            Asset asset = new Asset();
            asset.setEntityRecordOid(sharedItem.getEntityOid());
            asset.setEntityTableName(sharedItem.getEntityTableName());
            // The local image URI serves as both the asset path and the asset URL.
            asset.setAssetPath(imagePath.toString());
            asset.setAssetUrl(imagePath.toString());
            asset.setAssetType("IMAGE_GALLERY");
            asset.setCreatedAt(sharedItem.getDateTaken());
            // A failed asset save is only logged; the share goes on.
            try {
                asset.save();

            } catch (Exception e) {
                CCLogger.error("Unable to save image entry to asset table");
            }
        }
    }

    /**
     * Get the name of an item given the table name and oid.
     *
     * @param entityTableName the table name of the item
     * @param entityRecordOid the oid of the item
     * @return the item's name, or an empty string if none was found
     */
    public static String getSharedItemName(String entityTableName, String entityRecordOid) {
        String sharedItemName = "";
        if (entityTableName != null && entityRecordOid != null) {
            // Table names match case-insensitively, in both table form ("activities") and
            // model-name form ("Activity").
            if ("activities".equalsIgnoreCase(entityTableName) || entityTableName.equalsIgnoreCase("Activity")) {
                Session session = SyncObject.findFirstByOid(Session.class, entityRecordOid);
                if (session != null) {
                    sharedItemName = session.getName();
                } else {
                    // Unresolved activities, organizations and locations fall back to a type name.
                    // Unresolved people, attendees and contacts, and unknown tables, give "".
                    sharedItemName = "Activity";
                }
            } else if ("organizations".equalsIgnoreCase(entityTableName) || entityTableName.equalsIgnoreCase(Organization.class.getSimpleName())) {
                Organization organization = SyncObject.findFirstByOid(Organization.class, entityRecordOid);
                if (organization != null) {
                    sharedItemName = organization.getOrganizationName();
                } else {
                    sharedItemName = Organization.class.getSimpleName();
                }
            } else if ("locations".equalsIgnoreCase(entityTableName) || entityTableName.equalsIgnoreCase(Location.class.getSimpleName())) {
                Location location = SyncObject.findFirstByOid(Location.class, entityRecordOid);
                if (location != null) {
                    sharedItemName = location.getName();
                } else {
                    sharedItemName = Location.class.getSimpleName();
                }
            } else if ("people".equalsIgnoreCase(entityTableName) || entityTableName.equalsIgnoreCase(Person.class.getSimpleName())) {
                Person person = SyncObject.findFirstByOid(Person.class, entityRecordOid);
                if (person != null) {
                    sharedItemName = person.displayName();
                }
            } else if ("attendees".equalsIgnoreCase(entityTableName) || entityTableName.equalsIgnoreCase(Attendee.class.getSimpleName())) {
                Attendee attendee = SyncObject.findFirstByOid(Attendee.class, entityRecordOid);
                if (attendee == null) {
                    // The oid may also be an attendee's messaging_id, so that field is tried when
                    // no oid matches.
                    attendee = SyncObject.findFirstByField(Attendee.class, "messaging_id", entityRecordOid);
                }
                if (attendee != null) {
                    sharedItemName = attendee.fullNameWithSuffix();
                }
            } else if ("contacts".equalsIgnoreCase(entityTableName) || entityTableName.equalsIgnoreCase(Contact.class.getSimpleName())) {
                Contact contact = SyncObject.findFirstByOid(Contact.class, entityRecordOid);
                if (contact != null) {
                    sharedItemName = contact.fullNameWithSuffix();
                }
            }
        }

        if (DEBUG) CCLogger.log(String.format("%s.getSharedItemName - Shared Item : entityTableName %s, entityRecordOid : %s : shared item name : %s", TAG, entityTableName, entityRecordOid, sharedItemName));

        return sharedItemName;
    }

    /**
     * Get the existing note if it exists for the shared item.  Notes are unique and can only have an oid when pushed to the Hub.
     *
     * @param sharedItem the shared item to look up the note for
     * @return The {@link com.pelnenix.bearing.client.model.CompassItem} or null if none found.
     */
    public CompassItem getNote(SharedItem sharedItem) {
        final CompassItem note;

        // Only notes are looked up; every other share type gives null.
        if (sharedItem == null) {
            note = null;
        } else if (sharedItem.getShareType() == CompassItem.ShareType.NOTE) {
            // If it has a compass item oid, then it was pushed to the Hub.
            if (sharedItem.getOid() != null) {
                note = CompassItem.findFirstByOid(CompassItem.class, sharedItem.getOid());
            } else {
                // lookup by entity record oid if it doesn't have an oid yet.  This usually is the case 
                // where we are editing a note that has not been pushed yet.  
                note = CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid(sharedItem.getEntityTableName(), sharedItem.getEntityOid());
            }
        } else {
            note = null;
        }

        return note;
    }

    public static String getNxUrlForNote(String oid) {
        String nxUrl = null;
        // A null oid gives null; an empty oid still builds a URL.
        if (oid != null) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder();
            uriBuilder.encodedPath("nx://notesDetail");
            uriBuilder.appendQueryParameter("oid", oid);

            nxUrl = uriBuilder.toString();

            if (DEBUG) CCLogger.log(String.format("%s.getNxUrlForNote : nx url : %s", TAG, nxUrl));
        }

        return nxUrl;
    }

    public static String getNxUrlForContext(String entityTableName, String entityRecordOid) {
        String nxUrl = null;

        // The result is null when either argument is null.
        if (entityTableName != null && entityRecordOid != null) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder();
            uriBuilder.encodedPath("nx://detail");
            uriBuilder.appendQueryParameter("tableName", entityTableName);
            uriBuilder.appendQueryParameter("oid", entityRecordOid);

            nxUrl = uriBuilder.toString();

            if (DEBUG) CCLogger.log(String.format("%s.getNxUrlForContext : nx url : %s", TAG, nxUrl));
        }

        return nxUrl;
    }

    public void deleteItem(CompassItem compassItem, HttpClientResultCallback delegate) {
        if (DEBUG) CCLogger.log(TAG, "deleteItem", String.format("compassItem = %s, delegate = %s", compassItem, delegate));

        long rowsDeleted = 0;
        if (compassItem != null) {
            // The local row is deleted first. The hub delete and the listener notification follow
            // only when a row was removed and the item is a note. Other share types are removed
            // locally only, and the delegate is not called in those cases.
            rowsDeleted = compassItem.delete();

            if (DEBUG) CCLogger.log(TAG, "deleteItem", String.format("rowsDeleted = %s", rowsDeleted));

            // Make sure we have rows deleted - if the note was never saved then we won't have rows deleted. 
            if (rowsDeleted > 0) {
                switch (CompassItem.ShareType.valueOf(compassItem.getShareType())) {
                    case NOTE:
                        // Notify the observers that a note has been deleted.
                        if (getSharingListener() != null)
                            getSharingListener().onNoteDeleted();
                        notesHandler.deleteItem(compassItem, delegate);
                        break;
                }
            }
        }
    }

    public void deleteItem(SharedItem sharedItem) {
        // The CompassItem is rebuilt through getCompassItem, so deleting a photo share that has an
        // image path and an entity also writes a new asset row.
        final CompassItem compassItem = getCompassItem(sharedItem);
        deleteItem(compassItem, null);
    }

    /**
     * Get the One Tap social connection status from the hub.  Delegated to {@link com.pelnenix.bearing.client.socialsharing.OneTapHubHandler}
     *
     * @param contactOid the contact's oid in which to receive the connection status.
     * @return a Map of key/value corresponding to {@link SocialNetwork} / {@link com.pelnenix.bearing.client.model.SocialConnection}
     */
    public Map<SocialNetwork, SocialConnection> getSocialConnections(String contactOid) {
        final Map<SocialNetwork, SocialConnection> connectionMap;

        // Null marks an invalid oid, while an empty map marks a contact that cannot be connected
        // with.
        if (StringUtility.isNullOrEmpty(contactOid)) {
            CCLogger.error(TAG, "getConnectedStatus", "Oid must not be null or empty.");
            connectionMap = null;
        } else if (canConnectWith(contactOid)) {
            connectionMap = oneTapHandler.getSocialConnections(contactOid);
        } else {
            // No connections for people that cannot be connected with.
            connectionMap = new HashMap<SocialNetwork, SocialConnection>();
        }

        return connectionMap;
    }


    /**
     * Get the locally cached One Tap social connection status.  Assumes one cached SocialConnection per Contact per SocialNetwork.
     * If no SocialConnection exists for a given SocialNetwork then there will be no entry in the returned Map.
     *
     * @param contactOid the contact's oid for which to receive the connection status.
     * @return a Map of key/value corresponding to {@link SocialNetwork} / {@link com.pelnenix.bearing.client.model.SocialConnection}
     */
    public Map<SocialNetwork, SocialConnection> getCachedSocialConnections(String contactOid) {
        Map<SocialNetwork, SocialConnection> socialNetConnectStatusMap = new HashMap<SocialNetwork, SocialConnection>();

        // canConnectWith rejects null or empty oids, so contactOid is non-empty below.
        if (canConnectWith(contactOid)) {
            // Escape single quotes so the oid cannot break out of the SQL literal.
            String criteria = String.format("%s='%s'", "contact_oid", contactOid.replace("'", "''"));
            // For example, an oid of a'b yields contact_oid='a''b'.
            List<SocialConnection> connections = SocialConnection.findByCriteria(SocialConnection.class, criteria);
            for (SocialConnection connect : connections) {
                final String service = connect.getService();
                // A second connection for the same service replaces the first in the map.
                socialNetConnectStatusMap.put(SocialNetwork.networkFor(service), connect);
            }
        }
        return socialNetConnectStatusMap;
    }

    /**
     * Connect with a contact on a social network.  Delegated to {@link com.pelnenix.bearing.client.socialsharing.OneTapHubHandler}
     *
     * @param contactOid    the contact's oid
     * @param socialNetwork the social network to connect on
     * @param delegate      the HttpClientResultCallback
     * @param requestData   additional request data
     */
    public void connectWith(String contactOid, SocialNetwork socialNetwork, HttpClientResultCallback delegate, Map<CompassItem.RequestDataType, String> requestData) {
        oneTapHandler.connectWith(contactOid, socialNetwork, delegate, requestData);
    }

    /**
     * This is true only for a non-empty oid that is not the current user's. The oid must match a
     * public attendee by contact_id who is not the user, or, when no public attendee matches, a
     * Contact whose status is not requested. With no current user, any public attendee qualifies.
     */
    private static boolean canConnectWith(String contactOid) {
        boolean canConnect = false;

        if (!StringUtility.isNullOrEmpty(contactOid)) {
            User me = User.getInstance();
            if (me == null || !contactOid.equals(me.getOid())) {
                Attendee attendee = Attendee.findFirstByField(Attendee.class, "contact_id", contactOid);

                if (attendee != null && attendee.isPublic()) {
                    if (me != null) {
                        if (!me.isSameAs(attendee)) {
                            canConnect = true;
                        }
                    } else {
                        canConnect = true;
                    }
                } else {
                    Contact simpleProfile = Contact.findFirstByOid(Contact.class, contactOid);
                    // Allow connection unless the contact's status is requested.
                    if (simpleProfile != null && Contact.Status.requested != simpleProfile.getStatusEnum()) {
                        canConnect = true;
                    }
                }
            }
        }

        return canConnect;
    }


    /**
     * Wraps the caller's delegate for note and photo creation. It copies hub data back onto the
     * item, fires the photo-finished notification, then forwards to the delegate.
     */
    private class CompassItemCreateResultCallback implements HttpClientResultCallback {

        private final CompassItem compassItem;
        private final String objectName;
        private final HttpClientResultCallback delegate;

        public CompassItemCreateResultCallback(CompassItem compassItem_, String objectName_, HttpClientResultCallback delegate_) {
            compassItem = compassItem_;
            objectName = objectName_;
            delegate = delegate_;
        }


        @Override
        public void didStartRequest() {
            if (delegate != null) {
                delegate.didStartRequest();
            }
        }

        @Override
        public void didFinishRequest(int requestStatusCode, HttpHeaders headers, Object rawResult) {
            if (DEBUG) CCLogger.log(TAG, "didFinishRequest: created item with result" + rawResult);

            boolean didFinishSuccess = true;
            if (rawResult instanceof JSONObject) {
                try {
                    // Photos skip updateCompassItem, so a created photo keeps its local oid and
                    // timestamps. Notes take their oid and dates from the response.
                    switch (CompassItem.ShareType.valueOf(compassItem.getShareType())) {
                        case PHOTO:
                            break;
                        default:
                            updateCompassItem(compassItem, objectName, rawResult);
                            break;
                    }
                } catch (JSONException e) {
                    CCLogger.error(String.format("%s.didFinishPostRequest Exception occured while parsing JSON result : %s",TAG,(e.getMessage())));
                    didFinishSuccess = false;
                } catch (ParseException parseException) {
                    CCLogger.error(String.format("%s.didFinishPostRequest Exception occured while parsing JSON result : %s",TAG,(parseException.getMessage())));
                    didFinishSuccess = false;
                }
            }
            shareFinished();
            if (delegate != null) {
                // The delegate gets a Boolean success flag as rawResult, not the hub response. It
                // is false only when the JSON body could not be parsed, and a non-JSON result
                // counts as success.
                delegate.didFinishRequest(requestStatusCode, headers, didFinishSuccess);
            }
        }

        /**
         * Notify the global photo listener that it is done uploading the photo.
         */
        private void shareFinished() {
            // photoSaved is read when the response arrives, not when the request was made.
            if (getSharingListener() != null && photoSaved) {
                getSharingListener().onPhotoShareFinished();
            }
        }

        /**
         * add json sharing hub response to the CompassItem that was created
         *
         * @param compassItem the compass item we just pushed to the hub
         * @param objectName  the key that the hub uses to locate the CompassItem content. Ex. "note"
         * @param rawResult   the raw JSON result
         */
        private void updateCompassItem(CompassItem compassItem, String objectName, Object rawResult) throws JSONException, ParseException {
            final JSONObject jsonResult = (JSONObject) rawResult;
            if (jsonResult != null) {
                // getJSONObject throws JSONException when the response lacks the objectName key,
                // and the caller reports that as failure. For a note the body looks like {"note":
                // {"oid": ..., "created_at": ..., "updated_at": ...}}, and each inner field is
                // optional.
                final JSONObject jsonObject = jsonResult.getJSONObject(objectName);

                String jsonOid = null;
                if (jsonObject.has("oid")) {
                    jsonOid = jsonObject.getString("oid");
                }

                final SimpleDateFormat sdf = DateUtility.ZULU_DATE_FORMATTER;

                if (jsonObject.has("created_at")) {
                    compassItem.setCreatedAt(sdf.parse(jsonObject.getString("created_at")));
                }

                if (jsonObject.has("updated_at")) {
                    compassItem.setUpdatedAt(sdf.parse(jsonObject.getString("updated_at")));
                }
                compassItem.updateWithNewOid(jsonOid);
            }
        }

        @Override
        public void didFinishWithError(HubError hubError) {
            CCLogger.error(String.format("%s.handleError Exception occurred while parsing JSON result : %s", TAG, (hubError != null) ? hubError.getMessage() : "null"));

            // No status code is handled here, so the item stays in the local database. The
            // finished notification still fires before the delegate hears the error.
            if (hubError != null) {
                switch (hubError.getStatusCode()) {
                    default:
                        break;
                }
            }
            shareFinished();
            if (delegate != null) {
                delegate.didFinishWithError(hubError);
            }
        }
    }
}
