package com.pelnenix.bearing.client.model;

import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers questions about entity tables from the md_entity metadata of the selected event
 * (cached until invalidateCache): which model class a table maps to, its display name, and the
 * Java type of a model's column.
 */
public class EntityMetadata {

    private static final String TAG = EntityMetadata.class.getSimpleName();

    private static final Map<String, MdEntity> entityCache = new HashMap<String, MdEntity>();
    private static final Map<Class<?>, IJSONSerializable> prototypes = new HashMap<Class<?>, IJSONSerializable>();

    /** Drops the cached metadata, e.g. after the event database changed. */
    public static synchronized void invalidateCache() {
        entityCache.clear();
    }

    private static synchronized MdEntity entityFor(String tableName) {
        if (tableName == null) {
            return null;
        }
        if (!entityCache.containsKey(tableName)) {
            entityCache.put(tableName, ClassUtility.metadataFor(tableName));
        }
        return entityCache.get(tableName);
    }

    public static String modelClassNameForTableName(String tableName) {
        MdEntity entity = entityFor(tableName);
        return entity != null ? entity.getModelClassBaseName() : null;
    }

    /** The model class of a table, or null when the metadata does not name one. */
    public static Class<? extends SyncObject> modelClassForTableName(String tableName) {
        return ClassUtility.classWithRelativeString(modelClassNameForTableName(tableName));
    }

    public Class<? extends SyncObject> getModelClassForTableName(String tableName) {
        return modelClassForTableName(tableName);
    }

    /** The plural display name of a table ("Sessions"), or the table name when there is none. */
    public static String pluralDisplayNameForTableName(String tableName) {
        MdEntity entity = entityFor(tableName);
        String name = entity != null ? entity.getDisplayNamePlural() : null;
        return name != null ? name : tableName;
    }

    /** The Java type a model class declares for a column, or null when it has no such column. */
    public static Class<?> propertyTypeForClassWithName(Class<? extends IJSONSerializable> type, String columnName) {
        IJSONSerializable prototype;
        synchronized (prototypes) {
            prototype = prototypes.get(type);
            if (prototype == null) {
                try {
                    prototype = type.newInstance();
                } catch (Exception e) {
                    CCLogger.warn(TAG, "propertyTypeForClassWithName", "cannot create " + type + ": " + e.getMessage());
                    return null;
                }
                prototypes.put(type, prototype);
            }
        }
        return prototype.propertyType(columnName);
    }

    /**
     * The rows of relatedTable whose joinColumn holds the oid, as objects of the given type, in the
     * given order. Empty when there is no join column.
     */
    public static <T extends SyncObject> List<T> relatedEntities(String relatedTable, String joinColumn, String oid,
                                                                 String orderBy, Class<T> type) {
        if (joinColumn == null || oid == null || type == null) {
            return new ArrayList<T>();
        }
        return SyncObject.findInTable(type, relatedTable, joinColumn + " = ?", new String[]{oid}, orderBy, null);
    }
}
