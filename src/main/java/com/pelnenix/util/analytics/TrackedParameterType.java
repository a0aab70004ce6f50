package com.pelnenix.util.analytics;

/**
 * Keys of the parameters recorded with an action, and the kinds of page a page view is for.
 */
public enum TrackedParameterType {
    ACTION,
    NETWORK,
    ENTITY_RECORD_OID,
    ENTITY_TABLE_NAME,
    VIEW_TITLE,
    VIEW_TYPE_LIST,
    VIEW_TYPE_CUSTOM_LIST,
    VIEW_TYPE_MULTILEVEL_LIST
}
