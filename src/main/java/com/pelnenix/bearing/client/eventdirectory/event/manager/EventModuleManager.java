/*
 * Downloads, unpacks and records an event module, and removes one again, reporting progress to an
 * optional weakly held delegate. A background task runs the creation path: it downloads up to four
 * archives (assets, event themes, icon packs, database) into temp files, unzips them into the
 * asset and event-database folders, then replaces the event's database record. The manager is
 * itself the progress delegate for its downloaders and unzip calls, and each callback's percentage
 * is mapped through the current stage into an overall 0–100 figure. The shared cancel flag, the
 * current stage and the task's recorded exception tie the callbacks to the background steps, so
 * setCurrentStage must run before each step for progress and error handling to apply to the right
 * stage.
 */
package com.pelnenix.bearing.client.eventdirectory.event.manager;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.helper.UserEventFetchHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.startup.BundledEventUnpackDelegate;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.PerformanceLogger;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for inflating the contents of an event module.  If the files are
 * not in place, it downloads them from the relevant URLs and then goes about the process of unpacking 
 * and building the event module from those downloaded artifacts.
 */
public class EventModuleManager implements ILongRunningProcessDelegate {

    private static final String TAG = EventModuleManager.class.getSimpleName();
    private static boolean DEBUG = DebugConstants.DEBUG_EVENT_DOWNLOADER;

    /**
     * Maps a stage's own 0–100 progress onto the overall progress of the whole create or remove
     * process.
     */
    public interface IModuleStage {
        public int percentOfTotal(int percentOfPart);
    }

    //Used during Creation Process when downloading/inflating an event module
    public enum CreateStage implements IModuleStage {
        /**
         * Each stage covers a slice [start, end] of the overall 0–100 progress: downloads take
         * 0–60, unpacking 60–95 and the record write 95–100. Initialize and Finished are
         * zero-width, so they always report 0 and 100.
         */
        Initialize(0, 0, "Initializing..."),
        DownloadAssets(0, 20, "Downloading assets..."),
        DownloadEventThemes(20, 30, "Downloading event themes graphics..."),
        DownloadIconPacks(30, 40, "Downloading icon packs graphics..."),
        DownloadDatabase(40, 60, "Downloading database..."),
        UnpackAssets(60, 75, "Unpacking assets..."),
        UnpackEventThemes(75, 80, "Unpacking event themes graphics..."),
        UnpackIconPacks(80, 85, "Unpacking icon packs graphics..."),
        UnpackDatabase(85, 95, "Unpacking database..."),
        WriteEventRecord(95, 100, "Writing to database..."),
        Finished(100, 100, "Done.");

        private final int startPercent;
        private final int endPercent;

        private CreateStage(int startPercent, int endPercent, String description) {
            this.startPercent = startPercent;
            this.endPercent = endPercent;
        }

        /**
         * Scales the part's percentage into this stage's range and adds the stage's start.
         * Example: DownloadDatabase (40–60) at 50% gives 50 × 0.2 = 10, plus 40 = 50; UnpackAssets
         * (60–75) at 33% gives 4.95, rounded to 5, so 65.
         */
        public int percentOfTotal(int percentOfPart) {
            int range = endPercent - startPercent;
            float partialPercentage = percentOfPart * (range / 100.0f);
            return Math.round(partialPercentage) + startPercent;
        }
    }

    //Used during Removal Process when removing an existing event module
    public enum RemoveStage implements IModuleStage {
        /**
         * Removal splits progress so that assets take 0–75 and the record step takes 75–100.
         */
        Initialize(0, 0, "Initializing..."),
        RemoveAssets(0, 75, "Removing assets..."),
        RemoveEventRecord(75, 100, "Removing from database..."),
        Finished(100, 100, "Done.");
        
        private final int startPercent;
        private final int endPercent;

        private RemoveStage(int startPercent, int endPercent, String description) {
            this.startPercent = startPercent;
            this.endPercent = endPercent;
        }

        /**
         * Same mapping as the create stages. Example: RemoveEventRecord (75–100) at 40% gives 40 ×
         * 0.25 = 10, plus 75 = 85.
         */
        public int percentOfTotal(int percentOfPart) {
            int range = endPercent - startPercent;
            float partialPercentage = percentOfPart * (range / 100.0f);
            return Math.round(partialPercentage) + startPercent;
        }
    }

    //Weak ref so that delegate doesnt hold up garbage collection-efficient memory management
    protected WeakReference<ILongRunningProcessDelegate> _delegate = null;

    /**
     * Returns null both when no delegate was ever set and when the weakly held delegate has been
     * garbage-collected, so every caller null-checks the result.
     */
    public ILongRunningProcessDelegate getDelegate() {
        ILongRunningProcessDelegate toReturn = null;
        if (_delegate != null)
            toReturn = _delegate.get();
        return toReturn;
    }

    /**
     * A null argument is ignored, so this setter cannot clear an existing delegate; the previous
     * reference stays.
     */
    public void setDelegate(ILongRunningProcessDelegate delegate) {
        if (delegate != null)
            this._delegate = new WeakReference<ILongRunningProcessDelegate>(delegate);
    }

    /**
     * Set only in the constructor from the event JSON's "oid". Every temp path, folder and
     * database name below is built from it, and the cached paths never change afterwards.
     */
    protected String eventOid = null;

    public String getEventOid() {
        return eventOid;
    }

    //represents event data which is fetched from server
    protected JSONObject  _eventDownloadInfo = null;

    //represents current module creation stage
    protected IModuleStage _currentStage = null;

    public IModuleStage getCurrentStage() {
        return _currentStage;
    }

    public void setCurrentStage(IModuleStage currentStage) {
        this._currentStage = currentStage;
    }

    public JSONObject getEventDownloadInfo() {
        return _eventDownloadInfo;
    }

    /**
     * Temp archive paths are built lazily on first use and then cached. Each archive has a final
     * path and a "-download" variant that its downloader writes to; moveDownloadFileToCompleted
     * renames the latter to the former when a download completes.
     */
    protected String _databaseArchiveTempPath = null;
    protected String _databaseArchiveTempPathWhileDownloading = null;
    protected String _databaseDownloadUrl;

