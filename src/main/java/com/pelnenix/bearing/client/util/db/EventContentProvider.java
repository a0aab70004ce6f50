package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.schedule.schema.IGeneratedScheduleView;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VActivitiesSchema;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VMyScheduleSchema;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventContentProvider extends ContentProvider
{
    private static final String TAG = EventContentProvider.class.getSimpleName();

    /**
     * Type names whose change also invalidates the activity-tracks list; notifyForUri checks the
     * matched type against this array.
     */
    public static final String[] activityTracksTypes = {
            "group-restrictions",
            "schedule-items",
            "activities"
    };

    /**
     * Computed once at class load by getAuthority, so every matcher pattern below is registered
     * under this value.
     */
    public static final String AUTHORITY = getAuthority();

    /**
     * Match codes returned by uriMatcher. query serves only ACTIVITIES, ACTIVITY_TRACKS,
     * SCHEDULE_ITEMS and MY_SCHEDULE, while notifyForUri reads GROUP_RESTRICTIONS, SCHEDULE_ITEMS,
     * ACTIVITIES and ACTIVITIES_OID.
     */
    private static final int ORGANIZATIONS = 1;
    private static final int ORGANIZATIONS_OID = 2;
    private static final int ACTIVITIES = 3;
    private static final int ACTIVITIES_OID = 4;
    private static final int PEOPLE = 5;
    private static final int PEOPLE_OID = 6;
    private static final int PAGES = 7;
    private static final int PAGES_OID = 8;
    private static final int LOCATIONS = 10;
    private static final int MAPS_OID = 11;
    private static final int MAPS = 12;
    private static final int ATTENDEES = 14;
    private static final int ATTENDEES_OID = 13;
    private static final int GROUP_RESTRICTIONS = 16;
    private static final int TRANSLATIONS = 17;
    private static final int SCHEDULE_ITEMS = 15;
    private static final int CUSTOM_LISTS = 100;
    private static final int MULTI_LEVEL_LISTS = 200;
    private static final int LOCATIONS_WITHIN_MAP = 300;
    private static final int ACTIVITY_TRACKS = 400;
    private static final int MY_SCHEDULE = 600;
    private static final int ROOT = 1000;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static
    {
        uriMatcher.addURI(AUTHORITY, "*/organizations", ORGANIZATIONS);
        uriMatcher.addURI(AUTHORITY, "*/activities", ACTIVITIES);
        uriMatcher.addURI(AUTHORITY, "*/people", PEOPLE);
        uriMatcher.addURI(AUTHORITY, "*/pages", PAGES);
        uriMatcher.addURI(AUTHORITY, "*/maps", MAPS);
        uriMatcher.addURI(AUTHORITY, "*/attendees", ATTENDEES);
        uriMatcher.addURI(AUTHORITY, "*/group-restrictions", GROUP_RESTRICTIONS);
        uriMatcher.addURI(AUTHORITY, "*/translations", TRANSLATIONS);
        uriMatcher.addURI(AUTHORITY, "*/organizations/*", ORGANIZATIONS_OID);
        uriMatcher.addURI(AUTHORITY, "*/activities/*", ACTIVITIES_OID);
        uriMatcher.addURI(AUTHORITY, "*/people/*", PEOPLE_OID);
        uriMatcher.addURI(AUTHORITY, "*/pages/*", PAGES_OID);
        uriMatcher.addURI(AUTHORITY, "*/maps/*", MAPS_OID);
        uriMatcher.addURI(AUTHORITY, "*/locations/*", LOCATIONS);
        uriMatcher.addURI(AUTHORITY, "*/attendees/*", ATTENDEES_OID);
        uriMatcher.addURI(AUTHORITY, "*/multi-level-lists", MULTI_LEVEL_LISTS);
        uriMatcher.addURI(AUTHORITY, "*/activity-tracks", ACTIVITY_TRACKS);
        // For activity-tracks, schedule-items, my-schedule, multi-level-lists and custom-lists the
        // list path and the item path share one code, so E1/schedule-items/42 is handled exactly
        // like E1/schedule-items.
        uriMatcher.addURI(AUTHORITY, "*/activity-tracks/*", ACTIVITY_TRACKS);

        uriMatcher.addURI(AUTHORITY, "*/schedule-items", SCHEDULE_ITEMS);
        uriMatcher.addURI(AUTHORITY, "*/schedule-items/*", SCHEDULE_ITEMS);

        uriMatcher.addURI(AUTHORITY, "*/my-schedule", MY_SCHEDULE);
        uriMatcher.addURI(AUTHORITY, "*/my-schedule/*", MY_SCHEDULE);
        uriMatcher.addURI(AUTHORITY, "*/custom-lists", CUSTOM_LISTS);
        uriMatcher.addURI(AUTHORITY, "*/multi-level-lists/*", MULTI_LEVEL_LISTS);
        uriMatcher.addURI(AUTHORITY, "*/custom-lists/*", CUSTOM_LISTS);
        uriMatcher.addURI(AUTHORITY, "*/map*/locations*/", LOCATIONS_WITHIN_MAP);
        uriMatcher.addURI(AUTHORITY, "*/", ROOT);
    }

    /**
     * Assembles the fixed authority string; getType and getBaseAuthority call it directly and get
     * the same value as AUTHORITY.
     */
    private static String getAuthority()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("com.pelnenix.appGOz5rjFBqK");
        sb.append(".event.provider");
        return sb.toString();
    }

    @Override
    public boolean onCreate()
    {
        // No setup is needed here because each query fetches its database helper from
        // StorageManager at call time.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // The first path segment is the event oid, so the URI needs at least one segment or get(0)
        // throws before matching. Every case below returns data only for the event currently held
        // by StorageManager; any other oid yields null.
        String eventOid = uri.getPathSegments().get(0);
        final DBContext.EventDb eventDb = new DBContext.EventDb(eventOid);
        Cursor cursor = null;
        switch (uriMatcher.match(uri))
        {
            case ACTIVITIES:
                if (eventOid.equals(StorageManager.getEventDatabaseOid()))
                {
                    DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
                    cursor = databaseQueryHelper.query(eventDb, false, "activities", projection, selection, selectionArgs, null, null, sortOrder, null);
                    if (cursor != null) {
                        // Registering the request URI lets a later notifyChange on it, e.g. from
                        // notifyForUri, tell this cursor's observers to requery.
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                        return cursor;
                    }
                }
                break;
            case ACTIVITY_TRACKS:
                if (eventOid.equals(StorageManager.getEventDatabaseOid()))
                {
                    // Activity tracks come from the VActivitiesSchema view, and unlike the other
                    // cases this query passes "oid" instead of null right after the selection
                    // arguments.
                    IGeneratedScheduleView scheduleSchema = new VActivitiesSchema();
                    DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
                    cursor = databaseQueryHelper.query(eventDb,
                            false,
                            scheduleSchema.getTableName(),
                            projection,
                            selection,
                            selectionArgs,
                            "oid",
                            null,
                            sortOrder,
                            null);
                    if (cursor != null) {
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                        return cursor;
                    }
                }
                // falls through to the schedule items query
            case SCHEDULE_ITEMS:
                if (eventOid.equals(StorageManager.getEventDatabaseOid()))
                {
                    DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
                    cursor = databaseQueryHelper.query(eventDb, false, "schedule_items", projection, selection, selectionArgs, null, null, sortOrder, null);
                    if (cursor != null) {
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                        return cursor;
                    }
                }
                break;
            case MY_SCHEDULE:
                if (eventOid.equals(StorageManager.getEventDatabaseOid()))
                {
                    IGeneratedScheduleView myScheduleView = new VMyScheduleSchema();
                    DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

                    // Keeps only rows with no invitation or one for the current user; the ? is
                    // bound to the user's ident, with a null ident bound as an empty string.
                    String viewWherePart = "( my_invitation_ident IS NULL OR my_invitation_ident = ? )";

                    // A caller's selection is kept and ANDed with the view filter, so the ident
                    // placeholder always comes last. Example: selection "day = ?" with args ["3"]
                    // becomes "day = ? AND ( my_invitation_ident IS NULL OR my_invitation_ident =
                    // ? )" with args ["3", ident].
                    String newSelection = TextUtils.isEmpty(selection) ? viewWherePart :
                            selection.concat(" AND " + viewWherePart);

                    String[] newSelectionArgs = new String[]{Strings.nullToEmpty(User.getInstance().getIdent())};
                    if (selectionArgs != null)
                    {
                        List<String> whereArgs = new ArrayList<String>(Arrays.asList(selectionArgs));
                        whereArgs.add(Strings.nullToEmpty(User.getInstance().getIdent()));
                        // The list is one longer than the caller's array, so toArray allocates a
                        // new String[] of the list's size and leaves the caller's array unchanged.
                        newSelectionArgs = whereArgs.toArray(selectionArgs);
                    }
                    cursor = databaseQueryHelper.query(eventDb,
                            false,
                            myScheduleView.getTableName(),
                            projection,
                            newSelection,
                            newSelectionArgs,
                            null,
                            null,
                            sortOrder,
                            null);
                    if (cursor != null)
                    {
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                        return cursor;
                    }
                }
                break;
            default:
                // Every other code, including ACTIVITIES_OID and NO_MATCH, is logged and answered
                // with null.
                CCLogger.warn(TAG, "query: ", "implementation not defined and will be ignored.  uri=" + uri);
                break;
        }
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        // The MIME type depends on the segment after the event oid; URIs with fewer than two
        // segments or any other type get null.
        List<String> paths = uri.getPathSegments();
        if (paths != null && paths.size() >= 2)
        {
            String type = paths.get(1);
            String authority = getAuthority();
            // Each known type is reported as a directory type,
            // vnd.android.cursor.dir/<authority>.<name>.
            if ("custom-lists".equals(type))
            {
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + authority + "." +
                        "custom-lists";
            }
            else if ("locations".equals(type))
            {
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + authority + "." +
                        "locations";
            }
            else if ("maps".equals(type))
            {
                // Map URIs report the locations type only when there are at least five segments
                // and the fifth is "locations"; every other map URI reports the maps type.
                if (paths.size() >= 5 && "locations".equals(paths.get(4)))
                {
                    return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + authority + "." +
                            "locations";
                }
                else
                {
                    return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + authority + "." +
                            "maps";
                }
            }
        }

        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // The provider accepts no writes: insert returns null, and delete and update report zero
        // affected rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    private static Uri.Builder getBaseAuthority(Event e)
    {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
        uriBuilder.authority(getAuthority());
        uriBuilder.appendPath(e.getOid());

        return uriBuilder;
    }

    public static Uri.Builder getEventGuideHomeUri(Event event)
    {
        // A null event yields an empty builder whose built Uri has no authority, which
        // canRegisterWith rejects.
        return (event == null) ? new Uri.Builder() : EventContentProvider.getBaseAuthority(event);
    }

    public static Uri.Builder buildListUri(Event event, String listType)
    {
        return  buildBasicList(event, listType);
    }

    public static Uri.Builder buildEntityUri(Event event, String entityType)
    {
        return buildBasicList(event, entityType);
    }

    public static boolean canRegisterWith(Uri uri)
    {
        // Only URIs with an authority qualify, which excludes the empty URIs built for a null
        // event or an unrecognized url.
        return (uri != null && uri.getAuthority() != null) ? true : false;
    }

    private static Uri.Builder buildBasicList(Event event, String type)
    {
        if (event == null)
        {
            return new Uri.Builder();
        }
        Uri.Builder builder = EventContentProvider.getBaseAuthority(event);
        builder.appendPath(type);

        return builder;
    }

    public static void notifyForUri(Uri uri, Event event, ContentResolver contentResolver)
    {
        // The given URI is always notified; the switch only decides whether a second notification
        // follows.
        contentResolver.notifyChange(uri, null);

        String type = null;
        int match = uriMatcher.match(uri);
        switch (match)
        {
            case GROUP_RESTRICTIONS:
                type = "group-restrictions";
                break;
            case SCHEDULE_ITEMS:
                type = "schedule-items";
                break;
            case ACTIVITIES:
            case ACTIVITIES_OID:
                type = "activities";
                break;
        }

        // An unmatched URI leaves type null, which the list never contains, so only the first
        // notification is sent. Example: a change on E1/schedule-items also notifies
        // E1/activity-tracks, so cursors registered on the tracks list reload too.
        List<String> atList = Lists.newArrayList(activityTracksTypes);
        if (atList.contains(type))
        {
            Uri atUri = EventContentProvider.buildListUri(event, "activity-tracks").build();
            contentResolver.notifyChange(atUri, null);
        }
    }

    public static Uri urlToUri(String url, Event event)
    {
        Uri.Builder builder;

        if (url.startsWith("nx://activities"))
        {
            builder = EventContentProvider.buildListUri(event, "activity-tracks");
        }
        else if (url.startsWith("nx://eventGuide") ||
                url.startsWith("nx://home"))
        {
            builder = EventContentProvider.getEventGuideHomeUri(event);
        }
        else if (url.startsWith("nx://attendees"))
        {
            builder = EventContentProvider.buildEntityUri(event, "attendees");
        }
        else if (url.startsWith("nx://contacts"))
        {
            builder = EventContentProvider.buildEntityUri(event, "contacts");
        }
        else if (url.startsWith("nx://notes"))
        {
            builder = EventContentProvider.buildEntityUri(event, "notes");
        }
        else if (url.startsWith("nx://mySchedule"))
        {
            builder = EventContentProvider.buildListUri(event, "my-schedule");
        }
        else if (url.startsWith("nx://eventCompass"))
        {
                builder = EventContentProvider.buildListUri(event, "event-compass");
        }
        else if (url.startsWith("nx://inbox"))
        {
            builder = EventContentProvider.buildListUri(event, "messaging");
        }
        else
        {
            builder = new Uri.Builder();
        }

        return builder.build();
    }
}
