package com.pelnenix.bearing.client.model;

/**
 * A person whose contact details can be shared: an attendee of the event.
 */
public interface IContact {

    /**
     * Who may see the person's profile. A PRIVATE profile must accept a contact share first.
     */
    enum ProfileVisibility {
        PUBLIC,
        PRIVATE
    }

    String getOid();

    ProfileVisibility getProfileVisibility();
}
