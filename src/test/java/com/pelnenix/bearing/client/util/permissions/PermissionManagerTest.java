/*
 * Drives runtime permission requests through the screen's permission manager under Robolectric,
 * standing in for the system's permission activity by dispatching its result intent by hand. An
 * anonymous delegate records each outcome in a shared list, so assertions read the order of
 * callbacks as one string. The tests show that a rationale dialog precedes the system prompt, that
 * partial grants fall back to denial, and that denial toasts name permission groups. They also
 * show that already granted permissions skip the prompt, that results for unknown request codes
 * are ignored and that an empty answer counts as a denial.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job A9: runtime permissions through the screen's PermissionManager. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    /**
     * Created fresh for each test by the setup, which also owns its package manager shadow.
     */
    private EventDirectoryController screen;
    /**
     * Filled by the delegates in callback order; tests compare its toString, for example "[denied,
     * partial 0 -1, denied]".
     */
    private final List<String> outcomes = new ArrayList<>();

    /** The system's camera and calendar permissions, with their groups' names. */
    @Before
    public void setUp() {
        // Permission and group info is registered on this screen's package manager, so the setup
        // has to run after the app has started.
        screen = AppTestSupport.startApp();
        for (String name : new String[] {"Camera", "Calendar"}) {
            PermissionInfo info = new PermissionInfo();
            // Only two names are looped over, so anything but "Camera" maps to the calendar
            // permission.
            info.name = "Camera".equals(name) ? CAMERA : WRITE_CALENDAR;
            // The group's label is the loop name, which is what the denial toast shows, for
            // example "Permission denied: Camera".
            info.group = "android.permission-group." + name;
            shadowOf(screen.getPackageManager()).addPermissionInfo(info);
            PermissionGroupInfo group = new PermissionGroupInfo();
            group.name = info.group;
            group.nonLocalizedLabel = name;
            shadowOf(screen.getPackageManager()).addPermissionGroupInfo(group);
        }
    }

    /**
     * The permissions passed here go to the delegate's constructor; each callback adds one entry
     * to the outcomes list.
     */
    private PermissionDelegate delegate(String... permissions) {
        return new PermissionDelegate(screen, permissions) {
            @Override
            public void onPermissionGranted() {
                outcomes.add("granted");
            }

            @Override
            public void onPermissionPartialGranted(Map<String, Integer> result) {
                // Looks up both permissions whatever was asked, giving the raw grant results, 0
                // for granted and -1 for denied.
                outcomes.add("partial " + result.get(CAMERA) + " " + result.get(WRITE_CALENDAR));
                // Calling super is what produces the extra "denied" entry that the first test
                // expects after a partial grant.
                super.onPermissionPartialGranted(result);
            }

            @Override
            public void onPermissionDenied() {
                outcomes.add("denied");
                super.onPermissionDenied();
            }
        };
    }

    /** Accepts the explanation dialog of the request. */
    private void explained(int requestCode) {
        // The explanation is shown through a dialog fragment, which only appears after the main
        // looper has run.
        AppTestSupport.pump(100);
        // The tag is the manager's class name followed by the request code, so each request has
        // its own explanation.
        DialogFragment explanation = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(PermissionManager.class.getName() + requestCode);
        assertTrue(AppTestSupport.viewTexts(explanation.getDialog().getWindow().getDecorView()).contains("The camera takes your photo."));
        // Until the positive button is pressed, no system permission request may have been made.
        assertNull("no system request before the explanation", shadowOf(screen).getLastRequestedPermission());
        ((AlertDialog) explanation.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The system's permission screen answers the last request: its permissions, then the answers. */
    private String systemAnswers(int... results) {
        AppTestSupport.pump(100);
        // The answer repeats exactly what the activity last requested, so the permissions already
        // granted are left out of it.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // This is the result channel Android uses for permission requests; the activity routes it
        // to its permission callback using the original request code.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(screen).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
        AppTestSupport.pump(100);
        // Returned so tests can assert which permissions reached the system, for example
        // "[android.permission.WRITE_CALENDAR]".
        return Arrays.toString(asked);
    }

    @Test
    public void theExplanationComesFirstThenTheSystemAndEachOutcomeReachesTheDelegate() {
        PermissionManager manager = screen.getPermissionManager();
        // With a rationale, the explanation must be accepted before the system is asked; a single
        // -1 answer then denies.
        manager.requestPermission(7, CAMERA, delegate(CAMERA), "The camera takes your photo.");
        explained(7);
        systemAnswers(-1);
        assertEquals("[denied]", outcomes.toString());
        assertEquals("Permission denied: Camera", ShadowToast.getTextOfLatestToast());

        // No rationale is given here, so the system is asked at once; granting the camera but
        // denying the calendar is a partial grant.
        manager.requestPermissions(8, new String[] {CAMERA, WRITE_CALENDAR}, delegate(CAMERA, WRITE_CALENDAR));
        systemAnswers(0, -1);
        // By default a partial grant is then handled as a denial.
        assertEquals("[denied, partial 0 -1, denied]", outcomes.toString());
        // Both group labels appear, comma separated, even though only the calendar was refused.
        assertEquals("Permission denied: Camera, Calendar", ShadowToast.getTextOfLatestToast());

        // A lone grant reaches onPermissionGranted and adds no toast check.
        manager.requestPermission(9, WRITE_CALENDAR, delegate(WRITE_CALENDAR));
        systemAnswers(0);
        assertEquals("[denied, partial 0 -1, denied, granted]", outcomes.toString());
    }

    @Test
    public void grantedPermissionsSkipTheSystemAndUnansweredOnesCountAsDenied() {
        PermissionManager manager = screen.getPermissionManager();
        // With the camera already granted, only the calendar is still missing, yet the explanation
        // is still shown.
        shadowOf(screen.getApplication()).grantPermissions(CAMERA);
        manager.requestPermissions(3, new String[] {CAMERA, WRITE_CALENDAR}, delegate(CAMERA, WRITE_CALENDAR), "The camera takes your photo.");
        explained(3);
        // No request is pending under code 4, so this result must change nothing.
        manager.onRequestPermissionsResult(4, new String[] {WRITE_CALENDAR}, new int[] {-1});
        AppTestSupport.pump(100);
        assertTrue("an unknown request code is ignored", outcomes.isEmpty());
        // The empty results array stands for an interrupted system screen: only the calendar was
        // asked, and nothing was granted.
        assertEquals("[" + WRITE_CALENDAR + "]", systemAnswers());
        assertEquals("an interrupted request grants nothing", "[denied]", outcomes.toString());

        // Everything asked is already granted, so the delegate is called at once, synchronously,
        // and no explanation fragment is added.
        manager.requestPermission(5, CAMERA, delegate(CAMERA), "not shown when granted");
        assertEquals("[denied, granted]", outcomes.toString());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(PermissionManager.class.getName() + 5));
    }
}
