/*
 * Downloads the event theme JSON, compares its images and colors with the stored theme and, if
 * either changed, saves it, refreshes the cached theme and broadcasts "com.pelnenix.themeUpdated".
 * sync queues a JSON GET; a successful response is handed to updateThemes on the AsyncTask thread
 * pool. Image differences go through a ThemeImageUpdater that has this object as its callback, so
 * enqueueImage and removeImage here act on individual images. Color differences are checked key by
 * key in didThemeColorsChange. The interrupt flag is shared with the creator and checked before
 * the request is queued and again when the response arrives.
 */
package com.pelnenix.bearing.client.eventguide.sync.themesync;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.provider.ImageRequestManager;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONHelper;
import com.google.common.net.MediaType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeSync implements ISyncTask, ThemeImageUpdaterCallback {
    static final String TAG = ThemeSync.class.getSimpleName();
    static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private AtomicBoolean interrupt;
    /**
     * A single updater per ThemeSync, registered in the constructor with this object as its
     * callback.
     */
    private ThemeImageUpdater comparator;

    public ThemeSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
        comparator = new ThemeImageUpdater();
        comparator.setCallback(this);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        getThemeFromServer(replyTo);
    }

    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * Builds a ThemedLoadable from the image JSON and asks ImageRequestManager to download it only
     * when it is not already present.
     */
    @Override
    public void enqueueImage(JSONObject json) {
        if(DEBUG) CCLogger.log(TAG, "enqueueImage", json.toString());
        ThemedLoadable loadable = new ThemedLoadable(json);
        if (!loadable.exists()) {
            ImageRequestManager.getInstance().requestImage(loadable);
        }
    }

    @Override
    public void removeImage(JSONObject json) {
        if(DEBUG) CCLogger.log(TAG, "removeImage", json.toString());
        // Defaults to false, so a missing or unreadable "custom" key leaves the image alone; only
        // custom images are invalidated.
        boolean custom = false;
        try {
            custom = json.getBoolean("custom");
        } catch (JSONException e) {
            CCLogger.warn(TAG, "removeImage: failed to detect if icon is custom.  assuming not.  json=" + json);
        }

        if (custom) {
            ThemedLoadable loadable = new ThemedLoadable(json);
            loadable.invalidate();
        }
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    //********************* NETWORKING ***********************************************************//

    private void getThemeFromServer(final Messenger replyTo) throws InterruptedException {
        NetworkQueue.CCJsonObjectRequest jsonRequest;

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_THEME);
        // No request is made when the builder yields an empty URL, and in that case no done
        // message is sent either.
        if (!TextUtils.isEmpty(builder.toString())) {
            // If the task is already interrupted, the InterruptedException escapes to the caller
            // before anything is queued.
            checkInterrupt();
            jsonRequest = new NetworkQueue.CCJsonObjectRequest(Request.Method.GET, builder.toString(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            try {
                                // An interrupt that arrives before the response skips the theme
                                // update, but the done message below is still sent.
                                checkInterrupt();

                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        updateThemes(response);
                                        return null;
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            } catch (InterruptedException e) {
                            }
                            // Sent right after the background task is started, not after it
                            // finishes, so the receiver may get it before updateThemes has saved
                            // anything.
                            SyncTaskHelper.sendDoneMessage(ThemeSync.this, replyTo);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Stays -1 when the error carries no HTTP response, so the log then has no
                    // status code.
                    int statusCode = -1;
                    if (error.networkResponse == null) {
                        CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting theme data from server. message=" + error.getMessage());
                    } else {
                        statusCode = error.networkResponse.statusCode;
                        CCLogger.error(TAG, "onErrorResponse:",
                                "encountered error requesting theme data from server. message="
                                        + error.getMessage()
                                        + " statusCode=" + statusCode);
                    }

                    SyncTaskHelper.sendDoneMessage(ThemeSync.this, replyTo);
                }
            }
            );

            jsonRequest.setContentType(MediaType.JSON_UTF_8.toString());
            // JSON_UTF_8 carries a charset parameter; withoutParameters strips it, so the Accept
            // header is plain "application/json".
            jsonRequest.addHeader("Accept", MediaType.JSON_UTF_8.withoutParameters().toString());
            NetworkQueue.getInstance().addToRequestQueue(jsonRequest);
        }
    }

    /**
     * Both comparisons run as separate statements, so the image updater always runs, even when the
     * colors alone would already trigger a save.
     */
    final void updateThemes(JSONObject response) {
        JSONObject oldTheme = Theme.getThemeAsJson();

        // Either side may be null when the stored theme is absent or lacks "theme"/"images".
        boolean imagesUpdated = comparator.compareAndUpdate(getAllThemedImages(oldTheme), getAllThemedImages(response));
        boolean colorsUpdated = didThemeColorsChange(getAllThemedColors(oldTheme), getAllThemedColors(response));

        if (imagesUpdated || colorsUpdated) {
            // The save happens first, then the cache refresh, and the broadcast goes out only
            // after both.
            saveTheme(response);
            Theme.refreshCachedThemeJson();

            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.themeUpdated"));
        }
    }

    private void saveTheme(JSONObject response) {
        // A failed save is only logged; updateThemes still refreshes the cache and broadcasts.
        final Theme theme = Theme.getEventTheme();
        theme.setColThemeJson(response.toString());
        try {
            theme.save();
        } catch (Exception e) {
            CCLogger.error(TAG, "saveTheme", "failed to save new theme!");
        }
    }

    /**
     * Returns theme.images, or null when the input is null or either key is missing; parse errors
     * are logged under the ResourceProxy tag.
     */
    public static JSONObject getAllThemedImages(JSONObject rawThemeJSON) {
        JSONObject images = null;

        if (rawThemeJSON != null) {
            try {
                images = rawThemeJSON.getJSONObject("theme").getJSONObject("images");
            } catch (JSONException e) {
                CCLogger.error(ResourceProxy.class, "getDrawableAssetJsonForKey", String.format("failed to parse.  %s", e));
            }
        }

        return images;
    }

    public static JSONObject getAllThemedColors(JSONObject rawThemeJSON) {
        JSONObject colors = null;

        if (rawThemeJSON != null) {
            try {
                colors = rawThemeJSON.getJSONObject("theme").getJSONObject("colors");
            } catch (JSONException e) {
                CCLogger.error(ResourceProxy.class, "getColorJsonForKey", String.format("failed to parse.  %s", e));
            }
        }

        return colors;
    }

    //********************* COLORS ************************************************************************//

    /**
     * Checks for State Change Between Two JSONObjects
     * @param jsonA JSON object
     * @param jsonB JSON object
     * @return true if exactly one JSONObject is null, or if the JSONObjects are not equal
     */
    protected boolean didJSONChange(JSONObject jsonA, JSONObject jsonB) {
        // Both null gives false, exactly one null gives true, and otherwise the result is the
        // negation of JSONHelper.jsonEquals.
        return jsonA == null && jsonB == null ? false : (jsonA == null || jsonB == null) ? true : !JSONHelper.jsonEquals(jsonA, jsonB);
    }

    /**
     * @param jsonA old theme colors
     * @param jsonB new theme colors
     * @return true if either side is null or any color entry differs
     */
    protected boolean didThemeColorsChange(JSONObject jsonA, JSONObject jsonB) {
        // Starts true so that a null side counts as a change; for example, with no stored theme
        // the old colors are null, the result is true, and the new theme gets saved.
        boolean changed = true;

        if (jsonA != null && jsonB != null) {
            changed = false;
            // Keys from both sides are merged so that added and removed entries are also caught:
            // if A has {primary} and B has {primary, accent}, then accent is null in A and
            // non-null in B, which counts as a change.
            Set<String> keys = new HashSet<String>();

            Iterator<?> keysA = jsonA.keys();
            Iterator<?> keysB = jsonB.keys();

            while (keysA.hasNext()) {
                String key = (String)keysA.next();
                keys.add(key);
            }

            while (keysB.hasNext()) {
                String key = (String)keysB.next();
                keys.add(key);
            }

            Iterator<String> keysIterator = keys.iterator();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                // optJSONObject returns null for a missing key or a value that is not a JSON
                // object. As a result, only object-valued entries are compared, and a non-object
                // value reads as null on both sides and counts as unchanged.
                if (didJSONChange(jsonA.optJSONObject(key), jsonB.optJSONObject(key))) {
                    changed = true;
                    break;
                }
            }
        }

        return changed;
    }
}
