package com.pelnenix.bearing.client.model.sync;

import android.content.ContentResolver;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A row deleted on the hub: the table it was in and its oid. deleteLocalItem removes the local
 * copy from the event database.
 */
@DatabaseTable(tableName = "deleted_items")
public class DeletedItem extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("table_name", String.class);
        toReturn.put("record_oid", String.class);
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

    /** The table the deleted row was in. */
    public String getDeletedTableName() {
        return getAsString("table_name");
    }

    /** The oid of the deleted row. */
    public String getRecordOid() {
        return getAsString("record_oid");
    }

    /**
     * Deletes the row from its table in the event database.
     *
     * @param notify also tells the table's content observers
     * @return the number of rows deleted
     */
    public int deleteLocalItem(boolean notify) {
        String table = getDeletedTableName();
        String oid = getRecordOid();
        if (table == null || oid == null) {
            return 0;
        }
        int deleted = StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT,
                table, "oid = ?", new String[]{oid});
        if (notify && deleted > 0) {
            Event event = Event.getSelectedEvent();
            ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
            if (event != null && resolver != null) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(event, table.replace('_', '-')).build(), null);
            }
        }
        return deleted;
    }

    @Override
    public String toString() {
        return "deleted " + getDeletedTableName() + "/" + getRecordOid();
    }
}
