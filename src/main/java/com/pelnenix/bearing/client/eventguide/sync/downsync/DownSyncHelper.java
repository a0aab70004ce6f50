/*
 * Fetches down-sync data for the selected event: the per-table row-count list, a full-database
 * download URL when no list comes back, and deleted items for each table. Every fetch goes through
 * fetchObjectsFromUrl, which makes a blocking GET, turns server errors into SyncException,
 * deserializes the JSON and records the response's Date header as the last response date. The date
 * of the last completed down sync is read from the lastDownSyncUTC event setting at construction
 * and again on every reset, and the URLs built here use it as their since date. DatabaseSync calls
 * resetDownSyncRowCounts first and then reads the row counts or the download URL it leaves.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.RestError;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Sync helper that contains the methods to get and process the data that is returned from
 * down syncing.
 * 
 */
public class DownSyncHelper extends AbstractSyncHelper {

    /**
     * A class's static final TAG for logging.
     */
    public static final String TAG = DownSyncHelper.class.getSimpleName();

    /**
     * A class's static final DEBUG variable should determine whether logging is on or off for debug
     * logging from the class.
     */
    public static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * The since date for every URL built here; when it is null those URLs are null, so the fetches
     * return nothing.
     */
    private Date _lastDownSync;
    /**
     * Null after a reset when no list came back.
     */
    private List<SyncObject> _syncRowCounts = new ArrayList<SyncObject>();
    /**
     * Set only when the row-count fetch returned no list.
     */
    private String _databaseDownloadUrl = null;

    /**
     * Loads the saved since date.
     */
    public DownSyncHelper(ISyncTask task) {
        resetLastDownSyncDate();
    }

    public List<SyncObject> getSyncRowCounts() {
        return _syncRowCounts;
    }

    public String getDatabaseDownloadUrl() {
        return _databaseDownloadUrl;
    }
    
    /**
     * Finds the content date in the response headers, matching the key case-insensitively.
     * @param headerArgs response headers
     * @return content date, or null if not found
     */
    protected Date getDateFromHeaders(HttpHeaders headerArgs)
    {
        Date aDate = null;
        String dateString = null;
        if (headerArgs != null)
        {
            // HTTP header names are case-insensitive, so each key is lowercased with a fixed
            // locale before comparing; the first matching key's first value is used.
            for (String key: headerArgs.keySet())
            {
                if("date".equals(key.toLowerCase(Locale.US)))
                {
                    dateString = headerArgs.getFirst(key);
                    break;
                }
            }
            if (dateString != null)
            {
                aDate = DateUtility.stringToDate(dateString);
            }
        }
        return aDate;
    }

    protected Object fetchObjectsFromUrl(final String aUrl) throws SyncException {
        if (DEBUG) {
            CCLogger.log(TAG, "fetchObjectsFromUrl", "aUrl = " + aUrl);
        }
        Object toReturn = null;

        // A null or empty URL logs a warning and returns null without a request, leaving the last
        // response date unchanged.
        if (TextUtils.isEmpty(aUrl)) {
            CCLogger.warn(TAG, "fetchObjectsFromUrl: ",
                    "url null while attempting to fetch objects");
        } else {
            // Blocks the calling thread until the response arrives.
            final CompassHttpResult result = CompassHttpClient.getInstance()
                    .synchronousGet(aUrl);
            final Result jsonResult = result.getResult();
            if (DEBUG) {
                CCLogger
                        .log(TAG, "fetchObjectsFromUrl", "jsonResult = " + jsonResult);
            }
            final HubError error = result.getError();
            // An error throws before the Date header is read, so only responses without an error
            // update the last response date.
            if (error != null) {
                CCLogger.warn(TAG, "fetchObjectsFromUrl: failed with error="
                        + error.getHubErrorMessage() + " statusCode="
                        + error.getStatusCode());
                throw new SyncException(result.getError());
            } else {
                if (jsonResult != null) {
                    Object jsonObject = jsonResult.getObject();
                    if (jsonObject != null) {
                        try {
                            // Reflection and JSON failures are all wrapped as SyncException so
                            // that callers handle a single type.
                            toReturn = ObjectJSONSerializer
                                    .deserializeJSONObject(jsonObject);
                        } catch (InstantiationException e) {
                            throw new SyncException(e);
                        } catch (IllegalAccessException e) {
                            throw new SyncException(e);
                        } catch (JSONException e) {
                            throw new SyncException(e);
                        }
                        if (DEBUG) {
                            CCLogger.log(TAG, "fetchObjectsFromUrl",
                                    String.format("ended up with object %s", toReturn));
                        }
                    }
                }
            }
            // Recorded even when the body was empty, so DatabaseSync's basis date follows the
            // latest response without an error.
            Date respDate = this.getDateFromHeaders(result.getHeaders());
            if (respDate != null) {
                setLastResponseDate(respDate);
            }
        }

        return toReturn;
    }

