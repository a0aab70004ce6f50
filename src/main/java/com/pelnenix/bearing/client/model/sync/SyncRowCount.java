package com.pelnenix.bearing.client.model.sync;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One entry of the hub's sync aggregate: how many rows of a table are new, updated and deleted
 * since the last sync, and where to fetch them. It is read from the hub only, never stored.
 */
public class SyncRowCount extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("table_name", String.class);
        toReturn.put("new_count", Integer.class);
        toReturn.put("updated_count", Integer.class);
        toReturn.put("deleted_count", Integer.class);
        toReturn.put("changes_url", String.class);
        toReturn.put("deletions_url", String.class);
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

    /** The synced table, e.g. "activities". */
    @Override
    public String getTableName() {
        return getAsString("table_name");
    }

    public Integer getNewCount() {
        return count("new_count");
    }

    public Integer getUpdatedCount() {
        return count("updated_count");
    }

    public int getDeletedCount() {
        return count("deleted_count");
    }

    public int totalSyncCount() {
        return getNewCount() + getUpdatedCount() + getDeletedCount();
    }

    /** Where the new and updated rows are fetched; built from the last sync date when the hub gives none. */
    public String getChangesUrl() {
        String url = getAsString("changes_url");
        if (TextUtils.isEmpty(url)) {
            url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_NEW_UPDATED, getTableName(), lastDownSync()).toString();
        }
        return url;
    }

    /** Where the deletions are fetched, or null to build the URL from the last sync date. */
    public String getDeletionsUrl() {
        return getAsString("deletions_url");
    }

    private Integer count(String key) {
        Integer value = getAsInteger(key);
        return value != null ? value : 0;
    }

    private static Date lastDownSync() {
        return AbstractSyncHelper.fetchSyncEventSetting("lastDownSyncUTC");
    }

    @Override
    public String toString() {
        return getTableName() + " new=" + getNewCount() + " updated=" + getUpdatedCount() + " deleted=" + getDeletedCount();
    }
}
