package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * The event entity a feed item is about, read from the item's target: its table, oid and name,
 * and whether the entity is in the event database (only then can its detail page open).
 */
public class ParsedEntity {

    private final String tableName;
    private final String oid;
    private final String targetName;
    private Boolean exists;

    public ParsedEntity(FeedItem item) {
        FeedItem.Target target = item != null ? item.getTarget() : null;
        tableName = target != null ? target.getEntityTableName() : null;
        oid = target != null ? target.getEntityRecordOid() : null;
        targetName = target != null ? target.getDisplayName() : null;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOid() {
        return oid;
    }

    /** The entity's name in the event database, else the name the hub gave. */
    public String getName() {
        String name = exists() ? SocialSharingHandler.getSharedItemName(tableName, oid) : null;
        return TextUtils.isEmpty(name) ? targetName : name;
    }

    /** The nx URL of the entity's detail page, or null without an entity. */
    public String getNxUrl() {
        return SocialSharingHandler.getNxUrlForContext(tableName, oid);
    }

    public boolean exists() {
        if (exists == null) {
            exists = lookUp();
        }
        return exists;
    }

    private boolean lookUp() {
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(oid)) {
            return false;
        }
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        if (!helper.isTableExists(tableName, DBContext.DBContextType.EVENT)) {
            return false;
        }
        Cursor cursor = helper.query(DBContext.DBContextType.EVENT, tableName, new String[]{"oid"}, "oid = ?",
                new String[]{oid}, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