    protected String _assetDownloadUrl = null;
    protected String _assetArchiveTempPath = null;
    protected String _assetArchiveTempPathWhileDownloading = null;

    /**
     * Download URLs are cached once found; while a lookup fails they stay null, and the lookup is
     * retried on the next call.
     */
    protected String _allEventThemesDownloadUrl = null;
    protected String _allIconPacksDownloadUrl = null;
    protected String _allEventThemesTempPath = null;
    protected String _allIconPacksTempPath = null;
    protected String _allEventThemesArchiveTempPathWhileDownloading = null;
    protected String _allIconPacksArchiveTempPathWhileDownloading = null;

    protected EventModuleManagerAsyncTask _asyncTask = null;
    /**
     * Creates the background task on first use and returns the same instance afterwards, so
     * progress and exception callbacks from any step reach that one task.
     */
    protected EventModuleManagerAsyncTask getAsyncTask() {
        if (_asyncTask == null) {
            _asyncTask = new EventModuleManagerAsyncTask();
        }
        return _asyncTask;
    }

    /**
     * With a null event, eventOid and the download info stay null, and the background task then
     * returns false without downloading. A parse failure of the JSON is swallowed and also leaves
     * the download info null.
     */
    public EventModuleManager(JSONObject event) {
        if (event != null) {
            eventOid = event.optString("oid");
            //store a copy of the event JSON
            try {
                _eventDownloadInfo = JSONObjectInstrumentation.init(
                    event instanceof JSONObject ? 
                    JSONObjectInstrumentation.toString((JSONObject)event) :
                        event.toString());
            }
            catch (JSONException je) {
            }
        }
    }

    /**
     * Sets the shared flag first, which every downloader built by generateDownloader also holds,
     * then cancels the task with interruption if it is not already cancelled. The background steps
     * poll the flag through stopIfCancelled between stages.
     */
    public void cancel() {
        if (DEBUG) CCLogger.log(TAG, "cancel: ");
        cancel.set(true);
        //cancel asynctask specifically (will trigger onCancel in asynctask)
        if (_asyncTask != null && !_asyncTask.isCancelled()) {
            _asyncTask.cancel(true);
        }
    }

    /**
     * Returns null only when the download info or the name is null; otherwise it defers to
     * optString for a missing key.
     */
    protected String getEventDownloadInfoComponent(String elementName) {
        return (getEventDownloadInfo() != null && elementName != null) ? getEventDownloadInfo().optString(elementName) : null;
    }

    /**
     * Synchronously refetches the event's info for the same oid, passing whether the current info
     * carries a "preview" key; the current info must be non-null. When the new event is adopted,
     * the preview marker is written back into it, so a preview event stays marked as one after the
     * swap. URLs already cached in fields are not refreshed by this swap.
     */
    private void reloadComponentInfo() {
        UserEventFetchHelper helper = new UserEventFetchHelper();
        Boolean isPreview = _eventDownloadInfo.has("preview");

        Object result = helper.synchronouslyFetchEventInfo(eventOid, isPreview);
        if (result != null && result instanceof JSONObject && ((JSONObject) result).optJSONObject("event") != null) {
            // Reached only when the fetch returns a JSONObject with an event; otherwise the
            // existing info is kept.
            _eventDownloadInfo = ((JSONObject) result).optJSONObject("event");
            try {
                if (isPreview) _eventDownloadInfo.put("preview", "1");
            } catch (JSONException e) {
                CCLogger.error(TAG, "reloadComponentInfo", "failed to mark event as preview. ", e);
            }
        }
    }

    /**
     * The asset URL is read from asset_packages, keyed first by the server asset postfix and then
     * by "url". A missing key throws JSONException, which is swallowed, so null is returned and
     * the lookup runs again on the next call.
     */
    public String getAssetDownloadUrl() {
        if (_assetDownloadUrl == null) {
            if (getAssetPackages() == null) 
                return null;
            try {
                _assetDownloadUrl = getAssetPackages().getJSONObject(BucketUtil.getServerAssetPostfix()).getString("url");
            } 
            catch (JSONException je) {
            }
        }
        return _assetDownloadUrl;
    }

    /**
     * Same lookup as getAssetDownloadUrl, reading the event themes graphics URL under the postfix
     * entry.
     */
    public String getAllEventThemesDownloadUrl() {
        if (_allEventThemesDownloadUrl == null) {
            if (getAssetPackages() == null) 
                return null;
            try {
                _allEventThemesDownloadUrl = getAssetPackages().getJSONObject(BucketUtil.getServerAssetPostfix()).getString("all_event_themes_graphics_url");
            } 
            catch (JSONException je) {
            }
        }
        return _allEventThemesDownloadUrl;
    }

    /**
     * Same lookup as getAssetDownloadUrl, reading the icon packs graphics URL under the postfix
     * entry.
     */
    public String getAllIconPacksDownloadUrl() {
        if (_allIconPacksDownloadUrl == null) {
            if (getAssetPackages() == null)
                return null;
            try {
                _allIconPacksDownloadUrl = getAssetPackages().getJSONObject(BucketUtil.getServerAssetPostfix()).getString("all_icon_packs_graphics_url");
            } catch (JSONException je) {
            }
        }
        return _allIconPacksDownloadUrl;
    }

    /**
     * Unlike the asset URLs, this reads the top-level database_url. If that is null or empty, it
     * refetches the event info once and reads again. Any non-null result, even an empty one, is
     * kept, so the refetch is not repeated on later calls; generateDownloader then returns null
     * for an empty URL.
     */
    public String getDatabaseDownloadUrl() {
        if (_databaseDownloadUrl == null) {
            _databaseDownloadUrl = getEventDownloadInfoComponent("database_url");
            if (StringUtility.isNullOrEmpty(_databaseDownloadUrl)) {
                reloadComponentInfo();
                _databaseDownloadUrl = getEventDownloadInfoComponent("database_url");
            }
        }
        return _databaseDownloadUrl;
    }

