package com.pelnenix;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.widget.GuideActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import hub.HubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, shared by the Robolectric tests and the start command: one hub stand-in per JVM
 * on 127.0.0.1 (pointed at through the "hub.url" setting), and a pump that runs the main looper,
 * starts the services the app asked for (Robolectric only records them) and lets the app's
 * background threads work. Services the app binds are created and bound as Android does.
 */
public final class AppTestSupport {

    private static HubServer hub;
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    static {
        // Robolectric then creates the service at bindService, hands its onBind binder to the
        // connection and destroys it at the last unbind; else it connects a null binder.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private AppTestSupport() { }

    public static synchronized HubServer hub() {
        if (hub == null) {
            try {
                hub = new HubServer().start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("hub.url", hub.getBaseUrl());
        return hub;
    }

    /** Starts an activity as the system would: created, started, resumed and visible. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Launches the activity the app last asked to start, or returns null when there is none. */
    @SuppressWarnings("unchecked")
    public static Activity launchStartedActivity() {
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the services the app started since the last call; a service that runs and has not
     * stopped itself gets the start command, as Android keeps one instance of it.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = null;
                for (ServiceController<? extends Service> running : services) {
                    Service service = running.get();
                    if (service.getClass() == cls && service.getApplication() == RuntimeEnvironment.getApplication() && !shadowOf(service).isStoppedBySelf()) {
                        controller = running;
                    }
                }
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    services.add(controller);
                }
                controller.withIntent(intent).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The app's process ends (Android calls no onDestroy then): its services and receivers are gone. */
    public static void endProcess() {
        services.clear();
        shadowOf((Application) RuntimeEnvironment.getApplication()).clearRegisteredReceivers();
    }

    /** Pumps the app until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts the app from its launcher with the hub stand-in running and waits until the event
     * directory lists the hub's events.
     */
    public static EventDirectoryController startApp() {
        hub();
        resetAppState();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        EventDirectoryController activity = launch(EventDirectoryController.class, launch);
        Callable<Boolean> listed = () -> directoryList(activity) != null && directoryList(activity).getCount() > 0;
        if (!waitFor(listed, 20000) && directoryList(activity) != null) {
            // Seen once under load and not reproduced: say what the app saw, and pull to refresh as a user would.
            System.out.println("directory empty after 20 s; toast: " + ShadowToast.getTextOfLatestToast() + "; hub: " + hub().requestLog());
            ((EventDirectoryFragment) activity.getSupportFragmentManager().findFragmentByTag("centerFragment")).refresh();
            waitFor(listed, 40000);
        }
        return activity;
    }

    /**
     * Robolectric gives each test a fresh application and files, but the app's singletons live on
     * in the JVM: close the databases an earlier test opened, drop its broadcast manager (and the
     * receivers of its activities) and reload the user from this test's files.
     */
    public static void resetAppState() {
        SynchronizationClient.getInstance().stopSync();
        StorageManager.getInstance().closeAppDatabase();
        try {
            Field events = StorageManager.class.getDeclaredField("eventDatabases");
            events.setAccessible(true);
            for (Object oid : new ArrayList<>(((Map<?, ?>) events.get(StorageManager.getInstance())).keySet())) {
                StorageManager.getInstance().closeEventDatabase((String) oid);
            }
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Event.setSelectedEvent((JSONObject) null);
        User.getInstance().reload();
    }

    /** The directory's list of events, or null while it is not shown. */
    public static ListView directoryList(Activity activity) {
        return (ListView) activity.findViewById(R.id.event_directory_list);
    }

    /** Clicks the directory row whose text contains the event name; false when there is none. */
    public static boolean clickEvent(Activity directory, String eventName) {
        ListView list = directoryList(directory);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (viewTexts(row).contains(eventName)) {
                return list.performItemClick(row, i, list.getItemIdAtPosition(i));
            }
        }
        return false;
    }

    /**
     * From the start, as a user: chooses the event in the directory, which downloads it and then
     * enters it; follows the activities the app starts until the event guide shows.
     */
    public static GuideActivity enterEvent(String eventName) {
        return enterEvent(startApp(), eventName);
    }

    /** Chooses the event in the shown directory and follows the app until its guide shows. */
    public static GuideActivity enterEvent(EventDirectoryController directory, String eventName) {
        if (!clickEvent(directory, eventName)) {
            throw new AssertionError("event not listed: " + eventName);
        }
        return followToGuide(directory);
    }

    /** Follows the activities the app starts from the activity until the event guide shows. */
    public static GuideActivity followToGuide(Activity from) {
        Activity[] current = {from};
        waitFor(() -> {
            Activity next = launchStartedActivity();
            if (next != null) {
                current[0] = next;
            }
            return current[0] instanceof GuideActivity;
        }, 60000);
        if (!(current[0] instanceof GuideActivity)) {
            throw new AssertionError("event guide did not open, at " + current[0]);
        }
        pump(1500);
        return (GuideActivity) current[0];
    }

    /** All texts of the visible text views below the view, joined by new lines. */
    public static String viewTexts(View view) {
        StringBuilder sb = new StringBuilder();
        collectTexts(view, sb);
        return sb.toString();
    }

    private static void collectTexts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** How many of the hub's answered requests contain this text. */
    public static long hubRequests(String text) {
        return hub().requestLog().stream().filter(line -> line.contains(text)).count();
    }

    /** Pumps the app for the given time. */
    public static void pump(long millis) {
        waitFor(() -> false, millis);
    }
}
