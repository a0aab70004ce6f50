/*
 * Fetches the selected event's directory data from the server and parses the response into the
 * EventProvider. sync builds either a normal fetch URL (timeframe "all" plus "since") or, for
 * preview events, hands off to loadPreviewEvents, which only sends a request when the user may
 * preview. Both paths end in updateEvents, which queues a Volley GET and returns at once. On
 * success the parse runs on the AsyncTask thread pool and the done message is sent after it
 * finishes; on error the done message is sent straight away. When no request is queued (no
 * selected event, or a preview the user cannot see), no done message is sent.
 */
package com.pelnenix.bearing.client.eventguide.sync.eventsync;

import android.os.AsyncTask;
import android.os.Messenger;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventSync implements ISyncTask {

    static final String TAG = EventSync.class.getSimpleName();
    /**
     * Shared with whoever built this task: interrupt() sets it, checkInterrupt() reads it, and
     * nothing here ever clears it.
     */
    private final AtomicBoolean interrupt;
    String TIMEFRAME_VALUE_TIMELINE  = "timeline";
    String TIMEFRAME                 = "timeframe";
    /**
     * Kept in a field because the Volley and AsyncTask callbacks read it later, so a second sync
     * call replaces the messenger that any still-pending earlier request will reply to.
     */
    Messenger replyTo;

    public EventSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        // With a null messenger the done message still goes through SyncTaskHelper, just with
        // nothing to reply to.
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // Must be set before any request is queued, since the response callbacks read this field.
        this.replyTo = replyTo;
        Event event = Event.getSelectedEvent();

        try{
            if (event != null) {
                if(!event.isPreview()) {
                    final CompassUriBuilder builder = new CompassUriBuilder( CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL );
                    builder.appendPath( event.getOid() );
                    builder.appendQueryParameter(TIMEFRAME, "all");
                    // Passing "since" limits the fetch to changes after the last directory sync.
                    Date lastSyncedDate = Event.getLastEventDirectorySyncDate(false);
                    String lastSyncDateString = DateUtility.formatDatetimeForRESTURL(lastSyncedDate);
                    builder.appendQueryParameter("since", lastSyncDateString);
                    String urlstring = builder.toString();

                    updateEvents(urlstring);
                } else {
                    loadPreviewEvents();
                }
                checkInterrupt();
            }
        }catch(InterruptedException ex){

        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * Sends a URL Request for the selected event's preview data, if the current user
     * is allowed to preview events.
     * @return True if a preview request was sent
     */
    protected boolean loadPreviewEvents() throws InterruptedException {
        boolean isPreviewUser = false;

        // A user without preview rights gets false back and no request or done message.
        if(User.getInstance().canPreviewEvents()) {
            Event event = Event.getSelectedEvent();
            if (event != null) {
                final CompassUriBuilder builder = new CompassUriBuilder( CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL );
                builder.appendPath(event.getOid());
                // Unlike the normal fetch, the preview URL carries the access token,
                // preview=preview, and the "timeline" timeframe instead of "all".
                builder.appendAccessToken().appendQueryParameter( "preview", "preview" );
                Date lastSyncedDate = Event.getLastEventDirectorySyncDate(false);
                String lastSyncDateString = DateUtility.formatDatetimeForRESTURL(lastSyncedDate);
                builder.appendQueryParameter("since", lastSyncDateString);
                builder.appendQueryParameter(TIMEFRAME, TIMEFRAME_VALUE_TIMELINE);
                String urlstring = builder.toString();

                // The true flag travels through to EventDirectoryHandler so the parse treats the
                // data as preview data.
                updateEvents(urlstring, true);
                isPreviewUser = true;
            }
        }
        return isPreviewUser;
    }

    private void updateEvents(String url) throws InterruptedException {
        updateEvents(url, false);
    }

    /**
     * Marked final so the anonymous listener and AsyncTask can capture it for use when the
     * response arrives.
     */
    private void updateEvents(String url, final boolean loadingPreviewEvents) throws InterruptedException {


        final Request<String> request = new StringRequest(Request.Method.GET, url,  new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // The parse runs on the thread pool rather than in the Volley response callback.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // An empty or null body skips the parse, but onPostExecute still sends the
                        // done message.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                EventProvider eventProvider = EventProvider.getInstance();
                                new EventDirectoryHandler(true, null, loadingPreviewEvents).parse(response, eventProvider);
                            } catch (Exception e) {

                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Sent once the parse has finished, so the receiver reads the new data.
                        SyncTaskHelper.sendDoneMessage(EventSync.this, replyTo);
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error nothing is parsed; the receiver only learns the sync
                // is over.
                SyncTaskHelper.sendDoneMessage(EventSync.this, replyTo);
            }
        });
        // Queuing is asynchronous, so sync returns before any response or done message.
        NetworkQueue.getInstance().addToRequestQueue(request);
    }


    /**
     * Turns the shared flag into an InterruptedException for callers that need to stop.
     */
    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get())
            throw new InterruptedException();
    }
}