    /**
     * Parses the asset_packages string into a fresh object on every call, logging and returning
     * null if it does not parse. The download info must be non-null here.
     */
    private JSONObject getAssetPackages()
    {
        JSONObject object = null;

        try {
            object = JSONObjectInstrumentation.init(getEventDownloadInfo().optString("asset_packages"));
        } catch (JSONException je) {
            CCLogger.error(TAG, "getAssetPackages", "failed to parse to JSONObject", je);
        }

        return object;
    }

    /**
     * The temp folder path is joined to the name with no separator added. Example: temp path "/t/"
     * and oid "e1" give "/t/e1-assets.zip".
     */
    public String getAssetArchiveTempPath() {

        if (_assetArchiveTempPath == null)
            _assetArchiveTempPath = String.format("%s%s-assets.zip",FileManager.getTempAbsolutePath(),this.eventOid);

        return _assetArchiveTempPath;
    }

    public String getAllEventThemesArchiveTempPath() {
        if (_allEventThemesTempPath == null)
            _allEventThemesTempPath = String.format("%s%s-all-event-themes.zip",FileManager.getTempAbsolutePath(),this.eventOid);

        return _allEventThemesTempPath;
    }

    public String getAllIconPacksArchiveTempPath() {
        if (_allIconPacksTempPath == null)
            _allIconPacksTempPath =  String.format("%s%s-all-icon-packs.zip",FileManager.getTempAbsolutePath(),this.eventOid);

        return _allIconPacksTempPath;
    }

    /**
     * The database archive is named after the oid alone, e.g. "/t/e1.zip" for the same temp path
     * and oid.
     */
    public String getDatabaseArchiveTempPath() {
        if (_databaseArchiveTempPath == null) {
            _databaseArchiveTempPath = String.format("%s%s.zip",FileManager.getTempAbsolutePath(),this.eventOid);
        }
        return _databaseArchiveTempPath;
    }

    /**
     * Downloads write to the final name plus "-download", e.g. "/t/e1-assets.zip-download". Only a
     * completed download is renamed to the final name, and downloadEvent treats a file at the
     * final name as already downloaded.
     */
    public String getAssetArchiveTempPathWhileDownloading() {
        if (_assetArchiveTempPathWhileDownloading == null) {
            _assetArchiveTempPathWhileDownloading = getAssetArchiveTempPath() + "-download";
        }
        return _assetArchiveTempPathWhileDownloading;
    }

    public String getAllEventThemesArchiveTempPathWhileDownloading() {
        if (_allEventThemesArchiveTempPathWhileDownloading == null) {
            _allEventThemesArchiveTempPathWhileDownloading = getAllEventThemesArchiveTempPath() + "-download";
        }
        return _allEventThemesArchiveTempPathWhileDownloading;
    }

    public String getAllIconPacksArchiveTempPathWhileDownloading() {
        if (_allIconPacksArchiveTempPathWhileDownloading == null) {
            _allIconPacksArchiveTempPathWhileDownloading = getAllIconPacksArchiveTempPath() + "-download";
        }
        return _allIconPacksArchiveTempPathWhileDownloading;
    }

    public String getDatabaseArchiveTempPathWhileDownloading() {
        if (_databaseArchiveTempPathWhileDownloading == null) {
            _databaseArchiveTempPathWhileDownloading = getDatabaseArchiveTempPath() + "-download";
        }
        return _databaseArchiveTempPathWhileDownloading;
    }

    /**
     * Derives the unzip target for the event themes archive from its URL. The relative part runs
     * from the marker string up to, but not including, the first occurrence of the server asset
     * postfix, and is placed under the app storage path, "/assets/" and the resource bucket
     * folder. Returns null when there is no URL or when either marker is absent from it.
     */
    public String getAllEventThemesAbsolutePath() {
        String allEventThemesAbsolutePath = null;
        String allEventThemesDownloadUrl = getAllEventThemesDownloadUrl();

        if (allEventThemesDownloadUrl != null) {
            int startIndex = allEventThemesDownloadUrl.indexOf("theme-assets_crowdc");
            int stopIndex = allEventThemesDownloadUrl.indexOf(BucketUtil.getServerAssetPostfix());
            //search the URL for these opening and closing strings to mark the start and end of the relative URL
            if (startIndex >= 0 && stopIndex >= 0) {
                String allEventThemesRelativePath = allEventThemesDownloadUrl.substring(startIndex, stopIndex);
                String basePath = FileManager.getAppAbsoluteStoragePath();
                allEventThemesAbsolutePath = basePath + "/assets/"+BucketUtil.getResourceBucketDir() + "/" + allEventThemesRelativePath;
            }
        }
        return allEventThemesAbsolutePath;
    }

    /**
     * Same derivation as getAllEventThemesAbsolutePath, applied to the icon packs URL.
     */
    public String getAllIconPacksAbsolutePath() {
        String allIconPacksAbsolutePath = null;
        String allIconPacksDownloadUrl = getAllIconPacksDownloadUrl();

        if (allIconPacksDownloadUrl != null) {
            int startIndex = allIconPacksDownloadUrl.indexOf("theme-assets_crowdc");
            int stopIndex = allIconPacksDownloadUrl.indexOf(BucketUtil.getServerAssetPostfix());
            //search the URL for these opening and closing strings to mark the start and end of the relative URL
            if (startIndex >= 0 && stopIndex >= 0) {
                String allIconPacksRelativePath = allIconPacksDownloadUrl.substring(startIndex, stopIndex);
                String basePath = FileManager.getAppAbsoluteStoragePath();
                allIconPacksAbsolutePath = basePath + "/assets/"+BucketUtil.getResourceBucketDir() + "/" + allIconPacksRelativePath;
            }
        }
        return allIconPacksAbsolutePath;
    }

    /**
     * Folder that holds this event's unpacked assets; both removal paths delete it as a whole.
     */
    public String getEventFolder() {
        return FileManager.getAssetAbsolutePath() + "events/" + eventOid;
    }

