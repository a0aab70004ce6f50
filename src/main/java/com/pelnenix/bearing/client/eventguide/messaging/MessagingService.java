/*
 * Binding stores the event to listen in: the parcelable passed under
 * ActiveEventHelper.ACTIVE_EVENT_KEY, or the selected event when the intent has none. start
 * subscribes the service to that event's user channel and marks it running, while suspend and stop
 * change how, or whether, later messages are handled. The state field decides in onMessage whether
 * a message is broadcast, counted or dropped. Binding must therefore come before start, or no
 * channel exists to deliver anything.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * The event guide's messaging, bound by the guide with its active event
 * ("com.pelnenix.activeEvent"). Once started it listens on the user's channel of the event: while
 * running, a message is broadcast locally as "com.pelnenix.messageReceived" (extras "channel",
 * "message"); while suspended (guide in the background), it only counts as a pending notification.
 */
public class MessagingService extends Service implements MessagingChannel.Listener {

    private static final String TAG = MessagingService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    enum State {
        STOPPED,
        RUNNING,
        SUSPENDED
    }

    public class MessagingBinder extends Binder {
        public MessagingService getService() {
            return MessagingService.this;
        }
    }

    private final IBinder binder = new MessagingBinder();
    private Event event;
    private MessagingChannel channel;
    /**
     * Volatile because onMessage reads it without the lock, on whatever thread calls publish on
     * the channel.
     */
    private volatile State state = State.STOPPED;

    @Override
    public IBinder onBind(Intent intent) {
        Event boundEvent = (intent != null) ? (Event) intent.getParcelableExtra(ActiveEventHelper.ACTIVE_EVENT_KEY) : null;
        event = (boundEvent != null) ? boundEvent : Event.getSelectedEvent();
        return binder;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    /** Listens on the signed-in user's channel of the event. */
    public synchronized void start() {
        // A second start keeps the existing subscription. With no bound event no channel is made,
        // yet the state still becomes RUNNING.
        if (channel == null && event != null) {
            channel = MessagingChannel.forUser(event.getOid(), User.getInstance().getIdent());
            channel.subscribe(this);
        }
        state = State.RUNNING;
        if (DEBUG) {
            CCLogger.log(TAG, "start", "listening on " + (channel != null ? channel.getName() : null));
        }
    }

    public synchronized void suspend() {
        // A stopped service stays stopped, so suspending can never make it start counting
        // messages.
        if (state == State.RUNNING) {
            state = State.SUSPENDED;
        }
    }

    public synchronized void stop() {
        // Calling stop again, as onDestroy does after an earlier stop, finds no channel and only
        // resets the state.
        if (channel != null) {
            channel.unsubscribe(this);
            channel = null;
        }
        state = State.STOPPED;
    }

    @Override
    public void onMessage(MessagingChannel from, String message) {
        // In the STOPPED state a message that still arrives is dropped.
        if (state == State.RUNNING) {
            Intent intent = new Intent("com.pelnenix.messageReceived");
            intent.putExtra("channel", from.getName());
            intent.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (state == State.SUSPENDED) {
            PendingNotificationsCount.getInstance().increment();
        }
    }
}
