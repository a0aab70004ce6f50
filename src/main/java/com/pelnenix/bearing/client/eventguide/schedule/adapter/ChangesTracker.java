package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which rows of the current cursor the user toggled (added to or removed from the
 * schedule) so the rows show the new state until the list reloads.
 */
public class ChangesTracker {

    public interface OnToggleListener {
        /**
         * @return true when the change was accepted and started
         */
        boolean onChange(boolean enabled, String oid);
    }

    private final Set<Integer> toggled = new HashSet<Integer>();
    private final OnToggleListener listener;

    public ChangesTracker(OnToggleListener listener) {
        this.listener = listener;
    }

    public boolean has(int position) {
        return toggled.contains(position);
    }

    /**
     * Asks the listener to move the row to the opposite of its shown state; records the toggle
     * only when the listener accepts it.
     */
    public boolean toggle(int position, String oid, boolean initAsEnabled) {
        boolean enable = !(initAsEnabled ^ has(position));
        boolean accepted = listener == null || listener.onChange(enable, oid);
        if (accepted) {
            if (!toggled.remove(position)) {
                toggled.add(position);
            }
        }
        return accepted;
    }
}