    /**
     * Relative archive names used only by the bundled-event paths, e.g. "databases/e1.zip" and
     * "events/e1/e1-assets-<postfix>.zip".
     */
    protected String getBundledDatabase() {
        return String.format("%s/%s.zip", "databases", this.eventOid);
    }

    protected String getBundledAssets() {
        return String.format("events/%s/%s-assets-%s.zip", this.eventOid, this.eventOid, BucketUtil.getServerAssetPostfix());
    }

    /**
     * The unzipped database lands in this folder, named with the oid plus ".sqlite3".
     */
    public String getDatabaseDestinationFolder() {
        return DatabaseHelper.getEventDBDirForOid(eventOid);
    }

    public String getDatabaseDestinationFilename() {
        return eventOid + ".sqlite3";
    }

    /**
     * Called from processDidComplete when a downloader finishes. Only a path matching one of the
     * four "-download" names is renamed to its final name; any other path returns false. An
     * existing final file is deleted first so the rename can replace it, and the result is
     * renameTo's own success.
     */
    protected boolean moveDownloadFileToCompleted(LargeFileDownloader theDownloader) {
        boolean moved = false;
        if (theDownloader != null) {
            String fromPath = theDownloader.getPathLocal();

            if (fromPath != null) {
                String toPath = null;
                if (fromPath.equals(getDatabaseArchiveTempPathWhileDownloading())) toPath = getDatabaseArchiveTempPath();
                else if (fromPath.equals(getAssetArchiveTempPathWhileDownloading())) toPath = getAssetArchiveTempPath();
                else if (fromPath.equals(getAllEventThemesArchiveTempPathWhileDownloading())) toPath = getAllEventThemesArchiveTempPath();
                else if (fromPath.equals(getAllIconPacksArchiveTempPathWhileDownloading())) toPath = getAllIconPacksArchiveTempPath();
                else return moved;

                if (toPath != null) {
                    File fromFile = new File(fromPath);
                    File toFile = new File(toPath);

                    if (fromFile.exists()) {
                        if (toFile.exists()) {
                            toFile.delete();
                        }

                        moved = fromFile.renameTo(toFile);

                    }
                }
            }
        }
        return moved;
    }

    /**
     * Begin events from downloaders and unzip calls need no handling here; the task reports the
     * start to the outer delegate in onPreExecute.
     */
    @Override
    public void processDidBeginTask(Object runningObject, String message) {
        //No OP.
    }

    /**
     * Last overall percentage published. Starting at -1 lets the first report, 0, through.
     */
    protected int _previousPercentOfTotal = -1;

    /**
     * Shared with every downloader through generateDownloader and checked by stopIfCancelled, so
     * one cancel stops both the task's steps and a running download.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);

    /**
     * Receives errors from downloaders and unzip calls. Only an error raised during the
     * DownloadDatabase stage is recorded on the task, where downloadEvent checks it after the
     * database step. A stop caused by cancel is only logged, so a cancelled run keeps its files;
     * any other error, in any stage, deletes the event's folders and temp archives through
     * removeDownload.
     */
    @Override
    public void processDidError(Object runningObject, String errorMessage, Exception exception) {
        IModuleStage currentStage = getCurrentStage();
        if (currentStage != null && currentStage == EventModuleManager.CreateStage.DownloadDatabase )
            getAsyncTask().setException(exception);
        
        if ("download stopped".equals(errorMessage) && cancel.get()) {
            CCLogger.warn(TAG, "processDidError", "task was canceled/paused.");
        }
        else {
            CCLogger.error(TAG, "processDidError", String.format("Error at stage = %s. %s. Removing event files",getCurrentStage(), errorMessage));
            removeDownload();
        }
    }

    /**
     * Converts a step's own percentage into the overall one for the current stage and publishes it
     * only when it differs from the last value. Example: in UnpackDatabase (85–95), 40% and 44%
     * both map to 89, so the second report is dropped. With no stage set, nothing is published.
     */
    @Override
    public void processDidUpdateToPercentComplete(
            Object runningObject,
            int percentComplete) {
        IModuleStage currentStage = getCurrentStage();
        if (currentStage != null) {
            int percentOfTotal = currentStage.percentOfTotal(percentComplete);
            if (percentOfTotal != _previousPercentOfTotal) {
                this._previousPercentOfTotal = percentOfTotal;
                getAsyncTask().publishProgressFromBackground(percentOfTotal);
            }
        }
    }

    /**
     * Only downloader completions move their file into place; completions from any other running
     * object are ignored.
     */
    @Override
    public void processDidComplete(Object runningObject, String message) {
        if ((runningObject instanceof LargeFileDownloader)) {
            LargeFileDownloader theDownloader = (LargeFileDownloader) runningObject;
            moveDownloadFileToCompleted(theDownloader);
        }
    }

    /**
     * Resets the stage to Initialize and starts the lazily created task with no parameters.
     */
    public void downloadAndInflateEventModule() {
        setCurrentStage(CreateStage.Initialize);
        EventModuleManagerAsyncTask asyncTask = getAsyncTask();
        Void[] param = new Void[0];

        if (!(asyncTask instanceof AsyncTask)) {
            asyncTask.execute(param);
        } else {
            AsyncTaskInstrumentation.execute(asyncTask, param);
        }
    }

    //removes the files of a failed download
    private void removeDownload() {
        // Deletes the event folder, the event database folder and the temp archives after a failed
        // download, sending raw 0 and 100 progress to the delegate. Unlike removeEvent, it neither
        // closes the event database nor touches the event record.
        ILongRunningProcessDelegate delegate = getDelegate();
        if (delegate != null)
            delegate.processDidBeginTask(this, "Starting.");

        setCurrentStage(RemoveStage.Initialize);
        if (delegate != null)
            delegate.processDidUpdateToPercentComplete(this, 0);

        String folderPath = getEventFolder();
        File folderPathFile = new File(folderPath);

        setCurrentStage(RemoveStage.RemoveAssets);
        FileManager.getInstance().deleteDirectory(folderPathFile);
        if (getDatabaseDestinationFolder() != null) {
            File folderPathDb = new File(getDatabaseDestinationFolder());
            FileManager.getInstance().deleteDirectory(folderPathDb);
        }
        cleanupTempDirectory();

        setCurrentStage(RemoveStage.Finished);
        if (delegate != null)
            delegate.processDidUpdateToPercentComplete(this, 100);
    }

