package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;

import org.json.JSONObject;

/**
 * The url a tapped list row leads to.
 */
public class ListUrlBuilder {

    /**
     * A custom list row opens its own url, else the detail page of the entity it names; null when
     * it has neither.
     */
    public static String customListNextUrl(JSONObject row) {
        if (row == null) {
            return null;
        }
        String url = row.optString("url", null);
        if (!TextUtils.isEmpty(url) && !"null".equals(url)) {
            return url;
        }
        return detailUrl(row);
    }

    /**
     * A multi-level list row with rows below it opens the next level of the list
     * (nx://multilevelList?listName=..&parentOid=..&title=..&level=..); other rows are treated as
     * custom list rows.
     */
    public static String multiLevelListNextUrl(MLLAdapterFetcher fetcher, JSONObject row) {
        if (row == null) {
            return null;
        }
        if (row.optBoolean("has_children") && fetcher != null && fetcher.getListTemplate() != null) {
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://multilevelList");
            builder.appendQueryParameter("listName", fetcher.getListTemplate().getListName());
            builder.appendQueryParameter("parentOid", row.optString("oid"));
            builder.appendQueryParameter("title", row.optString("list_item_name"));
            builder.appendQueryParameter("level", String.valueOf(fetcher.getListTemplate().getListLevel() + 1));
            return builder.toString();
        }
        return customListNextUrl(row);
    }

    private static String detailUrl(JSONObject row) {
        String tableName = row.optString("entity_table_name", null);
        String oid = row.optString("entity_record_oid", null);
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(oid) || "null".equals(tableName) || "null".equals(oid)) {
            return null;
        }
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", tableName);
        builder.appendQueryParameter("oid", oid);
        return builder.toString();
    }
}
