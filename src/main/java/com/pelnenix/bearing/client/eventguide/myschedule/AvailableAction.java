package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * The next action a user can take on a session: schedule it, unschedule it, check in, or
 * nothing. Travels in a Parcel through writeSerializable, which enums support.
 */
public enum AvailableAction {
    NO_AVAILABLE_ACTION,
    ADD_TO_SCHEDULE,
    REMOVE_FROM_SCHEDULE,
    CHECK_IN,
    CHECKED_IN
}