    /**
     * Removes an installed event in two stages, files first and then the record. The delegate gets
     * a begin call, raw 0 and 100 progress values and a final completion; the stages set here are
     * read only by this manager's own progress callback.
     */
    public void removeEvent() {
        ILongRunningProcessDelegate delegate = getDelegate();
        if (delegate != null)
            delegate.processDidBeginTask(this, "Starting.");

        setCurrentStage(RemoveStage.Initialize);
        if (delegate != null)
            delegate.processDidUpdateToPercentComplete(this, 0);

        String folderPath = getEventFolder();
        File folderPathFile = new File(folderPath);

        //REMOVE ASSETS AND DATABASE
        setCurrentStage(RemoveStage.RemoveAssets);
        // The event database is closed before its folder is deleted, so no open handle refers to
        // the removed files.
        StorageManager.getInstance().closeEventDatabase(eventOid);
        FileManager.getInstance().deleteDirectory(folderPathFile);
        if (getDatabaseDestinationFolder() != null) {
            File folderPathDb = new File(getDatabaseDestinationFolder());
            FileManager.getInstance().deleteDirectory(folderPathDb);
        }
        cleanupTempDirectory();
        if (delegate != null)
            delegate.processDidUpdateToPercentComplete(this, 100);

        //REMOVE EVENT RECORD
        setCurrentStage(RemoveStage.RemoveEventRecord);
        // The cache entry is dropped even when no record is found. A found record is kept but
        // marked as not downloaded, with its secret cleared; a private event also loses its
        // database URL.
        Event theEvent = SyncObject.findFirstByOid(Event.class, eventOid);
        EventCache.getInstance().removeEventFromCache(eventOid);
        if (theEvent != null) {
            theEvent.setIsDownloaded(false);
            theEvent.setEventSecret(null);
            if (theEvent.getIsPrivate())
                theEvent.setDatabaseUrl(null);
            try {
                theEvent.save();
            } catch (Exception exception) {
                CCLogger.error(TAG, "showRemoveConfirmationDialog", String.format("Error removing private event database url. event = %s. Error message = %s", theEvent, exception.getLocalizedMessage()), exception);
            }
        }

        // Player data for the event is cleared only when the game feature is enabled.
        if (ApplicationSettings.isFeatureEnabled("game"))
            Player.clearPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);

        if (delegate != null)
            delegate.processDidUpdateToPercentComplete(this, 100);

        setCurrentStage(RemoveStage.Finished);
        if (delegate != null)
            delegate.processDidUpdateToPercentComplete(this, 100);
        if (delegate != null)
            delegate.processDidComplete(this, "Done.");

