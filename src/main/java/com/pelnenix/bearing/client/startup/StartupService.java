/*
 * IntentService that runs splash startup work on its worker thread and reports it as local
 * broadcasts: a started action, progress actions with an int "progress" extra (sometimes with
 * "message"), then a finished action. It prepares the app database and asset file system, unpacks
 * bundled events when the startup-finished preference is false, starts analytics, and finally
 * marks startup finished. StartupState maps a per-stage percent onto one overall bar.
 * BundledEventUnpackDelegate and PublishUnpackedProgressDelegate carry per-item unpack progress
 * back into the same progress action.
 */
package com.pelnenix.bearing.client.startup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.unpack.BundledEventUnpacker;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class StartupService extends IntentService {
    private static final String TAG = StartupService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_APP_SPLASH;

    /**
     * Each stage has a start offset and a width on an 85-point scale, stored as fractions of 85:
     * INIT covers 0 to 20, UNPACK_EVENTS 20 to 60 and UNPACK_APP_DB 60 to 85.
     */
    private static enum StartupState {
        INIT(0, 20),
        UNPACK_EVENTS(20, 40),
        UNPACK_APP_DB( 60, 25);

        private float _value; // Cumulative value for the state
        private float _maxForState; // Maximum for the state

        private StartupState (float value, float maxForState) {
            // Amounts will arrive as percentages, translate them for use later.
            _value = (value/85f);
            _maxForState = (maxForState/85f);
        }
        public float value( ) {
            return _value;
        }
        public float maxForState( ) {
            return _maxForState;
        }

        // Returns the total percentage required for the current state
        public int totalForProgress (int progress) {
            // Cap progress at 100
            if (progress > 100) {
                progress = 100;
            }

            float percent = (progress/100f) * maxForState();
            // Example: UNPACK_EVENTS with progress 50 gives 20/85 + 0.5 * 40/85 = 40/85, about
            // 0.4706, so ceil returns 48. Progress below zero is not clamped.
            int toReturn = (int) Math.ceil(100*(value() + percent));
            // There should never be an instance where progress is non-zero
            // and the returned value is zero.
            if (toReturn==0 && DEBUG) {
                CCLogger.log( TAG, "totalForProgress", String.format( "zero encountered. progress = %s", progress ) );
            }

            return toReturn;
        }
    }

    /**
     * Read by every totalForProgress call; onHandleIntent moves it between stages, so the same
     * progress number maps differently over time.
     */
    private StartupState state = StartupState.INIT;
    public PublishUnpackedProgressDelegate mPublishUnpackedProgressDelegate = new PublishUnpackedProgressDelegate();

    public StartupService() {
        super(TAG);
    }

    @Override protected void onHandleIntent ( Intent intent ) {
        AnalyticsEngine.resetReleaseVersion();

        // Let's notify that our startup task is starting.
        Intent progressIntent = new Intent( "com.pelnenix.SPLASH_TASK_STARTED" );
        LocalBroadcastManager.getInstance(this).sendBroadcast( progressIntent );

        // Env set progress
        progressIntent = new Intent( "com.pelnenix.SPLASH_TASK_PROGRESS" ).putExtra( "progress", state.totalForProgress( 0 ) );
        LocalBroadcastManager.getInstance(this).sendBroadcast( progressIntent );

        // Runs before the finished flag is read because it clears that flag when a database recopy
        // is needed, which forces the unpack branch below.
        initDbAndFileSystem();

        // Default for runs that skip unpacking, so the final 100 below maps to the end of the bar.
        state = StartupState.UNPACK_APP_DB;
        boolean isFinished = PreferencesHelper.getIsAppStartupTaskFinished( );
        if( !isFinished ) {
            // New app, lets do our FIRST TIME TASK!!!
            // --- Set up the unpack events state ---
            state = StartupState.UNPACK_EVENTS;

            // Update notification message
            progressIntent.putExtra( "message", getResources( ).getString( R.string.cc_dialog_unpacking_events ) );
            LocalBroadcastManager.getInstance(this).sendBroadcast( progressIntent );

            unpackPackagedEvents( );

        }

        //Just set progress to 100 here.
        progressIntent.putExtra( "progress", state.totalForProgress( 100 ) );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( progressIntent );

        doSecondaryStartup();

        Intent finishedIntent = new Intent( "com.pelnenix.SPLASH_TASK_FINISHED" );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( finishedIntent );
        // Set only after the finished broadcast; initDbAndFileSystem sets it back to false
        // whenever a recopy is needed.
        PreferencesHelper.setIsAppStartupTaskFinished( true );

        stopSelf();
    }

    /**
     * When a recopy is needed, clears the finished flag and inflates and migrates the bundled app
     * database, broadcasting its raw clamped percent. Those raw values are not mapped through
     * StartupState. It then reloads the User and announces the change. The result is the inflate
     * result, or true when no recopy ran.
     */
    protected boolean initDbAndFileSystem ( ) {
        boolean result = true;

        if( DataMigrationManager.getInstance( ).databaseRecopyNeeded( ) ) {
            PreferencesHelper.setIsAppStartupTaskFinished(false);

            DatabaseManager databaseManager = new DatabaseManager();
            result = databaseManager.inflateAndMigrateBundledAppDb( new ILongRunningProcessDelegate() {
                @Override
                public void processDidBeginTask ( Object runningObject , String message ) { }

                @Override
                public void processDidUpdateToPercentComplete ( Object runningObject , int percentComplete ) {
                    // Clamps to 0..100: -5 becomes 0 and 120 becomes 100.
                    int progress = percentComplete;
                    if( progress < 0 ) {
                        progress = 0;
                    }
                    if( progress > 100 ) {
                        progress = 100;
                    }

                    Intent intent = new Intent( "com.pelnenix.SPLASH_TASK_PROGRESS" ).putExtra( "progress", progress );
                    LocalBroadcastManager.getInstance( StartupService.this ).sendBroadcast( intent );
                }

                @Override
                public void processDidError ( Object runningObject , String errorMessage , Exception exception ) { }

                @Override
                public void processDidComplete ( Object runningObject , String message ) {
                    // The app DB version is recorded only from the completion callback.
                    PreferencesHelper.setAppDbVersion( DataMigrationManager.APP_DB_VERSION );
                }
            } );

            // Make User reload after the app DB was replaced.
            User.getInstance( ).reload( );
            Context context = ApplicationDelegate.getContext( );
            Intent intent = new Intent( "com.pelnenix.userUpdated" );
            LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
        }

        // Not related to DB, but also need this on first run
        StorageManager.initAssetFileSystem( );

        return result;
    }

    // we have events we may need to unpack.
    protected void unpackPackagedEvents( ) {
        BundledEventUnpacker unPacker = new BundledEventUnpacker( );

        // When the unpacker is empty, no progress is published from here and the stage jumps
        // straight to its final value.
        if( !unPacker.isEmpty( ) ) {
            int count = unPacker.getCount( );
            int currentProgress = 0;

            // We'll reserve the next 40 percent of the progress bar for the unpacking of events.
            int increment = (int) Math.ceil( 40f/count );
            // The delegate's base starts at totalForProgress(0) for UNPACK_EVENTS, which is
            // ceil(100 * 20/85) = 24.
            BundledEventUnpackDelegate delegate = new BundledEventUnpackDelegate(mPublishUnpackedProgressDelegate, increment, state.totalForProgress( currentProgress ) );

            // Unpack each of the packed folders
            for( int i = 0; i < count; i++ ) {
                // Each call unpacks one packed folder and feeds its percent callbacks to the
                // delegate, which adds them on top of the current base.
                unPacker.next( delegate );

                // Progress will update accordingly, but that delegate will update next time
                currentProgress += increment;
                // Moves the base forward after each item so the next item's callbacks build on it.
                // Example: sum 10 gives ceil(100 * 24/85) = 29.
                delegate.setTotalProgress( state.totalForProgress( currentProgress ) );
            }
        }
    }

    public void doSecondaryStartup() {
        if (DEBUG) {
            CCLogger.log( TAG, "doSecondaryStartup" , "starting analytics engine" );
        }
        AnalyticsEngine.startAnalytics( );
    }


    /**
     * True under the same conditions that make onHandleIntent do the recopy or the unpack: a
     * recopy is needed or the finished flag is false.
     */
    public static boolean startupTaskNeeded ( ) {
        return DataMigrationManager.getInstance( ).databaseRecopyNeeded( ) || !PreferencesHelper.getIsAppStartupTaskFinished( );
    }


    /**
     * Sends progress through the application context. The update is dropped when that context is
     * null.
     */
    public static class PublishUnpackedProgressDelegate {
        public void publishUnpackProgress( int progressPercentage ) {
            Context context = ApplicationDelegate.getContext( );

            if ( context != null ) {
                Intent intent = new Intent( "com.pelnenix.SPLASH_TASK_PROGRESS" ).putExtra( "progress" , progressPercentage );
                LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
            }
        }
    }
}
