package com.pelnenix.bearing.client.eventguide.messaging.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named messaging channel inside the app. Messages published on a channel reach the listeners
 * subscribed to it (the running {@link com.pelnenix.bearing.client.eventguide.messaging.MessagingService}).
 */
public class MessagingChannel {

    /** Receives the messages of the channels it subscribed to. */
    public interface Listener {
        void onMessage(MessagingChannel channel, String message);
    }

    private static final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

    private static class Subscription {
        final String channelName;
        final Listener listener;

        Subscription(String channelName, Listener listener) {
            this.channelName = channelName;
            this.listener = listener;
        }
    }

    private final String name;

    public MessagingChannel(String name) {
        this.name = name;
    }

    /** The channel of one user in one event. */
    public static MessagingChannel forUser(String eventOid, String userIdent) {
        return new MessagingChannel("event-" + eventOid + "-user-" + userIdent);
    }

    public String getName() {
        return name;
    }

    public void subscribe(Listener listener) {
        subscriptions.add(new Subscription(name, listener));
    }

    public void unsubscribe(Listener listener) {
        for (Subscription subscription : subscriptions) {
            if (subscription.listener == listener && subscription.channelName.equals(name)) {
                subscriptions.remove(subscription);
            }
        }
    }

    /** Hands the message to every listener of this channel. */
    public void publish(String message) {
        for (Subscription subscription : subscriptions) {
            if (subscription.channelName.equals(name)) {
                subscription.listener.onMessage(this, message);
            }
        }
    }
}
