/*
 * Loads one level of a multi-level list, or a whole entity table, through a support-library loader
 * and feeds the rows to a list adapter. The constructor fixes which list is shown and starts the
 * loader at once. onCreateLoader builds a ListModel from the list name, parent row, table name and
 * current search. onLoadFinished stores the result and pushes it to the adapter that
 * generateAdapter handed out last. ListModel turns each cursor row into a JSONObject whose keys
 * are the ones MLLAdapter binds and ListUrlBuilder reads. Search calls set searchPending, so an
 * adapter made before the next load arrives starts empty.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.global.controller.list.JSONListWithPendingViewAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads one level of a multi-level list (table multi_level_lists) and makes the adapters that show
 * it. The arguments name the list (listName), the row whose children are shown (parentOid, none
 * for the top level), the level, the title and an optional search. With tableName instead of
 * listName (activities, people, organizations, locations, pages) the list shows every row of that
 * table, each opening its detail page. A search looks through every
 * row of the list. Rows carry has_children (they open the next level) and is_bookmarked (for the
 * entity they name).
 */
public class MLLAdapterFetcher implements Parcelable, LoaderManager.LoaderCallbacks<CursorModel<?>> {

    private static final String TAG = MLLAdapterFetcher.class.getSimpleName();

    /**
     * A copy of the caller's bundle; it supplies the title later and is written to the parcel.
     */
    private final Bundle arguments;
    /**
     * The name is the table name for an entity list, else listName, and the level defaults to 1.
     * Name and level together key both the loader id and the bookmark marker.
     */
    private final ListTemplate listTemplate;
    private final String parentOid;
    /** Set for a list of all rows of an entity table (nx://list?tableName=people). */
    private final String tableName;
    /**
     * Read only when the loader is created, so a new value takes effect through restartLoader.
     * Null or empty shows the level, or the whole table, unfiltered.
     */
    private String searchQuery;

    /**
     * The application context from the last initCallback, used to build the loader. A fetcher
     * rebuilt from a parcel has none until initCallback or onRestore supplies an activity.
     */
    private Context context;
    /**
     * The adapter last returned by generateAdapter; load results and resets reach only this one.
     */
    private MLLAdapter adapter;
    /**
     * The last rows delivered, so an adapter made after a load finished is filled at once.
     */
    private CursorModel<?> latestModel;
    /**
     * True from the start of a search until the next load finishes. While true, generateAdapter
     * gives an adapter with no rows instead of the rows from before the search.
     */
    private boolean searchPending;

