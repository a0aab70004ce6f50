/*
 * Fetches the selected event's attendees page by page and writes each record to the local store,
 * as one downsync step. sync captures the static generation counter and hands off to syncPages.
 * syncPages resumes a stored page list or builds the first URL, fetches the pages in order and
 * saves the remaining list after each page. Once the list is empty it records when the run started
 * and when the next run may begin. Because generation is static, stopAttendeeSync on any instance
 * stops every running attendee sync, while the interrupt flag affects only tasks that share it.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentResolver;
import android.os.Messenger;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downsync task for the attendee list, which comes in pages:
 * GET /v3/events/{event}/attendees?since=..&access_token=.. answers
 * {"attendees": [..], "next_url": ".." or null}. An attendee with "deleted": true is removed.
 * The pages still to fetch are kept in the event setting "attendeeRemainingUrls", so an interrupted
 * run goes on where it stopped; a complete run is repeated at most every five minutes
 * ("attendeeNextSync") and asks only for changes since the last complete run.
 */
public class AttendeeSync implements ISyncTask {

    private static final String TAG = AttendeeSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private static final String NEXT_SYNC_SETTING = "attendeeNextSync";
    private static final String REMAINING_URLS_SETTING = "attendeeRemainingUrls";
    private static final String LAST_SYNC_SETTING = "attendeeLastSync";
    private static final long SYNC_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    /** Raised by stopAttendeeSync; a run that sees it change stops. */
    private static final AtomicInteger generation = new AtomicInteger();

    private final AtomicBoolean interrupt;

    public AttendeeSync() {
        this(new AtomicBoolean());
    }

    public AttendeeSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        checkInterrupt();
        // Captured before any page is fetched; if stopAttendeeSync raises the counter later,
        // syncPages sees the mismatch and returns without recording a finished run.
        int runGeneration = generation.get();
        Event event = Event.getSelectedEvent();
        // The attendee list is for signed-in users only; the hub refuses it otherwise.
        if (event != null && AuthenticationHelper.isAuthenticated()) {
            try {
                syncPages(event, runGeneration);
            } catch (SyncException e) {
                CCLogger.warn(TAG, "sync", "attendee sync failed: " + e.getMessage());
            }
        }
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    private void syncPages(Event event, int runGeneration) throws SyncException, InterruptedException {
        List<String> urls = remainingUrls();
        // Taken before the first request, so records that change while pages are being fetched are
        // newer than the since date of the next fresh run.
        Date startedAt = new Date();
        if (urls.isEmpty()) {
            String nextSync = EventSetting.settingValueForName(NEXT_SYNC_SETTING);
            // Only a fresh run waits for attendeeNextSync; a stored page list is resumed at once.
            // A value that cannot be read parses as 0, so the run goes ahead.
            if (nextSync != null && System.currentTimeMillis() < parseLong(nextSync)) {
                return;
            }
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
            builder.appendPath(event.getOid());
            builder.appendPath("attendees");
            Date lastSync = AbstractSyncHelper.fetchSyncEventSetting(LAST_SYNC_SETTING);
            if (lastSync != null) {
                builder.appendQueryParameter("since", DateUtility.formatDatetimeForRESTURL(lastSync));
            }
            builder.appendAccessToken();
            urls.add(builder.toString());
        }

        boolean changed = false;
        while (!urls.isEmpty()) {
            checkInterrupt();
            if (generation.get() != runGeneration) {
                return;
            }
            // Removed before the fetch, but the stored setting is rewritten only after the page is
            // stored, so if the request throws, the stored list still holds this URL.
            String url = urls.remove(0);
            Object result = AbstractSyncHelper.synchronousGetJSON(url);
            if (result instanceof JSONObject) {
                JSONObject page = (JSONObject) result;
                changed |= storeAttendees(page.optJSONArray("attendees"));
                String next = page.optString("next_url", null);
                // org.json can return a JSON null as the text "null", so that value marks the last
                // page, as a missing or empty next_url does. A next link goes to the front, so the
                // chain is followed before any other stored URL.
                if (next != null && next.length() > 0 && !"null".equals(next)) {
                    urls.add(0, next);
                }
            } else if (result instanceof JSONArray) {
                changed |= storeAttendees((JSONArray) result);
            }
            // Checked again after the request, so a stop that arrives during it skips the save and
            // the finish settings; the stored list keeps this URL.
            if (generation.get() != runGeneration) {
                return;
            }
            saveRemainingUrls(urls);
        }

        // Reached only when every page has been fetched. The next run is held back by five
        // minutes: a run that finishes at 1000000 ms stores 1300000.
        AbstractSyncHelper.persistSyncEventSetting(LAST_SYNC_SETTING, startedAt);
        EventSetting.saveSettingValueForName(String.valueOf(System.currentTimeMillis() + SYNC_INTERVAL), NEXT_SYNC_SETTING);
        EventSetting.deleteSettingForName(REMAINING_URLS_SETTING);

        // Observers of both URIs are told only when at least one record was saved or deleted.
        if (changed) {
            ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
            resolver.notifyChange(EventContentProvider.buildEntityUri(event, "attendees").build(), null);
            resolver.notifyChange(EventContentProvider.buildEntityUri(event, "multi-level-lists").build(), null);
        }
    }

