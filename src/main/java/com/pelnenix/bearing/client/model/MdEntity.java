/*
 * Describes one entity table of the event database as a SyncObject row with four string columns on
 * top of the inherited ones. propertyNames and propertyType are both read from that same map, so a
 * column added there shows up in all three.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Row of the event database's "md_entity" table: the metadata of one entity table (its model
 * class and display names).
 */
@DatabaseTable(tableName = "md_entity")
public class MdEntity extends SyncObject {

    public MdEntity() {
        super();
    }

    public MdEntity(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("db_table_name", String.class);
        toReturn.put("model_class_base_name", String.class);
        toReturn.put("display_name_singular", String.class);
        toReturn.put("display_name_plural", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Calls propertyNamesAndTypes on each call and returns its keys in the map's insertion
        // order.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        // A plain map lookup, so a name that is not a column gives null.
        return propertyNamesAndTypes().get(columnName);
    }

    public static final Parcelable.Creator<MdEntity> CREATOR = new Parcelable.Creator<MdEntity>() {
        @Override
        public MdEntity createFromParcel(Parcel in) {
            return new MdEntity(in);
        }

        @Override
        public MdEntity[] newArray(int size) {
            return new MdEntity[size];
        }
    };

    /** The model's class name without package, e.g. "Session" for the activities table. */
    public String getModelClassBaseName() {
        return getAsString("model_class_base_name");
    }

    public String getDisplayNamePlural() {
        return getAsString("display_name_plural");
    }
}
