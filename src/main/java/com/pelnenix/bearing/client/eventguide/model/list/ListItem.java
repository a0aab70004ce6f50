package com.pelnenix.bearing.client.eventguide.model.list;

/**
 * One row of a sectioned list: either a section header or an item carrying its data. Item rows
 * also carry the title of the section they belong to.
 *
 * @param <T> the type of the row data
 */
public class ListItem<T> {

    public enum ListItemType {
        SECTION_HEADER,
        LIST_ITEM
    }

    private final ListItemType listItemType;
    private final String sectionHeader;
    private final T data;

    public ListItem(ListItemType listItemType, String sectionHeader, T data) {
        this.listItemType = listItemType;
        this.sectionHeader = sectionHeader;
        this.data = data;
    }

    public ListItemType getListItemType() {
        return listItemType;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return listItemType + " " + sectionHeader + " " + data;
    }
}
