package com.pelnenix.util.analytics;

/**
 * Fixed parameter values recorded with an action.
 */
public enum TrackedParameterValue {
    EVENT_SOCIAL_ACTION_SHARE
}
