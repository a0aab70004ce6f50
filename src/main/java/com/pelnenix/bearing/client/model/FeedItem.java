package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallModel;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One item of the event compass feed, as the hub sends it:
 * {"oid", "verb", "published",
 *  "actor": {"ident", "display_name", "image_url"},
 *  "object": {"object_type", "content", "image_url", "likes": {"total_count", "includes_you", "url"}},
 *  "target": {"entity_table_name", "entity_record_oid", "display_name"}}.
 * Event posts are what attendees shared in the event (photos, notes, check-ins); social wall items
 * come from outside networks (tweets, Instagram and Flickr photos). Items are kept in "feed_items"
 * with actor, object, target and likes as JSON text. The filtered feed ("My Compass") is part of
 * all activity: its items are the ones whose feed_type is "filtered".
 */
@DatabaseTable(tableName = "feed_items")
public class FeedItem extends SyncObject {

    public static final String TABLE = "feed_items";
    private static final String FILTERED = "filtered";
    private static final String UNFILTERED = "unfiltered";

    /** The kind of the feed item's object. */
    public enum ObjectType {
        PHOTO,
        NOTE,
        CHECKIN,
        SHARE,
        TWEET,
        INSTAGRAM,
        FLICKR,
        UNKNOWN;

        static ObjectType from(String value) {
            if (value != null) {
                for (ObjectType type : values()) {
                    if (type.name().equalsIgnoreCase(value)) {
                        return type;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /** Who posted the item. */
    public static class Actor {
        private final JSONObject json;

        Actor(JSONObject json) {
            this.json = json;
        }

        public String getIdent() {
            return str(json, "ident");
        }

        public String getDisplayName() {
            return str(json, "display_name");
        }

        /** The avatar's URL, or null. */
        public String getRemoteImage() {
            return str(json, "image_url");
        }
    }

    /** What was posted; its likes are the item's current ones. */
    public class FeedItemObject {
        private final JSONObject json;

        FeedItemObject(JSONObject json) {
            this.json = json;
        }

        public ObjectType getObjectType() {
            return ObjectType.from(str(json, "object_type"));
        }

        public String getContent() {
            return str(json, "content");
        }

        /** The photo's URL, or null. */
        public String getRemoteImage() {
            return str(json, "image_url");
        }

        public boolean imageExist() {
            return !TextUtils.isEmpty(getRemoteImage());
        }

        public int getLikesTotalCount() {
            Integer count = getAsInteger("likes_count");
            return count != null ? count : 0;
        }

        public boolean getLikesIncludesYou() {
            return getAsBoolean("likes_includes_you");
        }

        /** Where likes are posted and deleted, or null when the item cannot be liked. */
        public String getLikesUrl() {
            JSONObject likes = jsonColumn("likes");
            String url = likes != null ? str(likes, "url") : null;
            return TextUtils.isEmpty(url) ? null : url;
        }
    }

    /** The event entity the item is about (a session, an exhibitor, ...). */
    public static class Target {
        private final JSONObject json;

        Target(JSONObject json) {
            this.json = json;
        }

        public String getEntityTableName() {
            return str(json, "entity_table_name");
        }

        public String getEntityRecordOid() {
            return str(json, "entity_record_oid");
        }

        public String getDisplayName() {
            return str(json, "display_name");
        }
    }

    public FeedItem() {
        super();
    }

    public FeedItem(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("feed_type", String.class);
        toReturn.put("verb", String.class);
        toReturn.put("published", Date.class);
        toReturn.put("actor", String.class);
        toReturn.put("object", String.class);
        toReturn.put("target", String.class);
        toReturn.put("likes", String.class);
        toReturn.put("likes_count", Integer.class);
        toReturn.put("likes_includes_you", Boolean.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    /** The table the items of both feeds are kept in. */
    public static String tableNameForType(SocialWallModel.Type type) {
        return TABLE;
    }

    /**
     * The item of a hub answer.
     */
    public static FeedItem fromHubJSON(JSONObject json) {
        FeedItem item = new FeedItem();
        item.populateFromJSON(json);
        item.put("published", SyncDateHelper.getDate(str(json, "published"), null));
        JSONObject object = json.optJSONObject("object");
        JSONObject likes = object != null ? object.optJSONObject("likes") : null;
        item.applyLikes(likes);
        item.setUpdatedBy("S");
        return item;
    }

    public Actor getActor() {
        JSONObject json = jsonColumn("actor");
        return json != null ? new Actor(json) : null;
    }

    public FeedItemObject getObject() {
        JSONObject json = jsonColumn("object");
        return json != null ? new FeedItemObject(json) : null;
    }

    public Target getTarget() {
        JSONObject json = jsonColumn("target");
        return json != null ? new Target(json) : null;
    }

    public Date getPublished() {
        return getAsDate("published");
    }

    /** An item from an outside social network: a tweet, an Instagram or a Flickr photo. */
    public boolean isSocialWallItem() {
        FeedItemObject object = getObject();
        ObjectType type = object != null ? object.getObjectType() : ObjectType.UNKNOWN;
        return type == ObjectType.TWEET || type == ObjectType.INSTAGRAM || type == ObjectType.FLICKR;
    }

    /** An item attendees posted in the event. */
    public boolean isEventPostItem() {
        return !isSocialWallItem();
    }

    /**
     * Takes the likes the hub answered a like or unlike with: {"likes": {"total_count",
     * "includes_you", "url"}} or the likes object itself.
     */
    public void setLikes(JSONObject likesJson) {
        if (likesJson != null && likesJson.optJSONObject("likes") != null) {
            likesJson = likesJson.optJSONObject("likes");
        }
        applyLikes(likesJson);
    }

    private void applyLikes(JSONObject likes) {
        if (likes == null) {
            return;
        }
        JSONObject held = jsonColumn("likes");
        if (held != null && TextUtils.isEmpty(str(likes, "url")) && !TextUtils.isEmpty(str(held, "url"))) {
            try {
                likes.put("url", held.optString("url"));
            } catch (JSONException e) {
                // keeps the likes without their URL
            }
        }
        put("likes", likes.toString());
        put("likes_count", likes.optInt("total_count", 0));
        put("likes_includes_you", likes.optBoolean("includes_you", false));
    }

    public void setLikesCount(int count) {
        put("likes_count", Math.max(0, count));
    }

    public void setLikesIncludesYou(boolean includesYou) {
        put("likes_includes_you", includesYou);
    }

    /**
     * Saves the item. An item of the filtered feed is marked as such; saving it for all activity
     * keeps the mark it has.
     */
    public void save(SocialWallModel.Type type) {
        if (type == SocialWallModel.Type.FILTERED) {
            put("feed_type", FILTERED);
        } else if (getAsString("feed_type") == null) {
            FeedItem stored = getOid() != null ? findFirstByOid(FeedItem.class, getOid()) : null;
            put("feed_type", stored != null && FILTERED.equals(stored.getAsString("feed_type")) ? FILTERED : UNFILTERED);
        }
        save();
    }

    /** The stored item of the feed table with this oid, or null. */
    public static FeedItem findInTable(String tableName, String oid) {
        return TABLE.equals(tableName) ? findFirstByOid(FeedItem.class, oid) : null;
    }

    /** The stored items of the feed of the given type, newest first. */
    public static List<FeedItem> itemsForType(SocialWallModel.Type type) {
        if (!tableExists()) {
            return new ArrayList<FeedItem>();
        }
        return type == SocialWallModel.Type.FILTERED
                ? findByCriteria(FeedItem.class, "feed_type = ?", new String[]{FILTERED}, "published DESC")
                : findByCriteria(FeedItem.class, null, null, "published DESC");
    }

    /** Replaces the stored items of the feed of the given type. */
    public static void replaceItems(SocialWallModel.Type type, List<FeedItem> items) {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        if (type == SocialWallModel.Type.FILTERED) {
            unmarkFilteredItems();
        } else {
            helper.delete(DBContext.DBContextType.EVENT, TABLE, "ifnull(feed_type, '') <> ?", new String[]{FILTERED});
        }
        for (FeedItem item : items) {
            item.save(type);
        }
    }

    private static boolean tableExists() {
        return StorageManager.getInstance().getDatabaseQueryHelper().isTableExists(TABLE, DBContext.DBContextType.EVENT);
    }

    private static void unmarkFilteredItems() {
        ContentValues values = new ContentValues();
        values.put("feed_type", UNFILTERED);
        StorageManager.getInstance().getDatabaseQueryHelper().update(DBContext.DBContextType.EVENT, TABLE, values,
                "feed_type = ?", new String[]{FILTERED});
    }

    /**
     * On sign-out: the filtered feed is the user's own, so its items leave it (they stay in all
     * activity).
     */
    public static void deleteAllEventShareInFilteredFeeds() {
        if (tableExists()) {
            unmarkFilteredItems();
        }
    }

    /**
     * On sign-out: no item is liked by "you" any more.
     */
    public static void clearLikesIncludesYouInUnfilteredFeeds() {
        if (tableExists()) {
            ContentValues values = new ContentValues();
            values.put("likes_includes_you", 0);
            StorageManager.getInstance().getDatabaseQueryHelper().update(DBContext.DBContextType.EVENT, TABLE, values, null, null);
        }
    }

    /** The string field, or null when it is missing or JSON null. */
    static String str(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private JSONObject jsonColumn(String key) {
        String text = getAsString(key);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, " oid=%s feed=%s published=%s", getOid(), getAsString("feed_type"), getPublished());
    }
}
