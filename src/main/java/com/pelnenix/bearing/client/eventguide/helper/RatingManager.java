/*
 * Keeps one local rating row per entity, found by table name and oid, and mirrors each save to the
 * hub. saveRating finds the row or creates it, writes the stars and saves it, and only after a
 * successful save calls postRating. getRating reads the row again on every call and rounds the
 * stored double. The post needs the selected event; its outcome does not change the local row, and
 * only failures are logged.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.os.Parcel;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The user's rating (1-5 stars) of one entity: kept in the ratings table and sent to the hub,
 * which averages the ratings it receives (POST /v3/events/{event}/ratings).
 */
public class RatingManager {
    private static final String TAG = RatingManager.class.getSimpleName();

    /** Row of the "ratings" table. */
    @DatabaseTable(tableName = "ratings")
    public static class Rating extends SyncObject {
        public Rating() {
            super();
        }

        public Rating(Parcel in) {
            super(in);
        }

        /**
         * Adds the three rating columns after the base properties, and the LinkedHashMap keeps
         * that order.
         */
        @Override
        public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
            LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
            toReturn.put("entity_table_name", String.class);
            toReturn.put("entity_record_oid", String.class);
            toReturn.put("rating", Double.class);
            return toReturn;
        }
    }

    private final String tableName;
    private final String oid;

    public RatingManager(String tableName, String oid) {
        this.tableName = tableName;
        this.oid = oid;
    }

    private Rating find() {
        if (tableName == null || oid == null) {
            return null;
        }
        return SyncObject.findFirstByCriteria(Rating.class, "entity_table_name = ? AND entity_record_oid = ?", new String[]{tableName, oid});
    }

    public boolean hasRating() {
        // A stored value that rounds to 0, such as 0.4, counts as not rated.
        return getRating() > 0;
    }

    /**
     * The user's stars, 0 when not rated.
     */
    public int getRating() {
        Rating rating = find();
        Double value = rating != null ? rating.getAsDouble("rating") : null;
        // Math.round turns a stored 3.6 into 4. A missing row or missing value gives 0.
        return value != null ? (int) Math.round(value) : 0;
    }

    /**
     * Stores the stars (1-5; less is no rating) and sends them to the hub; the local rating stays
     * when the hub cannot be reached.
     */
    public void saveRating(int stars) {
        // Only values below 1 are rejected here.
        if (stars < 1) {
            return;
        }
        Rating rating = find();
        // The entity keys and a random UUID oid are set only when the row is created. An existing
        // row keeps its oid, so later posts send the same oid for the same entity.
        if (rating == null) {
            rating = new Rating();
            rating.setOid(UUID.randomUUID().toString());
            rating.put("entity_table_name", tableName);
            rating.put("entity_record_oid", oid);
        }
        rating.put("rating", (double) stars);
        rating.setUpdatedBy("C");
        // A failed save returns before postRating, so the hub is never sent a rating that was not
        // stored locally.
        try {
            rating.save();
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "saveRating", "could not save rating: " + e.getMessage());
            return;
        }
        postRating(rating.getOid(), stars);
    }

    private void postRating(String ratingOid, int stars) {
        Event event = Event.getSelectedEvent();
        // Without a selected event no URL can be built, and the rating stays local.
        if (event == null) {
            return;
        }
        // Gives the base URL followed by /v3/events/{event oid}/ratings.
        String url = new CompassUriBuilder(CompassUriBuilder.getBaseUrl())
                .appendPath("v3").appendPath("events").appendPath(event.getOid()).appendPath("ratings").toString();
        JSONObject body = new JSONObject();
        try {
            body.put("oid", ratingOid);
            body.put("entity_table_name", tableName);
            body.put("entity_record_oid", oid);
            body.put("rating", stars);
            body.put("access_token", AuthenticationHelper.getLocalAccessToken());
        } catch (JSONException e) {
            // If the body cannot be built, the post is dropped silently, and the local row is
            // already saved.
            return;
        }
        // The start and success callbacks do nothing, and an error is only logged.
        CompassHttpClient.getInstance().post(url, body, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            }

            @Override
            public void didFinishWithError(HubError error) {
                CCLogger.warn(TAG, "postRating", "rating not sent to the hub: " + error);
            }
        });
    }
}
