/*
 * Finds the note row that belongs to one entity, identified by table name and oid, and builds the
 * URL of its editor. getNote queries the database on every call and nothing is cached, so
 * containsNote always reflects the current rows.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.net.Uri;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * The user's note on one entity (a compass item of share type NOTE).
 */
public class NoteManager {
    private final String tableName;
    private final String oid;

    public NoteManager(String tableName, String oid) {
        this.tableName = tableName;
        this.oid = oid;
    }

    public CompassItem getNote() {
        // Without both keys there is no entity to match, so no query runs.
        if (tableName == null || oid == null) {
            return null;
        }
        // The first matching row is returned, with share_type compared to the text form of the
        // NOTE constant.
        return SyncObject.findFirstByCriteria(CompassItem.class,
                "entity_table_name = ? AND entity_record_oid = ? AND share_type = ?",
                new String[]{tableName, oid, CompassItem.ShareType.NOTE.toString()});
    }

    public boolean containsNote() {
        return getNote() != null;
    }

    /**
     * The note editor for this entity (nx://notesEdit?tableName=&oid=).
     */
    public String getNoteEditUrl() {
        return Uri.parse("nx://notesEdit").buildUpon()
                .appendQueryParameter("tableName", tableName)
                .appendQueryParameter("oid", oid).build().toString();
    }
}
