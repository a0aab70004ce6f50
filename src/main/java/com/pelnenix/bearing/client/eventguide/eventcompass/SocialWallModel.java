package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The items of one event compass feed. A load shows the stored items at once, then fetches the
 * feed from the hub, GET /v3/events/{event}/activity_feed?filtered=true|false&access_token=..
 * (answering {"items": [..]}), stores it in place of the old one and shows it. When the hub cannot
 * be reached the stored items stay.
 */
public class SocialWallModel extends Model<List<FeedItem>> {

    private static final String TAG = SocialWallModel.class.getSimpleName();

    /** FILTERED is the user's own feed ("My Compass"), UNFILTERED all the event's activity. */
    public enum Type {
        FILTERED(0),
        UNFILTERED(1);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static Type fromValue(int value) {
            return value == FILTERED.value ? FILTERED : UNFILTERED;
        }
    }

    private final Type type;
    private List<FeedItem> items = Collections.emptyList();
    private List<ParsedEntity> entities = Collections.emptyList();

    public SocialWallModel(Type type) {
        this.type = type;
    }

    public Type getModelType() {
        return type;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** The entity the item at the position is about, or null. */
    public ParsedEntity getParsedEntity(int position) {
        return position >= 0 && position < entities.size() ? entities.get(position) : null;
    }

    /** True when the entity the item is about is in the event database. */
    public boolean feedItemExists(FeedItem item) {
        return new ParsedEntity(item).exists();
    }

    /** The name of the entity the item is about. */
    public String getEntityName(FeedItem item) {
        String name = new ParsedEntity(item).getName();
        return name != null ? name : "";
    }

    @Override
    public void loadWithMore(boolean more) {
        if (isLoading()) {
            return;
        }
        didStartLoad();
        new AsyncTask<Void, Void, List<FeedItem>>() {
            private List<FeedItem> stored;

            @Override
            protected List<FeedItem> doInBackground(Void... voids) {
                stored = FeedItem.itemsForType(type);
                publishProgress();
                try {
                    List<FeedItem> fetched = fetch();
                    if (fetched != null) {
                        FeedItem.replaceItems(type, fetched);
                        return FeedItem.itemsForType(type);
                    }
                } catch (SyncException e) {
                    CCLogger.warn(TAG, "loadWithMore", "could not fetch the feed: " + e.getMessage());
                } catch (RuntimeException e) {
                    CCLogger.error(TAG, "loadWithMore", "could not store the feed", e);
                }
                return stored;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                setItems(stored);
                didChange();
            }

            @Override
            protected void onPostExecute(List<FeedItem> result) {
                setItems(result);
                didFinishLoad();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setItems(List<FeedItem> newItems) {
        List<ParsedEntity> newEntities = new ArrayList<ParsedEntity>(newItems.size());
        for (FeedItem item : newItems) {
            newEntities.add(new ParsedEntity(item));
        }
        items = newItems;
        entities = newEntities;
    }

    /**
     * The hub's feed, or null without a selected event. The filtered feed is the user's own: it is
     * empty without a sign-in (the hub would refuse it, and a refused token signs the user out).
     */
    private List<FeedItem> fetch() throws SyncException {
        Event event = Event.getSelectedEvent();
        if (event == null) {
            return null;
        }
        if (type == Type.FILTERED && !AuthenticationHelper.isAuthenticated()) {
            return new ArrayList<FeedItem>();
        }
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
        builder.appendPath(event.getOid());
        builder.appendPath("activity_feed");
        builder.appendQueryParameter("filtered", Boolean.toString(type == Type.FILTERED));
        builder.appendAccessToken();
        Object result = AbstractSyncHelper.synchronousGetJSON(builder.toString());
        JSONArray array = result instanceof JSONObject ? ((JSONObject) result).optJSONArray("items")
                : result instanceof JSONArray ? (JSONArray) result : null;
        List<FeedItem> fetched = new ArrayList<FeedItem>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null && json.optString("oid", "").length() > 0) {
                    fetched.add(FeedItem.fromHubJSON(json));
                }
            }
        }
        return fetched;
    }
}