    public MLLAdapterFetcher(Bundle arguments, Activity activity) {
        this.arguments = new Bundle(arguments);
        // Only a table that is a key of ENTITY_LISTS becomes tableName; any other value is
        // dropped, and the list falls back to listName. queryEntities relies on this, because it
        // pastes the table name into its SQL.
        this.tableName = ListModel.ENTITY_LISTS.containsKey(argument(arguments, "tableName")) ? argument(arguments, "tableName") : null;
        // Example: tableName=people at level 1 gives ListTemplate("people", 1); listName=Food with
        // level=2 gives ("Food", 2).
        this.listTemplate = new ListTemplate(tableName != null ? tableName : argument(arguments, "listName"), level(arguments));
        this.parentOid = argument(arguments, "parentOid");
        this.searchQuery = argument(arguments, "search");
        // A new list always loads afresh, even if the activity still has a loader for it.
        initCallback(activity, true);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. Context, adapter and loader are not
     * restored, so initCallback must run before anything loads.
     */
    protected MLLAdapterFetcher(Parcel in) {
        arguments = in.readBundle(getClass().getClassLoader());
        listTemplate = in.readParcelable(ListTemplate.class.getClassLoader());
        parentOid = in.readString();
        tableName = in.readString();
        searchQuery = in.readString();
    }

    /** A bundle value that may be a String or, for values with commas, a String[]. */
    private static String argument(Bundle arguments, String key) {
        Object value = arguments.get(key);
        // Example: {"a","b"} becomes "a,b". Any other value uses toString, and an absent key gives
        // null.
        if (value instanceof String[]) {
            return TextUtils.join(",", (String[]) value);
        }
        return (value != null) ? value.toString() : null;
    }

    /**
     * A missing or non-numeric level falls back to 1: "2" gives 2, and "x" or no value gives 1.
     */
    private static int level(Bundle arguments) {
        try {
            String level = argument(arguments, "level");
            return (level != null) ? Integer.parseInt(level) : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public ListTemplate getListTemplate() {
        return listTemplate;
    }

    public String getTitle() {
        // The choice runs in order: the title argument, then the entity table's plural display
        // name, then the list name.
        String title = argument(arguments, "title");
        if (TextUtils.isEmpty(title) && tableName != null) {
            title = EntityMetadata.pluralDisplayNameForTableName(tableName);
        }
        return !TextUtils.isEmpty(title) ? title : listTemplate.getListName();
    }

    public String getTableName() {
        // multi-level lists report their shared table; entity lists report their own table.
        return tableName != null ? tableName : "multi_level_lists";
    }

    public boolean searchEnabled() {
        return true;
    }

    public String getSearchHint() {
        return ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.fts_search_hint);
    }

    private int loaderId() {
        // The key joins list name, parent oid and level, and a null parentOid appears as the text
        // null. The id ORs the fixed upper half 0x4D4C with the low 16 bits of the key's hash, so
        // each list, parent and level asks for its own loader.
        String key = listTemplate.getListName() + "/" + parentOid + "/" + listTemplate.getListLevel();
        return 0x4D4C0000 | (key.hashCode() & 0xFFFF);
    }

    private static LoaderManager loaderManager(Activity activity) {
        // The cast requires a FragmentActivity; any other Activity throws ClassCastException.
        return ((FragmentActivity) activity).getSupportLoaderManager();
    }

    /** Connects this fetcher to its loader in the activity (restarting the loader if asked). */
    public void initCallback(Activity activity, boolean restart) {
        if (activity == null) {
            return;
        }
        context = activity.getApplicationContext();
        // restartLoader drops any loader under this id and builds a new one from the current
        // fields. initLoader reuses an existing loader and hands its last result over again.
        if (restart) {
            loaderManager(activity).restartLoader(loaderId(), null, this);
        } else {
            loaderManager(activity).initLoader(loaderId(), null, this);
        }
    }

    /** Loads the rows again, e.g. after the bookmarks changed. */
    public void restartLoader(Activity activity) {
        initCallback(activity, true);
    }

    /** Reconnects to the loader after the screen was recreated. */
    public void onRestore(Activity activity, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Only a recreated screen reconnects; reusing the existing loader avoids querying
            // again.
            initCallback(activity, false);
        }
    }

    public ListAdapter generateAdapter(Activity activity) {
        return generateAdapter(activity, false);
    }

    /**
     * A new adapter for the list; with reset (or while a search is starting) it waits for the next
     * load. The current bookmarks count as seen by this list.
     */
    public ListAdapter generateAdapter(Activity activity, boolean reset) {
        if (reset) {
            // Dropping the cached rows makes the new adapter start empty, even when a load has
            // already finished.
            latestModel = null;
        }
        adapter = new MLLAdapter(activity, searchPending ? null : latestModel);
        // The marker key is the list name followed by the level, e.g. Food2 for list Food at level
        // 2.
        Bookmark.markUnchanged(listTemplate.getListName() + listTemplate.getListLevel());
        return adapter;
    }

    public void startSearch(Activity activity) {
        // Only marks the search as pending and runs no query. Adapters made before onSearch or
        // clearSearch therefore start empty.
        searchPending = true;
    }

    public void onSearch(String query, Activity activity) {
        // The loader restart makes onCreateLoader build a ListModel with this query.
        searchQuery = query;
        searchPending = true;
        restartLoader(activity);
    }

    public void clearSearch(Activity activity) {
        // With the query null, the next load goes back to the level's own rows or the whole table.
        searchQuery = null;
        searchPending = true;
        restartLoader(activity);
    }

    @Override
    public Loader<CursorModel<?>> onCreateLoader(int id, Bundle args) {
        return new ModelLoader(context, new ListModel(listTemplate.getListName(), parentOid, tableName, searchQuery));
    }

    @Override
    public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> data) {
        // Stored even when no adapter exists yet, so the next generateAdapter shows these rows.
        latestModel = data;
        searchPending = false;
        if (adapter != null) {
            adapter.setModel(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<CursorModel<?>> loader) {
        // The reset rows are no longer valid, so neither the cache nor the adapter may keep them.
        latestModel = null;
        if (adapter != null) {
            adapter.setModel(null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly.
        dest.writeBundle(arguments);
        dest.writeParcelable(listTemplate, flags);
        dest.writeString(parentOid);
        dest.writeString(tableName);
        dest.writeString(searchQuery);
    }

    public static final Parcelable.Creator<MLLAdapterFetcher> CREATOR = new Parcelable.Creator<MLLAdapterFetcher>() {
        @Override
        public MLLAdapterFetcher createFromParcel(Parcel in) {
            return new MLLAdapterFetcher(in);
        }

        @Override
        public MLLAdapterFetcher[] newArray(int size) {
            return new MLLAdapterFetcher[size];
        }
    };

    /** The rows of one level (or of a search) as JSONObjects; a row keeps its object while the rows are current. */
    static class ListModel extends CursorModel<JSONObject> {
        /**
         * COLUMNS and KEYS pair up by index: cursor column i is stored under KEYS[i]. For example,
         * name becomes list_item_name and asset_url becomes imageSrc, the keys the adapter and
         * ListUrlBuilder read.
         */
        private static final String[] COLUMNS = {"oid", "name", "subtitle", "url", "app_url", "asset_url",
                "entity_table_name", "entity_record_oid"};
        private static final String[] KEYS = {"oid", "list_item_name", "subtitle", "url", "app_url", "imageSrc",
                "entity_table_name", "entity_record_oid"};

        /** Entity tables that can be listed whole: title, subtitle and image expressions. */
        static final Map<String, String[]> ENTITY_LISTS = new HashMap<String, String[]>();

        static {
            ENTITY_LISTS.put("activities", new String[]{"name", "location_name", "asset_url"});
            // The people title joins first and last name. The subtitle puts ", " between title and
            // company only when both are non-null, so title T with company C gives "T, C", and T
            // alone gives "T".
            ENTITY_LISTS.put("people", new String[]{"TRIM(COALESCE(first_name, '') || ' ' || COALESCE(last_name, ''))",
                    "TRIM(COALESCE(title, '') || CASE WHEN title IS NOT NULL AND company IS NOT NULL THEN ', ' ELSE '' END || COALESCE(company, ''))",
                    "avatar_url"});
            ENTITY_LISTS.put("organizations", new String[]{"name", "booth", "logo_url"});
            ENTITY_LISTS.put("locations", new String[]{"name", "description", "asset_url"});
            // Pages have no subtitle or image, so the literal NULL fills those columns.
            ENTITY_LISTS.put("pages", new String[]{"name", "NULL", "NULL"});
        }

        private final String listName;
        private final String parentOid;
        private final String tableName;
        private final String search;
        /**
         * Built rows cached by cursor position; they are valid only for rowsCursor.
         */
        private Map<Integer, JSONObject> rows = new HashMap<Integer, JSONObject>();
        private Cursor rowsCursor;

        ListModel(String listName, String parentOid, String tableName, String search) {
            this.listName = listName;
            this.parentOid = parentOid;
            this.tableName = tableName;
            this.search = search;
        }

        @Override
        protected Cursor query() {
            if (tableName != null) {
                return queryEntities();
            }
            // child_count feeds has_children. is_bookmarked is 1 when a bookmark names the same
            // entity table and record.
            StringBuilder sql = new StringBuilder("SELECT m.pk AS _id, m.oid, m.name, m.subtitle, m.url, m.app_url, m.asset_url,"
                    + " m.entity_table_name, m.entity_record_oid,"
                    + " (SELECT COUNT(*) FROM multi_level_lists c WHERE c.parent_oid = m.oid) AS child_count,"
                    + " EXISTS (SELECT 1 FROM bookmarks b WHERE b.entity_table_name = m.entity_table_name"
                    + " AND b.entity_record_oid = m.entity_record_oid) AS is_bookmarked"
                    + " FROM multi_level_lists m WHERE m.list_name = ?");
            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(listName));
            // A search ignores parentOid and matches name or subtitle at every level of the list.
            // For example, search tea binds %tea% twice.
            if (!TextUtils.isEmpty(search)) {
                sql.append(" AND (m.name LIKE ? OR m.subtitle LIKE ?)");
                args.add("%" + search + "%");
                args.add("%" + search + "%");
            } else if (parentOid != null) {
                sql.append(" AND m.parent_oid = ?");
                args.add(parentOid);
            } else {
                // The top level is made of the rows that have no parent.
                sql.append(" AND m.parent_oid IS NULL");
            }
            // Rows with equal sort_order fall back to name order, ignoring case.
            sql.append(" ORDER BY m.sort_order ASC, m.name COLLATE NOCASE ASC");
            return run(sql.toString(), args, "multi-level-lists");
        }

        /** Every row of the entity table, by title; the table name is one of ENTITY_LISTS. */
        private Cursor queryEntities() {
            // The fetcher passes only ENTITY_LISTS keys as tableName, so expressions is found.
            String[] expressions = ENTITY_LISTS.get(tableName);
            // Entity rows get the same columns as multi-level rows. entity_table_name is the table
            // name, entity_record_oid is the row's oid, and child_count is 0, so every row opens
            // its detail page. For organizations the select is name AS name, booth AS subtitle and
            // logo_url AS asset_url.
            StringBuilder sql = new StringBuilder("SELECT pk AS _id, oid, ").append(expressions[0]).append(" AS name, ")
                    .append(expressions[1]).append(" AS subtitle, ").append(expressions[2]).append(" AS asset_url, '")
                    .append(tableName).append("' AS entity_table_name, oid AS entity_record_oid, 0 AS child_count,"
                    + " EXISTS (SELECT 1 FROM bookmarks b WHERE b.entity_table_name = '").append(tableName)
                    .append("' AND b.entity_record_oid = e.oid) AS is_bookmarked FROM ").append(tableName).append(" e");
            List<String> args = new ArrayList<String>();
            if (!TextUtils.isEmpty(search)) {
                // Only the title expression is searched; for people that is the joined first and
                // last name.
                sql.append(" WHERE ").append(expressions[0]).append(" LIKE ?");
                args.add("%" + search + "%");
            }
            sql.append(" ORDER BY name COLLATE NOCASE ASC");
            // The listType is the table name with underscores turned into hyphens; the
            // ENTITY_LISTS keys contain none, so it equals the table name.
            return run(sql.toString(), args, tableName.replace('_', '-'));
        }

        /** Runs the query; the rows follow changes announced for the event's listType. */
        private static Cursor run(String sql, List<String> args, String listType) {
            Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                    .rawQuery(DBContext.DBContextType.EVENT, sql, args.toArray(new String[args.size()]));
            Uri uri = EventContentProvider.buildListUri(Event.getSelectedEvent(), listType).build();
            // The notification uri is set only when a cursor came back and the provider accepts
            // the uri; otherwise the rows do not follow change notifications.
            if (cursor != null && EventContentProvider.canRegisterWith(uri)) {
                cursor.setNotificationUri(ApplicationDelegate.getContext().getContentResolver(), uri);
            }
            return cursor;
        }

        @Override
        protected synchronized JSONObject itemForCursor(Cursor cursor) {
            // A different cursor means a new load, so rows cached from the old one are dropped
            // before positions are reused.
            if (cursor != rowsCursor) {
                rows = new HashMap<Integer, JSONObject>();
                rowsCursor = cursor;
            }
            JSONObject row = rows.get(cursor.getPosition());
            if (row == null) {
                row = new JSONObject();
                try {
                    for (int i = 0; i < COLUMNS.length; i++) {
                        int index = cursor.getColumnIndex(COLUMNS[i]);
                        // Missing columns and SQL NULLs leave the key out, so readers get
                        // optString defaults.
                        if (index >= 0 && !cursor.isNull(index)) {
                            row.put(KEYS[i], cursor.getString(index));
                        }
                    }
                    // Neither index is checked here; both queries select child_count and
                    // is_bookmarked, and EXISTS yields 0 or 1.
                    row.put("has_children", cursor.getInt(cursor.getColumnIndex("child_count")) > 0);
                    row.put("is_bookmarked", cursor.getInt(cursor.getColumnIndex("is_bookmarked")) != 0);
                } catch (JSONException e) {
                    // After a failure the row keeps what was put so far; it is still cached and
                    // returned.
                    CCLogger.warn(TAG, "itemForCursor", e.getMessage());
                }
                rows.put(cursor.getPosition(), row);
            }
            return row;
        }
    }

    /** Rows with title, subtitle, image and the bookmark star. */
    static class MLLAdapter extends JSONListWithPendingViewAdapter {
        MLLAdapter(Context context, CursorModel<?> model) {
            // Binds list_item_name and subtitle to the title and subtitle views, and loads
            // imageSrc into the async image view.
            super(context, model, R.layout.list_item_multilevel, new String[]{"list_item_name", "subtitle"},
                    new int[]{R.id.list_item_title, R.id.list_item_subtitle},
                    new RemoteImageBinder(R.id.list_item_async_image, null, "imageSrc"));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Visibility is set on every call because a recycled view keeps the state of the row
            // it showed before.
            View row = super.getView(position, convertView, parent);
            Object item = getItem(position);
            if (item instanceof JSONObject) {
                JSONObject json = (JSONObject) item;
                View subtitle = row.findViewById(R.id.list_item_subtitle);
                if (subtitle instanceof TextView) {
                    // An empty or absent subtitle hides its view, so the title stands alone.
                    subtitle.setVisibility(TextUtils.isEmpty(json.optString("subtitle")) ? View.GONE : View.VISIBLE);
                }
                View bookmark = row.findViewById(R.id.list_item_bookmark);
                if (bookmark != null) {
                    // The star shows only for rows whose entity has a bookmark.
                    bookmark.setVisibility(json.optBoolean("is_bookmarked") ? View.VISIBLE : View.GONE);
                }
            }
            return row;
        }
    }
}
