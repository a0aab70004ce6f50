package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.List;

/**
 * Builds databases from the bundled schema and bundled archives: the app database from
 * assets/schema/app.sql, and an event database unpacked from a bundled zip and then migrated.
 */
public class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * Creates the app database (or brings an existing one up to date) from app.sql, reporting
     * percent per statement. Existing rows are kept.
     */
    public boolean inflateAndMigrateBundledAppDb(ILongRunningProcessDelegate delegate) {
        Context context = ApplicationDelegate.getContext();
        if (delegate != null) {
            delegate.processDidBeginTask(this, "Building app database.");
        }
        synchronized (StorageManager.getMutexObject(DBContextType.APP)) {
            SQLiteDatabase db = StorageManager.getInstance().getAppDatabase();
            MigrationSpec tables = new MigrationSpec();
            MigrationSpec views = new MigrationSpec.NativeSpec();
            db.beginTransaction();
            try {
                List<String> statements = MigrationSpec.readStatements(context, MigrationSpec.APP_SCHEMA);
                int done = 0;
                for (String statement : statements) {
                    if (tables.appliesTo(statement) || views.appliesTo(statement)) {
                        tables.applyStatement(db, statement);
                    }
                    done++;
                    if (delegate != null) {
                        delegate.processDidUpdateToPercentComplete(this, done * 100 / statements.size());
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                CCLogger.error(TAG, "inflateAndMigrateBundledAppDb", "failed to build the app database", e);
                if (delegate != null) {
                    delegate.processDidError(this, e.getMessage(), e);
                }
                return false;
            } finally {
                db.endTransaction();
            }
        }
        if (delegate != null) {
            delegate.processDidComplete(this, "Done.");
        }
        return true;
    }

    /**
     * Unpacks a bundled database archive (an asset path such as databases/&lt;oid&gt;.zip) to
     * folder/filename and migrates it. For an event database the folder is the event's database
     * folder, whose name is the event oid.
     */
    public boolean inflateBundledDatabaseAndMigrateDb(String folder, String filename, String bundledArchive,
                                                      DBContextType type, ILongRunningProcessDelegate delegate) {
        Context context = ApplicationDelegate.getContext();
        if (type == DBContextType.EVENT) {
            String eventOid = new File(folder).getName();
            StorageManager.getInstance().closeEventDatabase(eventOid);
            if (FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(
                    bundledArchive, folder, filename, true, delegate) == null) {
                CCLogger.error(TAG, "inflateBundledDatabaseAndMigrateDb", "failed to unpack " + bundledArchive);
                return false;
            }
            return EventDatabaseMigrationUtility.migrate(context, eventOid)
                    == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS
                    && EventDatabaseMigrationUtility.migrate(context, eventOid, new MigrationSpec.NativeSpec())
                    == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS;
        }
        StorageManager.getInstance().closeAppDatabase();
        if (FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(
                bundledArchive, folder, filename, true, delegate) == null) {
            CCLogger.error(TAG, "inflateBundledDatabaseAndMigrateDb", "failed to unpack " + bundledArchive);
            return false;
        }
        return inflateAndMigrateBundledAppDb(delegate);
    }
}
