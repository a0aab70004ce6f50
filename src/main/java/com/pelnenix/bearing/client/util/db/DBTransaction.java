package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Work run inside one database transaction by DatabaseQueryHelper.executeInTransaction. Returning
 * false rolls the transaction back.
 */
public interface DBTransaction {

    boolean runWithDb(SQLiteDatabaseHolder databaseHolder);
}