        // Unregistering happens last, after the delegate has already been told the removal is
        // done.
        EventRegistration registration = new EventRegistration(eventOid);
        registration.unregister();
    }


    //ASYNC TASK TO MANAGE DOWNLOADING/UNPACKING MODULE 
    protected class EventModuleManagerAsyncTask extends NamedAsyncTask<Void, Integer, Boolean>  {
        /**
         * activeProcess is the downloader currently running. exception is the database-download
         * error recorded by processDidError, passed to the delegate on failure. stopIfCancelled
         * clears both whenever it detects a cancel.
         */
        private LargeFileDownloader activeProcess;
        private Exception exception;

        /**
         * Runs the whole creation path: download, then inflate, then write the record. Success is
         * the record write's result, and Finished at 100% is reported only after the inflate
         * succeeded. Method tracing starts when performance debugging is on but is stopped only on
         * that successful path.
         */
        protected boolean setupEventModule() {
            boolean success = false;

            if( DebugConstants.DEBUG_PERFORMANCE )
            {            
                PerformanceLogger.startMethodTracing( "event_download" );
            }

            setCurrentStage(CreateStage.Initialize);
            processDidUpdateToPercentComplete(this,0);

            boolean downloadSuccess =  downloadEvent();
            // Only a successful download leads on. When the download fails, the condition still
            // calls stopIfCancelled, which clears the active process and exception if a cancel is
            // pending, and the inner check then skips everything.
            if (downloadSuccess || !stopIfCancelled()) {

                if (downloadSuccess) {
                    boolean inflateSuccess = inflateEvent();

                    if (inflateSuccess) {
                        success = writeEventInfoToDatabase();
                        setCurrentStage(CreateStage.Finished);
                        processDidUpdateToPercentComplete(this,100);

                        if( DebugConstants.DEBUG_PERFORMANCE )
                        {            
                            PerformanceLogger.stopMethodTracing( "event_download" );
                        }

                    }
                }
            }


            return success;
        }


        /**
         * Returns false without doing any work when there is no oid or no download info. If all
         * four final archives already exist, for example left over from a cancelled run, nothing
         * is fetched and the result is true. Otherwise each missing archive is fetched in turn. A
         * missing asset, themes or icons URL only logs and skips that archive, but a missing
         * database URL fails the download.
         */
        protected boolean downloadEvent() {
            boolean downloaded = false;
            if (eventOid == null) return downloaded;

            if (getEventDownloadInfo() == null) return downloaded;

            String assetTempPath = getAssetArchiveTempPath();
            String allEventThemesTempPath = getAllEventThemesArchiveTempPath();
            String allIconPacksTempPath = getAllIconPacksArchiveTempPath();
            String databaseTempPath = getDatabaseArchiveTempPath();
            File assetTempFile = new File(assetTempPath);
            File allEventThemesTempFile = new File(allEventThemesTempPath);
            File allIconPacksTempFile = new File(allIconPacksTempPath);
            File databaseTempFile = new File(databaseTempPath);

            if (!databaseTempFile.exists() || !assetTempFile.exists() || !allEventThemesTempFile.exists() || !allIconPacksTempFile.exists() ) {

                //DOWNLOAD ASSETS
                setCurrentStage(CreateStage.DownloadAssets);
                // Cancel is checked right after each stage is set, so a cancel between two
                // downloads stops the run before the next one starts.
                if (stopIfCancelled()) return false;

                if (!assetTempFile.exists()) {

                    LargeFileDownloader assetDownloader = generateAssetDownloader();

                    // The manager becomes the downloader's delegate, so its progress, completion
                    // and errors flow through this manager's callbacks under the stage just set.
                    if (assetDownloader != null) {
                        activeProcess = assetDownloader;
                        activeProcess.setDelegate(EventModuleManager.this);
                        activeProcess.downloadFile();
                    } else {
                        CCLogger.warn(TAG,"downloadEvent: cannot download assets for event without asset url.  skipping.  eventOid=" + eventOid);
                    }
                }

                //DOWNLOAD EVENT THEMES
                setCurrentStage(CreateStage.DownloadEventThemes);
                if (stopIfCancelled()) return false;

                if (!allEventThemesTempFile.exists()) {

                    LargeFileDownloader allEventThemesDownloader = generateAllEventThemesDownloader();

                    if (allEventThemesDownloader != null) {
                        activeProcess = allEventThemesDownloader;
                        activeProcess.setDelegate(EventModuleManager.this);
                        activeProcess.downloadFile();
                    } else {
                        CCLogger.warn(TAG,"downloadEvent: cannot download assets for event without event themes url.  skipping.  eventOid=" + eventOid);
                    }
                }

                //DOWNLOAD ICON PACKS
                setCurrentStage(CreateStage.DownloadIconPacks);
                if (stopIfCancelled()) return false;

                if (!allIconPacksTempFile.exists()) {

                    LargeFileDownloader allIconPacksDownloader = generateAllIconPacksDownloader();

                    if (allIconPacksDownloader != null) {
                        activeProcess = allIconPacksDownloader;
                        activeProcess.setDelegate(EventModuleManager.this);
                        activeProcess.downloadFile();
                    } else {
                        CCLogger.warn(TAG,"downloadEvent: cannot download assets for event without icon packs url.  skipping.  eventOid=" + eventOid);
                    }
                }


                // DOWNLOAD DATABASE
                setCurrentStage(CreateStage.DownloadDatabase);
                if (stopIfCancelled()) return false;

                // This is the one archive whose missing URL ends the download, since the module
                // cannot be built without a database.
                if (!databaseTempFile.exists()) {
                    LargeFileDownloader databaseDownloader = generateDatabaseDownloader();
                    if (databaseDownloader == null) {
                        CCLogger.error(TAG,"downloadEvent: cannot download event without database remoteUrl.  eventOid=" + eventOid);
                        return false;
                    }

                    activeProcess = databaseDownloader;
                    activeProcess.setDelegate(EventModuleManager.this);
                    activeProcess.downloadFile();
                }

                // A cancel, or an exception recorded during the database stage, makes the download
                // fail; otherwise the event is registered with the service before success is
                // reported. Errors in the three asset stages are not recorded, so they never reach
                // this check.
                if (stopIfCancelled() || exception != null) {
                    downloaded = false;
                } 
                else {
                    //register event with the service
                    EventRegistration registration = new EventRegistration(EventModuleManager.this.eventOid);
                    registration.register();                
                    downloaded = true;
                }

            }
            else {
                //all archives are already in place
                downloaded = true;
            }

            return downloaded;
        }

        /**
         * Runs on the background thread. A cancelled run returns false and keeps its temp
         * archives, so a later run can reuse the finished ones. Otherwise the temp files are
         * removed whether or not setup succeeded.
         */
        @Override
        protected Boolean doNamedInBackground(Void... params) {
            if (eventOid == null) return false;
            Boolean toReturn = setupEventModule();

            //if we are canceled, immediately return.
            if (stopIfCancelled()) return false;

            //otherwise clean up the temp files.
            cleanupTempDirectory();

            return toReturn;
        }

        /**
         * Exposes the protected publishProgress to the outer class, so stage progress from
         * callbacks and steps on the background thread reaches onProgressUpdate.
         */
        public void publishProgressFromBackground(int percent) {
            this.publishProgress(percent);
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        /**
         * Runs before the background work and tells the outer delegate that the download has
         * begun.
         */
        @Override
        protected void onPreExecute() {
            ILongRunningProcessDelegate delegate = getDelegate();
            if (delegate != null) 
                delegate.processDidBeginTask(EventModuleManager.this, "Starting.");
        }

        /**
         * Forwards the first published value, already an overall percentage, to the delegate; an
         * empty update is ignored.
         */
        @Override
        protected void onProgressUpdate(Integer... result) {
            if (result == null || result.length == 0) return;
            ILongRunningProcessDelegate delegate = getDelegate();
            if (delegate != null) 
                delegate.processDidUpdateToPercentComplete(EventModuleManager.this, result[0]);
        }

        /**
         * Sends no notification when a cancel was requested. Otherwise success goes to
         * processDidComplete, and failure goes to processDidError with the recorded exception,
         * which may be null.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (DEBUG) CCLogger.log(TAG, "EventModuleManagerAsyncTask.onPostExecute","finished with result: " + result);

            if (stopIfCancelled()) {
                if (DEBUG) CCLogger.log(TAG, "onPostExecute: delegate not notified due to cancel request.");
            }
            else {
                ILongRunningProcessDelegate delegate = getDelegate();

                String eventName = null;
                try {
                    eventName = (getEventDownloadInfo() != null) ? getEventDownloadInfo().getString("name") : null;
                } catch (JSONException jsonException) {}

                // Example: a successful run for an event named "Expo" gives "Finished downloading
                // event: Expo"; a failure with no readable name gives "Failed downloading event."
                String statusMessage = result ? "Finished" : "Failed";
                statusMessage += " downloading event" + (eventName != null ? ": " + eventName : ".");
                if (delegate != null) {
                    if (result) delegate.processDidComplete(EventModuleManager.this, statusMessage);
                    else delegate.processDidError(EventModuleManager.this, statusMessage, exception);
                }
            }
        }

        /**
         * Checks both the task's own cancel state and the manager's shared flag. On a cancel it
         * drops the active downloader and any recorded exception before returning true.
         */
        private boolean stopIfCancelled() {
            if (this.isCancelled() || EventModuleManager.this.cancel.get()) {
                activeProcess = null;
                exception = null;
                if (DEBUG) CCLogger.log(TAG, "stopIfCancelled: true");
                return true;
            }
            return false;
        }

        /**
         * Hands off to the no-argument onCancelled and logs the cancel; the outer delegate is not
         * notified here.
         */
        @Override
        protected void onCancelled(Boolean result) {
            this.onCancelled();
            CCLogger.warn(TAG, "onCancelled: received notification to cancel module manager task");
        }
    }

    /**
     * Deletes the asset and database archives and all four in-progress "-download" files. The
     * event themes and icon packs archives are deleted by their own unpack steps.
     */
    public void cleanupTempDirectory() {
        FileManager.getInstance().deleteDirectory(new File(getAssetArchiveTempPath()));
        FileManager.getInstance().deleteDirectory(new File(getAssetArchiveTempPathWhileDownloading()));
        FileManager.getInstance().deleteDirectory(new File(getAllEventThemesArchiveTempPathWhileDownloading()));
        FileManager.getInstance().deleteDirectory(new File(getAllIconPacksArchiveTempPathWhileDownloading()));
        FileManager.getInstance().deleteDirectory(new File(getDatabaseArchiveTempPath()));
        FileManager.getInstance().deleteDirectory(new File(getDatabaseArchiveTempPathWhileDownloading()));
    }

    //unpacks the bundled database and assets and writes the event record
    public boolean inflateBundledEvent(BundledEventUnpackDelegate delegate) {
        // Builds an event from archives bundled with the app rather than from downloads. If the
        // asset path has no free space, or the database unzip fails, the result is false and no
        // record is written. A failed asset unzip only logs, and the record is still written.
        boolean success = false;
        String bundledDb = getBundledDatabase();
        String bundledAssetsZip = getBundledAssets();
        String assetsPath = FileManager.getAssetAbsolutePath();
        String databasePath = getDatabaseDestinationFolder();

        File assets = new File(assetsPath);	
        if (!assets.exists()) assets.mkdirs();

        if (!FileManager.getInstance().pathHasFreeSpace(assetsPath)) {
            String logString = String.format("Error unpacking event at %s, not enough space",bundledDb);
            CCLogger.error(TAG,"inflateBundledEvent",logString);
            success = false;
        }
        else {
            if (FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(bundledDb, databasePath, getDatabaseDestinationFilename(), true, delegate) == null) {
                CCLogger.error(TAG,"inflateBundledEvent: failed to unpack event database for eventOid=" + eventOid + ".  cannot continue.");
            }
            else {				
                if (delegate != null) delegate.setUsingAssets(true);

                if (FileManager.getInstance().unzipZipArchiveFromPathToPath(bundledAssetsZip, assetsPath, false, delegate) == null) {
                    CCLogger.warn(TAG,"inflateBundledEvent: ", String.format("failed to unpack assets bundle for %s but will continue.",eventOid));
                } 
                else {
                    // theme.json unpacked at the asset root is copied into the event's own asset
                    // folder.
                    if (!moveThemeJsonToEventPath()) {
                        CCLogger.warn(TAG,"inflateEvent: failed to move theme data to event file path.");
                    }
                }
                success = writeEventInfoToDatabase();
            }
        }
        return success;
    }

    /**
     * Inflates the bundled database and migrates it.
     * @param delegate receives unpack progress
     * @return true if the database was restored
     */
    public boolean migrateAndInflateEvent(BundledEventUnpackDelegate delegate) {
        // Restores the bundled database into the event database folder through the event database
        // context and migrates it; the result is simply whether that succeeded.
        boolean restoreOk = 
                new DatabaseManager().inflateBundledDatabaseAndMigrateDb(
                        getDatabaseDestinationFolder(),
                        getDatabaseDestinationFilename(),
                        this.getBundledDatabase(),
                        DBContext.DBContextType.EVENT,
                        delegate
                );
        boolean migrated = false;
        if (restoreOk) {
            migrated = true;
        }
        else {
            CCLogger.error("unable to successfully migrate database from bundle!");
        }
        return migrated;
    }

    /**
     * Unpacks in stage order. Only the database result counts, since failures of the three
     * graphics archives are logged and skipped.
     */
    protected boolean inflateEvent() {
        unpackAssets();
        unpackEventThemesGraphics();
        unpackIconPacksGraphics();
        return unpackDatabase();
    }

    /**
     * A missing zip and a failed unzip both only log a warning. Either way, the asset archive is
     * deleted afterwards.
     */
    private void unpackAssets() {
        setCurrentStage(CreateStage.UnpackAssets);

        String assetsPath = getAssetArchiveTempPath();
        String pathToEvents = FileManager.getAssetAbsolutePath();
        boolean zipExists = (new File(assetsPath)).exists();

        if (!zipExists || FileManager.getInstance().unzipZipArchiveFromPathToPath(assetsPath, pathToEvents, true,EventModuleManager.this) == null) {
            CCLogger.warn(TAG,"inflateEvent",String.format("failed to unpack assets archive for %s.", eventOid));
        } 
        else {
            if (!moveThemeJsonToEventPath()) {
                CCLogger.warn(TAG,"inflateEvent: failed to move theme data to event file path.");
            }
        }

        //remove zip
        File assetZip = new File(assetsPath);
        if (assetZip.exists()) assetZip.delete();
    }

    /**
     * Unzips into the folder derived from the themes URL. A missing archive or a failed unzip only
     * logs, and the archive is deleted in every case.
     */
    private void unpackEventThemesGraphics() {
        setCurrentStage(CreateStage.UnpackEventThemes);

        String allEventThemesPath = getAllEventThemesArchiveTempPath();
        String pathToEventThemes = getAllEventThemesAbsolutePath();
        boolean eventThemesZipExists = (new File(allEventThemesPath)).exists();

        if (!eventThemesZipExists || FileManager.getInstance().unzipZipArchiveFromPathToPath(allEventThemesPath, pathToEventThemes, true,EventModuleManager.this) == null) {
            CCLogger.warn(TAG,"inflateEvent",String.format("failed to unpack event themes archive for %s.", eventOid));
        } 

        //remove zip
        File eventThemesZip = new File(allEventThemesPath);
        if (eventThemesZip.exists()) eventThemesZip.delete();
    }

    /**
     * Same as the event themes step, using the icon packs archive and its derived folder.
     */
    private void unpackIconPacksGraphics() {
        setCurrentStage(CreateStage.UnpackIconPacks);

        String allIconPacksPath = getAllIconPacksArchiveTempPath();
        String pathToIconPacks = getAllIconPacksAbsolutePath();
        boolean iconPacksZipExists = (new File(allIconPacksPath)).exists();

        if (!iconPacksZipExists || FileManager.getInstance().unzipZipArchiveFromPathToPath(allIconPacksPath, pathToIconPacks, true,EventModuleManager.this) == null) {
            CCLogger.warn(TAG,"inflateEvent",String.format("failed to unpack icon packs archive for %s.", eventOid));
        } 

        //remove zip
        File iconPacksZip = new File(allIconPacksPath);
        if (iconPacksZip.exists()) iconPacksZip.delete();
    }

    /**
     * Unzips the database archive into the event database folder under the oid-based filename. The
     * archive is deleted whether or not the unzip worked; only a failed unzip returns false, which
     * fails the whole inflate.
     */
    private boolean unpackDatabase() {
        boolean unpacked = true;
        setCurrentStage(CreateStage.UnpackDatabase);

        String databasePath = getDatabaseArchiveTempPath();
        if (FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(databasePath, 
                getDatabaseDestinationFolder(), getDatabaseDestinationFilename(), true, EventModuleManager.this) == null) {
            CCLogger.warn(TAG,"inflateEvent",String.format("failed to unpack database for %s.", eventOid));
            //remove unpacked database zip
            File dbZip = new File(databasePath);
            if (dbZip.exists()) dbZip.delete();
            unpacked = false;
        } 
        else {
            //remove unpacked database zip
            File dbZip = new File(databasePath);
            dbZip.delete();
        }

        return unpacked;
    }


    /**
     * Copies, rather than moves, theme.json from the asset root into the event's asset folder.
     * Success means more than zero bytes were copied, and an IOException gives false.
     */
    private boolean moveThemeJsonToEventPath() {
        boolean moved = false;
        File jsonBlob = new File(FileManager.getAssetAbsolutePath(), "theme.json");
        File destinationPath = new File(FileManager.getEventAssetAbsolutePath(getEventOid()), "theme.json");
        try {
            long copiedBytes = FileManager.copy(jsonBlob, destinationPath);
            moved = (copiedBytes > 0l);
        }
        catch (IOException ioe){
        }
        return moved;
    }


    /**
     * Replaces the event's record with one built from the download info, keeping any event secret
     * from the old record, and reports progress under the WriteEventRecord stage. The old record
     * is deleted before the new one is built, so a failure while building or saving leaves no
     * record and returns false.
     */
    protected boolean writeEventInfoToDatabase() {
        boolean written = false;
        String eventSecret = null;
        if (eventOid != null && getEventDownloadInfo() != null) {
            setCurrentStage(CreateStage.WriteEventRecord);
            processDidUpdateToPercentComplete(this,0);

            //get eventSecret, if any, before deleting
            Event theEvent = SyncObject.findFirstByOid(Event.class, eventOid);
            if (theEvent != null) {
                eventSecret = theEvent.getEventSecret();
                //delete the event
                theEvent.delete();
            }

            //write new event
            try {
                theEvent = Event.fromJSON(getEventDownloadInfo());
                theEvent.setIsDownloaded(true);
                theEvent.setEventSecret(eventSecret);
                theEvent.save();
                written = true;
            } catch (Exception exception) {
                CCLogger.error(TAG,"writeEventInfoToDatabase:","failed to save event to database", exception);
            }

            processDidUpdateToPercentComplete(this,100);
        }
        return written;
    }

    /**
     * Each generator pairs a URL with its "-download" path; generateDownloader returns null when
     * either one is null or empty.
     */
    LargeFileDownloader generateAssetDownloader() {
        final String remoteUrl = getAssetDownloadUrl();
        final String pathWhileDownloading = getAssetArchiveTempPathWhileDownloading();
        return generateDownloader(remoteUrl, pathWhileDownloading);
    }

    LargeFileDownloader generateAllEventThemesDownloader() {
        final String remoteUrl = getAllEventThemesDownloadUrl();
        final String pathWhileDownloading = getAllEventThemesArchiveTempPathWhileDownloading();
        return generateDownloader(remoteUrl, pathWhileDownloading);


    }

    LargeFileDownloader generateAllIconPacksDownloader() {
        final String remoteUrl = getAllIconPacksDownloadUrl();
        final String pathWhileDownloading = getAllIconPacksArchiveTempPathWhileDownloading();
        return generateDownloader(remoteUrl, pathWhileDownloading);
    }

    LargeFileDownloader generateDatabaseDownloader() {
        final String remoteUrl = getDatabaseDownloadUrl();
        final String pathWhileDownloading = getDatabaseArchiveTempPathWhileDownloading();
        return generateDownloader(remoteUrl, pathWhileDownloading);
    }

    /**
     * Every downloader shares the manager's cancel flag, so cancel() reaches a download in
     * progress.
     */
    private LargeFileDownloader generateDownloader(final String remoteUrl, final String pathWhileDownloading) {
        return ((StringUtility.isNullOrEmpty(remoteUrl) ||StringUtility.isNullOrEmpty(pathWhileDownloading)) ? null : new LargeFileDownloader(remoteUrl,pathWhileDownloading, cancel));
    }

}
