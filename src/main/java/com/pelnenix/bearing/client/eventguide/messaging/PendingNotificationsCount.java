package com.pelnenix.bearing.client.eventguide.messaging;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * How many messages arrived while the event guide was in the background. Opening the event
 * directory clears it.
 */
public class PendingNotificationsCount {

    private static final PendingNotificationsCount instance = new PendingNotificationsCount();

    private final AtomicInteger count = new AtomicInteger();

    public static PendingNotificationsCount getInstance() {
        return instance;
    }

    public int increment() {
        return count.incrementAndGet();
    }

    public void clear() {
        count.set(0);
    }
}
