package com.pelnenix.bearing.client.model;

import java.util.List;

/**
 * The launch items of the selected event that are shown, in their sort order.
 */
public class LaunchButtonDataSource {

    public List<LaunchItem> getLaunchItems() {
        return SyncObject.findByCriteria(LaunchItem.class, "is_hidden IS NULL OR is_hidden = ?",
                new String[]{"0"}, "sort_order ASC, pk ASC");
    }
}
