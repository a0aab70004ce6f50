/*
 * Wraps one assets row with typed accessors over its column map. It also offers a static query for
 * an entity's assets and builds a thumbnail loader from the row's URLs. The photo-or-document
 * split rests only on the asset_type prefix.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Row of the "assets" table: a document or photo attached to an entity. Photos have an asset_type
 * starting with "IMAGE" ("IMAGE_USER" for photos shared by attendees, "IMAGE_GALLERY" and others
 * for the organizer's); every other type is a document.
 */
@DatabaseTable(tableName = "assets")
public class Asset extends SyncObject {

    public Asset() {
        super();
    }

    /**
     * Restores an asset from a Parcel; CREATOR below goes through this constructor.
     */
    public Asset(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The parent's columns come first, then the asset columns in this order; sort_order is the
        // only integer among them.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("asset_type", String.class);
        toReturn.put("asset_path", String.class);
        toReturn.put("asset_url", String.class);
        toReturn.put("thumbnail_url", String.class);
        toReturn.put("name", String.class);
        toReturn.put("caption", String.class);
        toReturn.put("sort_order", Integer.class);
        return toReturn;
    }

    /**
     * The Parcelable creator that Android uses to rebuild assets and asset arrays from a Parcel.
     */
    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel in) {
            return new Asset(in);
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    /**
     * The entity's photos (images == true) or documents, in sort order.
     */
    public static List<Asset> findForEntity(String tableName, String oid, boolean images) {
        // The selection is built by splicing in "NOT ". For example, images == false gives
        // "asset_type NOT LIKE 'IMAGE%'". SQLite's LIKE ignores ASCII case, so "image_user" also
        // counts as a photo. A NULL asset_type matches neither query. Ties in sort_order are
        // broken by created_at.
        return findByCriteria(Asset.class, "entity_table_name = ? AND entity_record_oid = ? AND asset_type "
                        + (images ? "" : "NOT ") + "LIKE 'IMAGE%'",
                new String[]{tableName, oid}, "sort_order, created_at");
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    public String getAssetType() {
        return getAsString("asset_type");
    }

    public void setAssetType(String assetType) {
        put("asset_type", assetType);
    }

    public String getAssetPath() {
        return getAsString("asset_path");
    }

    public void setAssetPath(String assetPath) {
        put("asset_path", assetPath);
    }

    public String getAssetUrl() {
        return getAsString("asset_url");
    }

    public void setAssetUrl(String assetUrl) {
        put("asset_url", assetUrl);
    }

    public String getThumbnailUrl() {
        return getAsString("thumbnail_url");
    }

    /**
     * The caption, else the name.
     */
    public String getCaption() {
        String caption = getAsString("caption");
        // TextUtils.isEmpty treats both null and "" as missing, so an empty caption also falls
        // back. The result is null when name is unset as well.
        return TextUtils.isEmpty(caption) ? getAsString("name") : caption;
    }

    /**
     * The thumbnail (or the image's thumbnail-bucket URL), shown with a placeholder until loaded.
     */
    public ILoadable getThumbnailLoadable(int maxWidth, int maxHeight) {
        // A stored thumbnail URL wins. Otherwise the URL is derived from the asset URL through
        // BucketUtil.
        String url = TextUtils.isEmpty(getThumbnailUrl()) ? BucketUtil.parseThumbBucketFlag(getAssetUrl()) : getThumbnailUrl();
        // The loader resolves the URL in the EVENT database context and is marked as not an icon.
        ListLoadable loadable = new ListLoadable(null, url, DBContext.DBContextType.EVENT, false);
        loadable.setIcon(false);
        // The loader is wrapped with the pre_load drawable and the caller's size limits.
        return new SizedLoadable(loadable, new ResLoadable(com.pelnenix.bearing.R.drawable.pre_load), maxWidth, maxHeight);
    }
}
