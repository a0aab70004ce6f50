package com.pelnenix.util.analytics;

/**
 * The user actions the analytics engine records.
 */
public enum TrackedActionType {
    EVENT_PAGE_VIEWED,
    EVENT_CHECKED_IN,
    EVENT_RATING_TAPPED,
    EVENT_SOCIAL_ACTION,
    EVENT_CONTACT_SHARED,
    EVENT_CONTACT_ACCEPTED,
    EVENT_CONTACT_IGNORED
}
