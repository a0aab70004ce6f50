package com.pelnenix.util.analytics;

/**
 * Where in the app a tracked action happened.
 */
public enum TrackedParameterContext {
    ACTION_CONTEXT_HOME,
    ACTION_CONTEXT_EVENT_GUIDE,
    ACTION_CONTEXT_LIST,
    ACTION_CONTEXT_DETAIL
}
