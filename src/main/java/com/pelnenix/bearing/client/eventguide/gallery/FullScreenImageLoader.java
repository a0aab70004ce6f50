package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.Context;
import android.os.Bundle;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.navigator.Navigator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FullScreenImageLoader {

    private static final String TAG = FullScreenImageLoader.class.getSimpleName();

    private final ArrayList<Asset> assets = new ArrayList<Asset>();
    private final ArrayList<Asset> userAssets = new ArrayList<>();
    /**
     * Weak so that a loader kept by a fragment or click listener does not keep the Activity alive;
     * getContext returns null once it is gone.
     */
    private WeakReference<Context> contextRef;
    private String tableName;
    private String oid;

    public FullScreenImageLoader(Context context, String tableName, String oid) {
        this.tableName = tableName;
        this.oid = oid;
        setContext(context);
    }

    public FullScreenImageLoader(Context context) {
        this(context, null, null);
    }

    /**
     * Ignores null and appends in call order, which is the order the gallery receives as
     * allPhotos.
     */
    public void addAsset(Asset asset) {
        if (asset != null) {
            assets.add(asset);
        }
    }

    public void setContext(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }

    public Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    public void show(Asset asset) {
        if (asset != null) {
            Bundle assetExtra = new Bundle();
            assetExtra.putParcelable("currentPhoto", asset);
            assetExtra.putParcelableArrayList("allPhotos", assets);
            assetExtra.putParcelableArrayList("userPhotos", userAssets);
            // navigate passes getContext() on to openUrl, so once the Context has been collected
            // no gallery is opened.
            if (getContext() != null) {
                navigate(tableName, oid, assetExtra);
            }
        }
    }

    public void navigate(String tableName, String oid, Bundle assetExtra) {

        // Build URL
        CompassUriBuilder uri = new CompassUriBuilder("nx://gallery");
        if (tableName != null) {
            uri.appendQueryParameter("tableName", tableName);
        }
        if (oid != null) {
            uri.appendQueryParameter("oid", oid);
        }

        // Open the gallery URL
        Navigator.getInstance().openUrl(uri.toString(),
                getContext(),
                -1,
                assetExtra);
    }

    public void addAllAssets(List<Asset> allPhotos) {
        assets.addAll(allPhotos);
    }

    public void clearAllAssets() {
        assets.clear();
    }
}
