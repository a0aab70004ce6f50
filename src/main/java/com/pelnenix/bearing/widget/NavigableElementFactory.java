package com.pelnenix.bearing.widget;

import com.pelnenix.bearing.client.model.INavigable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the display elements of navigable items. Reads the database (lock state), so it runs off
 * the main thread.
 */
public class NavigableElementFactory {

    /**
     * One element per item, in the items' order, grouped by the kind of item (its simple class
     * name, e.g. "LaunchItem"); groups keep the order in which their first item came.
     */
    public Map<String, List<NavigableElement>> createItemMap(List<? extends INavigable> children) {
        Map<String, List<NavigableElement>> map = new LinkedHashMap<>();
        for (INavigable child : children) {
            if (child == null) {
                continue;
            }
            String key = child.getClass().getSimpleName();
            List<NavigableElement> group = map.get(key);
            if (group == null) {
                group = new ArrayList<>();
                map.put(key, group);
            }
            group.add(new NavigableElement(child));
        }
        return map;
    }
}
