package com.pelnenix.bearing.client.util.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job A9: runtime permissions through the screen's PermissionManager. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String CALENDAR = Manifest.permission.WRITE_CALENDAR;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    private EventDirectoryController screen;
    private final List<String> outcomes = new ArrayList<>();

    /** The system's camera and calendar permissions with their group names. */
    @Before
    public void setUp() {
        screen = AppTestSupport.startApp();
        for (String[] permission : new String[][] {{CAMERA, "CAMERA", "Camera"}, {CALENDAR, "CALENDAR", "Calendar"}}) {
            PermissionInfo info = new PermissionInfo();
            info.name = permission[0];
            info.packageName = "android";
            info.group = "android.permission-group." + permission[1];
            shadowOf(screen.getPackageManager()).addPermissionInfo(info);
            PermissionGroupInfo group = new PermissionGroupInfo();
            group.name = info.group;
            group.packageName = "android";
            group.nonLocalizedLabel = permission[2];
            shadowOf(screen.getPackageManager()).addPermissionGroupInfo(group);
        }
    }

    private PermissionDelegate delegate(String... permissions) {
        return new PermissionDelegate(screen, permissions) {
            @Override
            public void onPermissionGranted() {
                outcomes.add("granted");
            }

            @Override
            public void onPermissionPartialGranted(Map<String, Integer> result) {
                outcomes.add("partial " + result.get(CAMERA) + " " + result.get(CALENDAR));
                super.onPermissionPartialGranted(result);
            }

            @Override
            public void onPermissionDenied() {
                outcomes.add("denied");
                super.onPermissionDenied();
            }
        };
    }

    private String[] lastSystemRequest(int requestCode) {
        AppTestSupport.pump(100);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        return request.requestedPermissions;
    }

    /** The system's permission screen answers. */
    private void systemAnswers(int requestCode, String[] permissions, int... results) {
        Intent answer = new Intent("android.content.pm.action.REQUEST_PERMISSIONS");
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions);
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
        AppTestSupport.pump(100);
    }

    @Test
    public void theExplanationComesFirstThenTheSystemAndEachOutcomeReachesTheDelegate() {
        PermissionManager manager = screen.getPermissionManager();
        manager.requestPermission(7, CAMERA, delegate(CAMERA), "The camera takes your profile photo.");
        AppTestSupport.pump(100);
        DialogFragment explanation = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(PermissionManager.class.getName() + 7);
        assertTrue(AppTestSupport.viewTexts(explanation.getDialog().getWindow().getDecorView()).contains("The camera takes your profile photo."));
        assertNull(shadowOf(screen).getLastRequestedPermission());
        ((AlertDialog) explanation.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        systemAnswers(7, lastSystemRequest(7), DENIED);
        assertEquals("[denied]", outcomes.toString());
        assertEquals("Permission denied: Camera", ShadowToast.getTextOfLatestToast());

        manager.requestPermissions(8, new String[] {CAMERA, CALENDAR}, delegate(CAMERA, CALENDAR));
        systemAnswers(8, lastSystemRequest(8), GRANTED, DENIED);
        // By default a partial grant is then handled as a denial.
        assertEquals("[denied, partial 0 -1, denied]", outcomes.toString());
        assertEquals("Permission denied: Camera, Calendar", ShadowToast.getTextOfLatestToast());

        manager.requestPermission(9, CALENDAR, delegate(CALENDAR));
        systemAnswers(9, lastSystemRequest(9), GRANTED);
        assertEquals("[denied, partial 0 -1, denied, granted]", outcomes.toString());
    }

    @Test
    public void grantedPermissionsSkipTheSystemAndUnansweredOnesCountAsGranted() {
        PermissionManager manager = screen.getPermissionManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        manager.requestPermissions(3, new String[] {CAMERA, CALENDAR}, delegate(CAMERA, CALENDAR), "explained");
        AppTestSupport.pump(100);
        ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(PermissionManager.class.getName() + 3))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new String[] {CALENDAR}, lastSystemRequest(3));
        systemAnswers(4, new String[] {CALENDAR}, DENIED);
        assertTrue("an unknown request code is ignored", outcomes.isEmpty());
        systemAnswers(3, new String[0]);
        assertEquals("[granted]", outcomes.toString());

        manager.requestPermission(5, CAMERA, delegate(CAMERA), "not shown when granted");
        assertEquals("[granted, granted]", outcomes.toString());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(PermissionManager.class.getName() + 5));
    }
}
