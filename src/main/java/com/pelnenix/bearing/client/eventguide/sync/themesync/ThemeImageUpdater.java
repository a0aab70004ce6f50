package com.pelnenix.bearing.client.eventguide.sync.themesync;

import com.pelnenix.util.JSONHelper;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Compares the "images" objects of the stored and the new theme, keyed by image name. A new or
 * changed entry is enqueued (a changed one also removes the old image first) and an entry that
 * is gone is removed.
 */
public class ThemeImageUpdater {

    private ThemeImageUpdaterCallback callback;

    public void setCallback(ThemeImageUpdaterCallback callback) {
        this.callback = callback;
    }

    /**
     * @return true if the images differ; a null side counts as a difference
     */
    public boolean compareAndUpdate(JSONObject oldImages, JSONObject newImages) {
        boolean changed = oldImages == null || newImages == null;

        if (newImages != null) {
            Iterator<String> keys = newImages.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject newImage = newImages.optJSONObject(key);
                JSONObject oldImage = oldImages != null ? oldImages.optJSONObject(key) : null;
                if (newImage == null) {
                    continue;
                }
                if (oldImage == null || !JSONHelper.jsonEquals(oldImage, newImage)) {
                    if (oldImage != null) {
                        removeImage(oldImage);
                    }
                    enqueueImage(newImage);
                    changed = true;
                }
            }
        }

        if (oldImages != null) {
            Iterator<String> keys = oldImages.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject oldImage = oldImages.optJSONObject(key);
                if (oldImage != null && (newImages == null || newImages.optJSONObject(key) == null)) {
                    removeImage(oldImage);
                    changed = true;
                }
            }
        }

        return changed;
    }

    private void enqueueImage(JSONObject json) {
        if (callback != null) {
            callback.enqueueImage(json);
        }
    }

    private void removeImage(JSONObject json) {
        if (callback != null) {
            callback.removeImage(json);
        }
    }
}
