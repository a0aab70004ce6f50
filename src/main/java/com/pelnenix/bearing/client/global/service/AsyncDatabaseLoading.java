package com.pelnenix.bearing.client.global.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.ObjectUtils.Null;

public class AsyncDatabaseLoading extends NamedAsyncTask<String, Integer, Null> implements ILongRunningProcessDelegate {
	
	private static final boolean DEBUG = DebugConstants.DEBUG_DATABASE_LOADING;
	private static final String TAG    = AsyncDatabaseLoading.class.getSimpleName();

	private String _locale;
	private String _url;
	private File databaseZipLocation;
	private boolean success;
	private final String eventOid;
	private SyncHandler handler;
	
	public boolean isSuccess() { return success; }
	
	public AsyncDatabaseLoading(SyncHandler handler, String selectedEventOid) {
		this.handler = handler;
		this.eventOid = selectedEventOid;
	}
	
	public AsyncTask<String, Integer, Null> execute(String url) {
		// A null url starts no task, so no progress or completion message reaches the handler.
		if (url == null)
			return null;
		
		if (DEBUG) CCLogger.log(TAG, "execute ", url);

		// Transform the locale string to the lang_COUNTRY format that Java understands
		if (_locale != null) {
			// For example, "en-US" becomes "en_US".
			_locale = _locale.replaceAll("-", "_");
		}
		
		String[] executableArray = new String[] { url };
		// The background work reads _url rather than its varargs, so this field must be set before
		// the task starts.
		_url = url;
		return AsyncTaskInstrumentation.execute(this, executableArray);
	}
	
	/**
	 * Progress codes sent to the handler are 2 for download, 3 for unzip, 4 for copy and 5 for
	 * error. They arrive on the UI thread through onProgressUpdate.
	 */
	public void publishProgress(int state) {
		Integer[] states = new Integer[]{state};
		publishProgress(states);
	}
	
	/***
	 * Downloads the db.
	 * @return db archive filename
	 */
	protected String downloadDatabase() {
		if (_url == null)
			return null;
		
		// 2. Download the database.
		// ====================================================
		publishProgress(2);
	
		// The oid in the name lets cleanupTempFolder find this file later. For example, oid "abc"
		// gives "db-abc.zip" in the cache directory.
		String databaseTempFilename = "db-" + eventOid + ".zip";
		databaseZipLocation = new File(ApplicationDelegate.getContext().getCacheDir(), databaseTempFilename);
		
		LargeFileDownloader downloader = new LargeFileDownloader(_url, databaseZipLocation.getAbsolutePath());
		downloader.setDelegate(this);
		// A null result skips unzipping and copying, so the task ends unsuccessful.
		String filename =  downloader.downloadFile();
		return filename;
	}

	/***
	 * Unzips the db archive.
	 * @return filename of unzipped db archive
	 */
	protected String unzipDatabase() {
		// 3. Unzip the database.
		// ====================================================
		publishProgress(3);
		FileManager sharedFileManager = FileManager.getInstance();
		String unzippedDatabaseFilename = sharedFileManager.unzipZipArchiveFromPathToPathWithTargetFilename(
				databaseZipLocation.getAbsolutePath(), 
				ApplicationDelegate.getContext().getCacheDir().getAbsolutePath(), 
				StorageManager.getEventDBName(eventOid));
	
		return unzippedDatabaseFilename;
	}
		
	/***
	 * Copies unzipped db filename to proper location in internal storage.
	 * @param unzippedDatabaseFilename filename of the unzipped db in the cache directory
	 * @return true if move was successful, else false
	 */
	protected boolean copyDatabase(String unzippedDatabaseFilename) {
		// If there was an error along the way, unzippedDatabaseFilename will be null so the copy will fail.
		boolean migrationHappened = false;
		if (unzippedDatabaseFilename != null) {
	
			// 4. Copy the new db from the temp folder to the app's folder
			// ====================================================
			boolean copyWasSuccessful = false;
			publishProgress(4);

			// Ensures only one of these happens at a time
			synchronized (StorageManager.getMutexObject(DBContext.DBContextType.EVENT)) {
				// Save user data so we can restore it after the migration
				DataMigrationManager.getInstance().saveUserData(DBContext.DBContextType.EVENT);
				String tempDBFullPath = StringUtility.stringByAddingPathComponent(
						ApplicationDelegate.getContext().getCacheDir().getAbsolutePath(), 
						unzippedDatabaseFilename);
	
				final FileManager fileManager = FileManager.getInstance();
					copyWasSuccessful = fileManager.moveFileSafely(tempDBFullPath,
						DatabaseHelper.getEventDBFullPathForOid(eventOid));
	
					// Force reload the database on the next call to getEventDb in StorageManager.
					StorageManager.getInstance().forceReloadDatabase(
							new com.pelnenix.bearing.client.util.db.DBContext.EventDb(eventOid));
					
					// Run migrations on copied database
					final EventDatabaseMigrationUtility.MigrationStatus status = EventDatabaseMigrationUtility.migrate(
							ApplicationDelegate.getContext(), eventOid);
					final EventDatabaseMigrationUtility.MigrationStatus viewMigrationStatus = EventDatabaseMigrationUtility.migrate(
							ApplicationDelegate.getContext(), eventOid, new MigrationSpec.NativeSpec());
					// The result is true only when both the file move and the native-spec
					// migration succeeded; the switch below can then only clear it, never set it.
					final boolean viewMigrationSuccess = viewMigrationStatus == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS && copyWasSuccessful;
		
					copyWasSuccessful = viewMigrationSuccess;
	
					// Only the first migration's status is checked here. Its errors force false,
					// and any other status keeps the combined result from the line above.
					switch (status) {
					case OUT_OF_SPACE_ERROR:
						copyWasSuccessful = false;
						break;
					case GENERAL_ERROR  :
						copyWasSuccessful = false;
						break;
					case SUCCESS        :
						copyWasSuccessful = copyWasSuccessful && viewMigrationSuccess;
						break;  
					default:
						break;
					}
					// Restore the user data
					DataMigrationManager.getInstance().restoreUserData();
		
					final String DID_MIGRATE_DATABASE = "com.pelnenix.didMigrateDb";
					Intent intent = new Intent(DID_MIGRATE_DATABASE);
					// The broadcast carries the oid from StorageManager, not this task's eventOid
					// field.
					intent.putExtra("oid", StorageManager.getEventDatabaseOid());
					LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
				}
				return copyWasSuccessful;
			}
			// Reached only when unzippedDatabaseFilename is null, so this is always false.
			return migrationHappened;
	}
	
