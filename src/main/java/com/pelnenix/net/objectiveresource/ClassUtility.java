package com.pelnenix.net.objectiveresource;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.IJSONSerializable;
import com.pelnenix.bearing.client.model.MdEntity;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONStringUtility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a utility for resolving class names and doing things with them.
 */
public class ClassUtility
{

    /**
     * Shared by every lookup in this class; it is public and mutable, so whatever is in the list
     * when a lookup runs decides which packages are searched.
     */
    public static final String TAG = ClassUtility.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    public static List<String> _packageSearchPaths = null;

    static
    {
        // Built once when the class loads. Later edits to pathsForPackageSearch() only take effect
        // through this list.
        _packageSearchPaths = pathsForPackageSearch();
    }

    /**
     * These are the packages within the application that should be searched to find class names.
     *
     * @return a List<String> of package paths in "dot notation"
     */
    public static List<String> pathsForPackageSearch()
    {
        // The order matters: classWithRelativeString returns the first package that holds the
        // name, so an earlier entry shadows a same-named class further down.
        List<String> searchPaths = new ArrayList<String>();
        searchPaths.add("com.pelnenix.bearing.client.global.controller");
        searchPaths.add("com.pelnenix.bearing.client.global.helper");
        searchPaths.add("com.pelnenix.bearing.client.global.service");
        searchPaths.add("com.pelnenix.bearing.client.account");
        searchPaths.add("com.pelnenix.bearing.client.eventdirectory.controller");
        searchPaths.add("com.pelnenix.bearing.client.eventdirectory.event");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.controller");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.myschedule");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.gallery");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.contacts.export");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.myschedule.fragment");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.schedule");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.detail");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.detail.fragment");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.survey");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.map");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.map.list");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.messaging.controller");
        searchPaths.add("com.pelnenix.bearing.client.model");
        searchPaths.add("com.pelnenix.bearing.client.model.sync");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.grouprestriction");
        //Add more paths here as necessary.
        return searchPaths;
    }

    /**
     * Look for a class name that matches a string passed in.
     *
     * @param relativeClassName a class name relative to one of the search paths
     * @return can be the actual class object or null if no Class object was found
     */
    @SuppressWarnings({"unchecked"})
    public static Class<? extends SyncObject> classWithRelativeString(String relativeClassName) {
        if (relativeClassName == null) {
            return null;
        }
        Class<? extends SyncObject> theClass = null;
        // The name "Activity" resolves to the Session model. SurveyHelper sends Session entities
        // under this same name.
        if ( relativeClassName.equals("Activity")) {
            relativeClassName = Session.class.getSimpleName();
        }
        for (String searchPath : _packageSearchPaths) {
            String fullPath;
            if (!relativeClassName.contains(".class")) {
                //Form the full class name with the search path.
                fullPath = searchPath + "." + relativeClassName;
            }
            else {
                // Strips the suffix, e.g. "Survey.class" becomes "Survey". The variable is
                // reassigned, so later loop passes take the first branch.
                relativeClassName = relativeClassName.replaceAll(".class", "");
                fullPath = searchPath + "." + relativeClassName;
            }
            try {
                // Class.forName also initialises the class it finds. The generic cast does not
                // check the type at run time.
                theClass = (Class<? extends SyncObject>) Class.forName(fullPath);
                if (theClass != null) {
                    //Work's already been done here, move along.
                    return theClass;
                }
            }
            catch (java.lang.ClassNotFoundException e) {
                //No worries, go look in the next place.
                continue;
            }
            catch (ClassCastException e) {
                CCLogger.error("ClassUtility:classWithRelativeString could not resolve class name = " + relativeClassName + " as a SyncObject subclass");
            }
        }
        // Null when no search path holds the name.
        return theClass;
    }


    /**
     * Fully qualified name of the class classWithRelativeString finds, or null. "Activity" yields
     * Session's name.
     */
    public static String classFullNameWithRelativeString(String relativeClassName) {
        Class<? extends SyncObject> theClass = classWithRelativeString(relativeClassName);
        return theClass != null ?  theClass.getName() : null;
    }

    /**
     * Return the metadata entity object for a given table name.
     *
     * @param tableName the table name
     * @return the matched MdEntity object (can be null)
     */
    public static MdEntity metadataFor(String tableName) {
        // Escape single quotes so the name cannot break out of the SQL literal.
        String escapedTableName = String.valueOf(tableName).replace("'", "''");
        // A null tableName becomes the text "null" through String.valueOf, so it is looked up as a
        // table of that name instead of failing. Only the first matching row is used.
        MdEntity theEntity = SyncObject.findFirstByCriteria(MdEntity.class, "db_table_name = '" + escapedTableName + "'");
        return theEntity;
    }


    /**
     * Extract the model class name for a given table name.
     *
     * @param tableName the table name
     * @return the base class name for a model
     */
    public static String modelClassNameForTableName(String tableName) {
        MdEntity theEntity = metadataFor(tableName);
        // Null when no metadata row matches the table.
        return theEntity != null ? theEntity.getModelClassBaseName() : null;
    }

    /**
     * Return the setter for a given property in a class.
     *
     * @param columnName  the column name
     * @param theObject  the object to use
     * @return the Method representing the setter
     */
    @SuppressWarnings({"unchecked"})
    public static Method setterForColumnOnObject(String columnName, Object theObject) {
        Method retMethod = null;
        if (theObject != null && columnName != null) {
            Class<? extends IJSONSerializable> theClass = (Class<? extends IJSONSerializable>) theObject.getClass();
            // Only columns the entity metadata knows get a setter. A null type skips reflection
            // and yields null.
            Class<?> propertyType = EntityMetadata.propertyTypeForClassWithName(theClass, columnName);
            if (propertyType != null) {

                String propertyCamelized = JSONStringUtility.camelizeString(columnName);
                // Upper-cases the first letter of the camelized name, so if it is "startDatetime"
                // the setter is "setStartDatetime". An empty camelized name throws here.
                String setterName = "set" + Character.toUpperCase(propertyCamelized.charAt(0)) + propertyCamelized.substring(1);

                try {
                    // Finds only public methods, inherited ones included. The parameter must be
                    // exactly the metadata type, with no boxing between primitive and wrapper.
                    retMethod = theClass.getMethod(setterName, propertyType);
                } catch (NoSuchMethodException e) {
                    // A missing setter is logged only in debug builds, and the method returns
                    // null.
                    if (DEBUG) CCLogger.error(TAG, "setterForColumnOnObject", String.format("columnName = %s, class = %s, Exception : %s", columnName, theClass, e.getLocalizedMessage()), e);
                }

            }
        }
        return retMethod;

    }
}