    protected void resetLastDownSyncDate() {
        // Read again on each reset so that a date saved by the previous pass is used.
        _lastDownSync = fetchSyncEventSetting("lastDownSyncUTC");
    }

    protected String fetchDatabaseDownloadUrl() {
        String toReturn = null;

        // Uses the same arguments as the row-count fetch, so this requests the same aggregate URL
        // a second time.
        String urlPath = DownSyncHelper
                .findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(null,
                        SyncRowCount.class, _lastDownSync);

        try {
            Object resultObj = fetchObjectsFromUrl(urlPath);

            // Only a JSON object answer is read. A missing full_database key throws JSONException,
            // which is caught below and leaves the result null.
            if (resultObj != null
                    && JSONObject.class.isAssignableFrom(resultObj.getClass())) {
                JSONObject theObject = (JSONObject) resultObj;
                toReturn = theObject.getString("full_database");
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "fetchDatabaseDownloadUrl", String.format(
                    "Problem fetching database download URL from %s, ", urlPath), e);
        }

        return toReturn;
    }

    protected void resetDownSyncRowCounts() throws SyncException, InterruptedException {
        resetLastDownSyncDate();
        // Cleared before fetching, so a fetch that throws leaves no values from the previous pass.
        _syncRowCounts = null;
        _databaseDownloadUrl = null;
        _syncRowCounts = findRemoteNewAndUpdatedForTableSinceUTCDate(null,
                SyncRowCount.class, _lastDownSync);
        // A null list comes from a null URL (no since date or no selected event) or from an answer
        // that is not a list, such as a JSON object; only then is the download URL tried. A
        // SyncException from the fetch propagates and skips this step.
        if (_syncRowCounts == null) {
            _databaseDownloadUrl = fetchDatabaseDownloadUrl();
        }
    }

