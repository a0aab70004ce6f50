package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Event;

/**
 * Keeps the event an activity works on ("active event"). The event travels in intents, bundles
 * and fragment arguments under "com.pelnenix.activeEvent".
 */
public class ActiveEventHelper {

    public static final String ACTIVE_EVENT_KEY = "com.pelnenix.activeEvent";

    /** Tag of the banner fragment in event activities. */
    public static final String BANNER_FRAGMENT_TAG = "banner_fragment";

    /** Implemented by activities that own an active event. */
    public interface IActiveEventContext {
        Event getActiveEvent();

        void setActiveEvent(Event event);
    }

    /**
     * Sets the context's active event from the saved state, else from the intent, else from the
     * selected event.
     */
    public static void initActiveEvent(Bundle savedInstanceState, Intent intent, IActiveEventContext context) {
        Event event = null;
        if (savedInstanceState != null) {
            event = savedInstanceState.getParcelable(ACTIVE_EVENT_KEY);
        }
        if (event == null && intent != null) {
            event = intent.getParcelableExtra(ACTIVE_EVENT_KEY);
        }
        if (event == null) {
            event = Event.getSelectedEvent();
        }
        context.setActiveEvent(event);
    }

    public static void saveActiveEvent(Bundle outState, IActiveEventContext context) {
        if (outState != null && context != null) {
            outState.putParcelable(ACTIVE_EVENT_KEY, context.getActiveEvent());
        }
    }

    /**
     * The active event of the activity behind the context, or null when the context belongs to no
     * event activity.
     */
    public static Event getActiveEvent(Context context) {
        Context current = context;
        while (current != null) {
            if (current instanceof IActiveEventContext) {
                return ((IActiveEventContext) current).getActiveEvent();
            }
            if (current instanceof ContextWrapper && ((ContextWrapper) current).getBaseContext() != current) {
                current = ((ContextWrapper) current).getBaseContext();
            } else {
                current = null;
            }
        }
        return null;
    }

    /**
     * The fragment's activity's active event, else the event in its arguments.
     */
    public static Event getActiveEvent(Fragment fragment) {
        if (fragment == null) {
            return null;
        }
        Event event = getActiveEvent(fragment.getActivity());
        if (event == null && fragment.getArguments() != null) {
            event = fragment.getArguments().getParcelable(ACTIVE_EVENT_KEY);
        }
        return event;
    }

    /**
     * Puts the context's active event into the bundle (a new one when null) and returns it.
     */
    public static Bundle bundleActiveEvent(Context context, Bundle bundle) {
        Bundle result = (bundle != null) ? bundle : new Bundle();
        Event event = getActiveEvent(context);
        if (event != null) {
            result.putParcelable(ACTIVE_EVENT_KEY, event);
        }
        return result;
    }
}
