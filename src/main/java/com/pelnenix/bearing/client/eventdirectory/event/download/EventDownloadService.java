/*
 * Runs on the IntentService worker thread to bring one event onto the device in a fixed order:
 * wait for the app startup task if one is needed, fetch the event record from the server if it is
 * not stored locally, download and inflate its module, then run two database migrations. Each
 * stage blocks the thread on a CountDownLatch or a Volley RequestFuture with a timeout, so stages
 * run strictly one after another. The outcome goes out as a local broadcast carrying the event
 * oid, and success is sent only after every stage passes.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.google.common.net.MediaType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class EventDownloadService extends IntentService {
	private static final String TAG = EventDownloadService.class.getSimpleName();
	
	public static class Action {
		public static final String Prepare = "EventDownloadService.Action.Prepare";
	}
	
	public static class Extra {
		public static final String EventOid = "EventDownloadService.Extra.EventOid";
	}
	
	public static class Broadcast {
		/**
		 * executeAppStartupTask waits for a local broadcast with this action to know that the
		 * startup service has finished.
		 */
		public static final String AppStartupTaskFinished = "com.pelnenix.SPLASH_TASK_FINISHED";
		
		public static final String EventDownloadPrepareSuccess = "com.pelnenix.eventDownloadService.prepare.success";
		public static final String EventDownloadPrepareFailed = "com.pelnenix.eventDownloadService.prepare.failed";
	}

	/** 
	 * Requests the {@link EventDownloadService} to download and prepare an event
	 * 
	 * @return True if the service has been asked to start, otherwise false
	 */
	public static boolean preparingEvent(Context context, String eventOid) {
		// A null or empty oid starts nothing and returns false, so no status broadcast will follow
		// for that call.
		if (TextUtils.isEmpty(eventOid)) {
			return false;
		}
		
		Intent startIntent = new Intent(context, EventDownloadService.class);
		startIntent.setAction(Action.Prepare);
		startIntent.putExtra(Extra.EventOid, eventOid);
		context.startService(startIntent);
		
		return true;
	}
	
	/**
	 * Holds a receiver only while executeAppStartupTask is waiting, and goes back to null on
	 * unregister so a second unregister does nothing.
	 */
	private BroadcastReceiver receiver;
	
	public EventDownloadService() {
		super(EventDownloadService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (Action.Prepare.equals(action)) {
			final String eventOid = intent.getStringExtra(Extra.EventOid);
			
			// If startup fails, is interrupted or times out, the failure broadcast is sent and no
			// later stage runs.
			if (!executeAppStartupTask()) {
				// Failed to execute app startup task.
				
				sendEventDownloadStatus(Broadcast.EventDownloadPrepareFailed, eventOid);
				return;
			}
			
			// sync event
			Event event = SyncObject.findFirstByOid(Event.class, eventOid);

			// if not already on the device, then sync it down.
			if (event == null) {
				// A retryTime of 1 allows one more request after a timeout, so this waits at most
				// about 20 seconds in total.
				event = syncEvent(eventOid, 1);
			} 

			if (event == null) {
				CCLogger.warn(TAG, String.format("failed to get event object for event with oid = %s", eventOid));
				
				sendEventDownloadStatus(Broadcast.EventDownloadPrepareFailed, eventOid);				
				return;
			}
			
			// toJSON supplies both the "oid" that downloadEvent reads back and the payload handed
			// to EventModuleManager.
			if (!downloadEvent(event.toJSON(), 1)) {
				sendEventDownloadStatus(Broadcast.EventDownloadPrepareFailed, eventOid);
				return;
			}
			
			// Migration runs only once the module download has been confirmed.
			if (!migrateEvent(eventOid)) {
				sendEventDownloadStatus(Broadcast.EventDownloadPrepareFailed, eventOid);				
				return;
			}
			
			sendEventDownloadStatus(Broadcast.EventDownloadPrepareSuccess, eventOid);
		}
	}

	private boolean executeAppStartupTask() {
		if (!StartupService.startupTaskNeeded()) {
			return true;
		}
		
		// The receiver is registered before startService, so a finish broadcast that arrives
		// quickly is not missed.
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		registerLocalBroadcastReceiver(countDownLatch);
		
		Intent startupServiceIntent = new Intent(this, StartupService.class);
		startService(startupServiceIntent);
		
		try {
			// await returns false if no broadcast arrives within 3 minutes, which the caller
			// treats as failure; the finally block unregisters the receiver on every path.
			return countDownLatch.await(3, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			return false;
		} finally {
			unregisterLocalBroadcastReceiver();
		}
	}
	
	private void registerLocalBroadcastReceiver(final CountDownLatch countDownLatch) {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				countDownLatch.countDown();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Broadcast.AppStartupTaskFinished);

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.registerReceiver(receiver, filter);
	}

	private void unregisterLocalBroadcastReceiver() {
		if (receiver != null) {
			LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
			manager.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	protected Event syncEvent(String eventOid, int retryTime) {
		CompassUriBuilder cBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
		cBuilder.appendPath(eventOid);

		String url = cBuilder.toString();

		RequestFuture<JSONObject> future = RequestFuture.newFuture();

		NetworkQueue.CCJsonObjectRequest request;
		request = new NetworkQueue.CCJsonObjectRequest(url, null, future, future);
		request.setContentType(MediaType.JSON_UTF_8.toString());
		request.addHeader("Accept", MediaType.JSON_UTF_8.withoutParameters().toString());

		NetworkQueue queue = NetworkQueue.getInstance();
		queue.addToRequestQueue(request);

		try {
			// Blocks for up to 10 seconds. A timeout with retryTime 1 makes one more call with 0,
			// and that call returns null if it also times out. An interrupt or a request error
			// returns null at once, with no retry.
			JSONObject json = future.get(10, TimeUnit.SECONDS);
			if (json == null) {
				return null;
			}

			// The response must hold the event under the key "event"; otherwise this method
			// returns null.
			Event newEvent = Event.fromJSON(json.optJSONObject("event"));
			if (newEvent == null) {
				return null;
			}

			newEvent.setUpdatedBy("S");

			return newEvent;
		} catch (InterruptedException e) {
			// no big, if we cannot get the event just do nothing
		} catch (ExecutionException e) {
			// no big, if we cannot get the event just do nothing
		} catch (TimeoutException e) {
			if (retryTime > 0) {
				return syncEvent(eventOid, retryTime - 1);
			}
		}

		return null;
	}

	protected boolean downloadEvent(JSONObject json, int retryTime) {
		final String eventOid = json.optString("oid");

		Event event = SyncObject.findFirstByOid(Event.class, eventOid);
		// early return if event has already been downloaded
		if (event != null && event.isDownloaded()) {
			return true;
		}

		final CountDownLatch countDownLatch = new CountDownLatch(1);

		EventModuleManager eventModuleManager = new EventModuleManager(json);

		// Both error and completion count the latch down, so the wait ends either way. Success is
		// decided afterwards by re-reading the stored event, not by which callback fired.
		// Notification registration happens only on completion.
		ILongRunningProcessDelegate eventModuleDelegate = new ILongRunningProcessDelegate() {
			@Override public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) { }
			@Override public void processDidBeginTask(Object runningObject, String message) { }
			@Override
			public void processDidError(Object runningObject, String errorMessage, Exception exception) {
				countDownLatch.countDown();
			}

			@Override
			public void processDidComplete(Object runningObject, String message) {
				NotificationSyncHelper.registerForEventNotifications(eventOid);
				countDownLatch.countDown();
			}
		};

		eventModuleManager.setDelegate(eventModuleDelegate);

		eventModuleManager.downloadAndInflateEventModule();

		try {
			// A timeout returns false with no retry; only a finished run that left the event not
			// downloaded is retried.
			if (!countDownLatch.await(3, TimeUnit.MINUTES)) {
				// Timeout
				return false;
			}
			
			event = SyncObject.findFirstByOid(Event.class, eventOid);
			if (event != null && event.isDownloaded()) {
				// Tells local listeners that stored event data has changed, but only after a
				// download is confirmed.
				LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
				Intent eventsUpdatedIntent = new Intent("com.pelnenix.eventDataChanged");
				mgr.sendBroadcast(eventsUpdatedIntent);				
				return true;
			}

			if (retryTime > 0) {
				// Each retry builds a new latch and manager. With retryTime 1 from onHandleIntent,
				// the module is attempted at most twice, each attempt waiting up to 3 minutes.
				return downloadEvent(json, retryTime - 1);
			}

			return false;
		} catch (InterruptedException e) {
			return false;
		}
	}
	
	private boolean migrateEvent(String eventOid){
		// The default migration runs first, and the NativeSpec migration runs only if it returns
		// SUCCESS. Both must succeed for true.
		final EventDatabaseMigrationUtility.MigrationStatus status = EventDatabaseMigrationUtility.migrate(ApplicationDelegate.getContext(), eventOid);
		
		if(status == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS){
			final EventDatabaseMigrationUtility.MigrationStatus nativeStatus = EventDatabaseMigrationUtility.migrate(ApplicationDelegate.getContext(), eventOid, new MigrationSpec.NativeSpec());
			return (nativeStatus == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS);
		}
		else {
			return false;
		}
	}
	
	/**
	 * The status string becomes the intent action, so listeners choose success or failure by
	 * action and read the oid from the EventOid extra.
	 */
	private void sendEventDownloadStatus(String status, String eventOid) {
		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
		Intent eventDownloadStatus = new Intent(status);
		eventDownloadStatus.putExtra(Extra.EventOid, eventOid);
		mgr.sendBroadcast(eventDownloadStatus);
	}
}