    protected int totalSyncRowCount() {
        int toReturn = 0;

        // A null list counts as zero, so DatabaseSync finishes with nothing to sync.
        if (_syncRowCounts == null) {
            if (DEBUG) {
                CCLogger.log(TAG, "totalSyncRowCount", "No rows to sync");
            }
        } else {
            for (SyncObject object : _syncRowCounts) {
                if (object instanceof SyncRowCount) {
                    SyncRowCount currentRow = (SyncRowCount) object;

                    // For example, two tables with totals of 4 and 6 give 10.
                    toReturn += currentRow.totalSyncCount();
                    if (DEBUG) {
                        CCLogger.log(TAG, "totalSyncRowCount", String.format(
                                "totalSyncCount for %s = %d", currentRow,
                                currentRow.totalSyncCount()));
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * Returns the path to find remote new and updated rows
     * 
     * @param tableName
     * @param aClass
     * @param utcEffectiveDate
     * @return String
     */
    protected static String findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(
            final String tableName, final Class<?> aClass, Date utcEffectiveDate) {
        String urlPath = null;

        // A null class, a null date or no selected event gives a null path.
        if ((aClass != null) && (utcEffectiveDate != null)) {
            Event selectedEvent = Event.getSelectedEvent();
            if (selectedEvent != null) {
                CompassUriBuilder syncUriBuilder = null;
                // The aggregate row-count URL ignores tableName and adds the event's schemaVersion
                // setting as the schema_version parameter.
                if (SyncRowCount.class.equals(aClass)) {
                    syncUriBuilder = new CompassUriBuilder(
                            CompassUriBuilder.UrlType.V3_SYNC_AGGREGATE, utcEffectiveDate);
                    syncUriBuilder.appendQueryParameter("schema_version",
                            EventSetting.settingValueForName("schemaVersion"));
                } else if (DeletedItem.class.equals(aClass)) {
                    // DeletedItem selects the table's deletions URL; any other class selects the
                    // new-and-updated URL.
                    syncUriBuilder = new CompassUriBuilder(
                            CompassUriBuilder.UrlType.V3_SYNC_DELETED, tableName,
                            utcEffectiveDate);
                } else {
                    syncUriBuilder = new CompassUriBuilder(
                            CompassUriBuilder.UrlType.V3_SYNC_NEW_UPDATED, tableName,
                            utcEffectiveDate);
                }
                urlPath = syncUriBuilder.toString();
            }
        }
        return urlPath;
    }

    /**
     * where the magic happens...fetches new and updated objects from server and parses them into
     * compass objects
     * 
     * @param tableName
     * @param aClass
     * @param utcEffectiveDate
     * @throws SyncException
     * @throws InterruptedException
     * @returns List<SyncObject>
     */
    public List<SyncObject> findRemoteNewAndUpdatedForTableSinceUTCDate(
            final String tableName, final Class<?> aClass, Date utcEffectiveDate)
            throws InterruptedException, SyncException {
        List<SyncObject> toReturn = null;
        String urlPath = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(tableName,
                aClass, utcEffectiveDate);

        // With a null path no request is made and null is returned.
        if (urlPath == null) {
            CCLogger.error(
                    TAG,
                    "findRemoteNewAndUpdatedForTableSinceUTCDate: failed to parse url for table name.  is sync supported for this table? table="
                            + tableName);
        } else {
            if (DEBUG) {
                CCLogger.log(TAG, "findRemoteNewAndUpdatedForTableSyncUTCDate", String
                        .format("Url for %s = %s", tableName, urlPath));
            }

            // Delegates to the overload that takes an already built path.
            toReturn = findRemoteNewAndUpdatedForTableSinceUTCDate(urlPath, aClass);
        }

        return toReturn;
    }

    public List<SyncObject> findRemoteNewAndUpdatedForTableSinceUTCDate(final String urlPath,
            final Class<?> aClass) throws InterruptedException, SyncException {

        List<SyncObject> toReturn = null;
        Object objectsFromServerObj = fetchObjectsFromUrl(urlPath);

        if (objectsFromServerObj != null) {
            // A RestError body is thrown as an unchecked RuntimeException rather than a
            // SyncException.
            if (objectsFromServerObj instanceof RestError) {
                RestError resultError = (RestError) objectsFromServerObj;
                throw new RuntimeException("RestError from server: " + resultError.toString());
            }

            if (objectsFromServerObj instanceof List<?>) {
                List<?> objectsFromServer = (List<?>) objectsFromServerObj;
                // Each element is cast to SyncObject, so an element that is not one throws
                // ClassCastException; for any other class the list is returned as it is, without
                // checks.
                if (SyncObject.class.isAssignableFrom(aClass)) {
                    toReturn = new ArrayList<SyncObject>(objectsFromServer.size());
                    for (Object object : objectsFromServer) {
                        toReturn.add((SyncObject) object);
                    }
                } else {
                    toReturn = (List<SyncObject>) objectsFromServer;
                }
            }
        }

        // Answers that are not lists give null.
        return toReturn;
    }
    
    public List<DeletedItem> fetchDeletedFor(final SyncRowCount row) throws SyncException, InterruptedException {
        if (DEBUG) {
            CCLogger.log(TAG, "fetchDeletedFor", String.format("tableName = %s", row.getTableName()));
        }
        
        // The row's own deletions URL takes priority; the built path is used only when that URL is
        // null or empty.
        String urlPath = row.getDeletionsUrl();
        if(StringUtility.isNullOrEmpty(urlPath)){
            urlPath = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(
                    row.getTableName(), DeletedItem.class,
                    _lastDownSync);
        }
        
        List<DeletedItem> deletedItems = new ArrayList<DeletedItem>();
        
        if (DEBUG) {
            CCLogger.log(TAG, "fetchDeletedFor", String.format("Fetching deletions from urlPath=%s", urlPath));
        }
        
        Object fetchedObjects = fetchObjectsFromUrl(urlPath);

        // Anything but a list, including null from a failed URL build, gives an empty list and
        // never null.
        if (fetchedObjects instanceof List<?>) {
            List<?> objects = (List<?>) fetchedObjects;

            for (Object object : objects) {
                // Elements that are not DeletedItem are logged and dropped.
                if (object instanceof DeletedItem) {
                    deletedItems.add((DeletedItem)object);
                }
                else {
                    CCLogger.warn(TAG, "fetchDeletedFor", "Object fetched from url = "
                            + urlPath + " is not a deleted item - item = " + object);
                }
            }
        }

        return deletedItems;
    }

}