	/***
	 * Cleanup zip/db archives in cache directory
	 */
	protected void cleanupTempFolder() {
		File tmpFolder = ApplicationDelegate.getContext().getCacheDir();
			
		if (tmpFolder == null || !tmpFolder.exists())
			return;
			
		// Every cache file whose absolute path contains this task's event oid is deleted,
		// including the zip named "db-<oid>.zip".
		if (eventOid == null) 
			return;
			
		File[] files = tmpFolder.listFiles();
		for (File file : files) {
			if (file.getAbsolutePath().contains(eventOid)) {
				file.delete();
			}
		}
	}

	// ===================================================================
	// AsyncTask Methods
	// ===================================================================
	@Override
	protected void onPreExecute() {
		if (_url == null) {

		}
	}

	@Override
	protected void onPostExecute(Null result) {
		if (DEBUG) CCLogger.log(this.toString() + ":onPostExecute");
		
		super.onPostExecute(result);
		if (success) {
			// Send a reload method to the handler
			Message msg =  Message.obtain();
			ArrayList<String> tablesChanged = new ArrayList<String>();
			tablesChanged.add("activities");
			msg.obj = tablesChanged;
			msg.what = 0;
			// handleMessage is called directly, so it runs synchronously on the UI thread instead
			// of being queued.
			this.handler.handleMessage(msg);
			
			//Change the locale if needed
			if (!StringUtility.isNullOrEmpty(_locale)) {
				AppSetting currentLocaleSetting = AppSetting.settingForName("currentLocale");
				if (currentLocaleSetting != null) {
					currentLocaleSetting.setAttributeValue(_locale);
					try {
						// If this save fails, it is only logged and the load still counts as
						// successful.
						currentLocaleSetting.save();
					} catch (Exception e) {
						CCLogger.error("DatabaseLoadingController: finish(). Oh nos! Couldn't save the current locale app setting!");
					}
				}
			}
		}
		else {
			Message doneMessage =  Message.obtain();
			// Both outcomes leave what at 0. A failure carries the integer 5 in obj, while a
			// success carries the list of changed tables.
			doneMessage.obj = 5;
			this.handler.handleMessage(doneMessage);
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... states) {
		// Without a state there is nothing to forward to the handler.
		if (states == null || states.length == 0)
			return;
		int state = states[0];	
		// Forward the new state to the handler
		Message msg = Message.obtain();
		msg.what = state;
		this.handler.handleMessage(msg);
	}

	@Override
	protected Null doNamedInBackground(String... url) {
		if (DEBUG) CCLogger.log(getClass().getName() + ":doInBackground");

		try {
			String unzippedDatabaseFilename = null;
			boolean copyWasSuccessful = false;
			if (downloadDatabase() != null) {
				unzippedDatabaseFilename = unzipDatabase();
			}
			if (unzippedDatabaseFilename != null) {
				copyWasSuccessful = copyDatabase(unzippedDatabaseFilename);
			}
			
			if (copyWasSuccessful) {
				// We were able to migrate the users data 
				this.success = true;
			}
			else {
				this.success = false;
			}
			
			cleanupTempFolder();
		} catch (Throwable t) {
			CCLogger.error(TAG, "doInBackground caught throwable " + t.getMessage());
			
		}
		
		return null;
	}
	
	// ===================================================================
	// ILongRunningProcessDelegate Methods
	// ===================================================================
	@Override
	public void processDidBeginTask(Object runningObject, String message) {
		 publishProgress(2);
	}

	@Override
	public void processDidError(Object runningObject, String errorMessage, Exception exception) {
		// A download error reports state 5 right away, and onPostExecute later sends another
		// failure message.
		publishProgress(5);
		CCLogger.error(this.toString() + "failed to download database:" + errorMessage);
	}
	

	@Override
	public void processDidComplete(Object runningObject, String message) { }	
	
	@Override
	public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) { }	
}
