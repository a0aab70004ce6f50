package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a detail page: the organizer's first, then those shared by attendees, each group
 * in its stored order. The callback receives the empty state's camera tap.
 */
public class DetailPhotosModel {
    private final List<Asset> photos = new ArrayList<Asset>();
    private final SessionDetailMainCallback callback;

    public DetailPhotosModel(List<Asset> assets, SessionDetailMainCallback callback) {
        this.callback = callback;
        List<Asset> userPhotos = new ArrayList<Asset>();
        for (Asset asset : assets) {
            if ("IMAGE_USER".equals(asset.getAssetType())) {
                userPhotos.add(asset);
            } else {
                photos.add(asset);
            }
        }
        photos.addAll(userPhotos);
    }

    public int getAllPhotosCount() {
        return photos.size();
    }

    public List<Asset> getAllSortedPhotos() {
        return photos;
    }

    public SessionDetailMainCallback getSessionDetailMainCallback() {
        return callback;
    }
}
