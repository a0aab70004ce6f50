package com.pelnenix.bearing.client.eventguide.myschedule;

import org.json.JSONObject;

import java.util.Map;

/**
 * A screen that holds the invitations of the appointment being edited, keyed by attendee oid.
 */
public interface InvitationListContainer {
    Map<String, JSONObject> getInvitations();

    void removeInvitation(String key);
}