    private boolean storeAttendees(JSONArray attendees) {
        boolean changed = false;
        if (attendees == null) {
            return false;
        }
        for (int i = 0; i < attendees.length(); i++) {
            JSONObject json = attendees.optJSONObject(i);
            if (json == null || json.optString("oid", "").length() == 0) {
                continue;
            }
            boolean deleted = json.optBoolean("deleted", false);
            // The flag is taken out before the record is built, so the attendee does not carry it
            // as a field.
            json.remove("deleted");
            Attendee attendee = SyncObject.fromJSON(Attendee.class, json);
            try {
                if (deleted) {
                    // A delete counts as a change only when it removed at least one row, while a
                    // save always counts. A record whose save or delete throws is logged and
                    // skipped, and the rest are still stored.
                    changed |= attendee.delete() > 0;
                } else {
                    attendee.setUpdatedBy("S");
                    attendee.save();
                    changed = true;
                }
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "storeAttendees", "could not store attendee " + json, e);
            }
        }
        if (DEBUG) CCLogger.verbose(TAG, "storeAttendees", attendees.length() + " attendees");
        return changed;
    }

    private static List<String> remainingUrls() {
        List<String> urls = new ArrayList<String>();
        String stored = EventSetting.settingValueForName(REMAINING_URLS_SETTING);
        // A stored value that is not a JSON array is logged and ignored, so the run starts from
        // the first page.
        if (stored != null && stored.length() > 0) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    urls.add(array.getString(i));
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "remainingUrls", "dropping unreadable page list " + stored);
            }
        }
        return urls;
    }

    private static void saveRemainingUrls(List<String> urls) {
        if (urls.isEmpty()) {
            EventSetting.deleteSettingForName(REMAINING_URLS_SETTING);
        } else {
            EventSetting.saveSettingValueForName(new JSONArray(urls).toString(), REMAINING_URLS_SETTING);
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Stops a running attendee sync after its current page, e.g. when the user signs out.
     */
    public void stopAttendeeSync() {
        // The counter is static, so every running attendee sync stops after its current page, not
        // only this one; the interrupt also makes this task's next check throw.
        generation.incrementAndGet();
        interrupt();
    }

    @Override
    public void interrupt() {
        if (interrupt != null) {
            interrupt.set(true);
        }
    }

    private void checkInterrupt() throws InterruptedException {
        // Throwing leaves sync without a done reply, and the stored page list lets the next run
        // continue.
        if (interrupt != null && interrupt.get()) {
            throw new InterruptedException();
        }
    }
}
