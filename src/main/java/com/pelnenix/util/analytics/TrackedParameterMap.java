package com.pelnenix.util.analytics;

import java.util.LinkedHashMap;

/**
 * Parameters recorded with an action; a value is text, a TrackedParameterValue or a list of texts.
 */
public class TrackedParameterMap extends LinkedHashMap<TrackedParameterType, Object> {
}
