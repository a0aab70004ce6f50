package com.pelnenix.bearing.client.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * Rows of group_restrictions limit an entity to members of the named user groups.
 */
public class GroupRestriction {

    /**
     * An entity with no restriction rows is open to everyone; a restricted one only to users who
     * belong to at least one of its groups (the user_groups table).
     */
    public static boolean isUserAllowedToViewEntity(String entityTableName, String entityOid) {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        Cursor cursor = null;
        try {
            cursor = helper.rawQuery(DBContext.DBContextType.EVENT,
                    "SELECT COUNT(*), SUM(CASE WHEN user_group_oid IN (SELECT oid FROM user_groups) THEN 1 ELSE 0 END)"
                            + " FROM group_restrictions WHERE entity_table_name = ? AND entity_record_oid = ?",
                    new String[]{entityTableName, entityOid});
            if (cursor == null || !cursor.moveToFirst()) {
                return true;
            }
            return cursor.getInt(0) == 0 || cursor.getInt(1) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
