/*
 * Runs runtime permission requests for one FragmentActivity, pairing each request id with a
 * PermissionDelegate stored in a TaskStore. requestPermissions finds the permissions still
 * missing, records the delegate with them, then either calls back at once or asks the system,
 * optionally after an explanation dialog. The activity must forward its onRequestPermissionsResult
 * here, where the result is matched to the stored delegate by request code and resolved as
 * granted, partially granted or denied.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.PermissionExplanationDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionManager
{
     /**
      * PermissionManager primary use case
      * This is an general solution for Activity permissions, for fragment specific one, the hosting activity
      * should implements it's onRequestPermissionsResult to delegate call and handle multi fragment permission task
      * actually, who has the PermissionManager, can proxy onRequestPermissionsResult to let permissionTasks properly callback operations
      *
      * How PermissionManager works
      * 1. request permission
      * 2. if permission is granted -> permissionTask(PermissionDelegate).onPermissionGranted()
      * 3. if permission is not granted -> requesting for permission
      * 4. if user permit granted -> permissionTask(PermissionDelegate).onPermissionGranted()
      * 5. if user permit denied -> permissionTask(PermissionDelegate).onPermissionDenied()
      */

    private PermissionHandler permissionHandler;
    /**
     * Used for permission checks, system requests, string lookup and the dialog's fragment
     * manager.
     */
    private FragmentActivity activity;
    private TaskStore taskStore;

    public PermissionManager(FragmentActivity activity)
    {
        this.activity = activity;
        this.taskStore = new TaskStoreImpl();
        this.permissionHandler = new PermissionHandlerImpl();
    }

    public void requestPermission(int permissionId, String permission, PermissionDelegate task)
    {
        requestPermission(permissionId, permission, task, null);
    }

    public void requestPermission(int permissionId, String permission, PermissionDelegate task,
                                  String permissionExplanation)
    {
        String[] permissions = new String[]{permission};
        requestPermissions(permissionId, permissions, task, permissionExplanation);
    }

    public void requestPermissions(int permissionId, final String[] permissions, PermissionDelegate task)
    {
        requestPermissions(permissionId, permissions, task, null);
    }

    public void requestPermissions(final int permissionId, final String[] permissions, final PermissionDelegate task,
                                   String permissionExplanation)
    {
        // Only permissions not yet granted are collected, so the system is never asked again for
        // one already held.
        final List<String> permissionsList = new ArrayList<>();

        for (String permission: permissions) {
            int permissionCheck = permissionHandler.hasPermission(activity, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
        // The delegate is stored even when nothing is missing, so the branch below can look it up
        // and the result path can find it by permissionId.
        taskStore.addPermissionTask(permissionId, task, permissionsList);

        if (permissionsList.size() > 0)
        {
            // With an explanation the system request waits for the dialog's positive button, and
            // the tag joins the class name and permissionId so each id gets its own tag. If the
            // builder returns null, no dialog is shown and no request is made.
            if (!TextUtils.isEmpty(permissionExplanation))
            {
                AlertDialogFragment.DialogOnClickListener listener = new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment alertDialogFragment)
                    {
                        permissionHandler.requestPermissions(activity,
                                permissionsList.toArray(new String[permissionsList.size()]), permissionId);
                    }
                };
                String continueText = activity.getString(R.string.permission_explanation_continue);
                PermissionExplanationDialog permissionExplanationDialog = PermissionExplanationDialog
                        .buildPermissionDialog(permissionExplanation, continueText, listener, true);
                if (permissionExplanationDialog != null)
                {
                    permissionExplanationDialog.show(activity.getSupportFragmentManager(), getClass().getName() + permissionId);
                }
            }
            else
            {
                permissionHandler.requestPermissions(activity,
                        permissionsList.toArray(new String[permissionsList.size()]), permissionId);
            }
        }
        else if (taskStore.hasTask(permissionId))
        {
            // Everything is already granted, so the delegate is called synchronously, before
            // requestPermissions returns.
            taskStore.get(permissionId).onPermissionGranted();
        }
    }


    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults)
    {
        // Results for request codes not stored here, or whose delegate is null, are ignored, so
        // the activity can forward every result to this method.
        if (!taskStore.hasTask(requestCode) || taskStore.get(requestCode) == null)
        {
            return;
        }
        Runnable resultRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Map<String, Integer> permissionsMap = new HashMap<>();
                boolean isAllGranted = true;
                boolean isPartialGranted = false;

                if (grantResults.length > 0)
                {
                    // grantResults is paired with permissions by index, so both arrays are
                    // expected to have the same length.
                    for (int i = 0; i < grantResults.length; i++)
                    {
                        int result = grantResults[i];
                        permissionsMap.put(permissions[i], result);
                    }
                }

                // Walks the stored requested permissions, not the result array. Example: A and B
                // requested, result only A granted, so B counts as denied and the outcome is
                // partial. An empty grantResults (an interrupted request) makes every permission
                // count as denied.
                for (String permission:taskStore.getRequestedPermissions())
                {
                    // permissions missing from the result were not granted
                    if (!permissionsMap.containsKey(permission))
                    {
                        permissionsMap.put(permission, PackageManager.PERMISSION_DENIED);
                    }

                    if (permissionsMap.get(permission) != PackageManager.PERMISSION_GRANTED)
                    {
                        isAllGranted = false;
                    }
                    else
                    {
                        isPartialGranted = true;
                    }
                }
                // If no permission is stored as requested the loop never runs and the request
                // counts as fully granted. Partial means at least one granted and one not, and the
                // whole map goes to the delegate.
                if (isAllGranted)
                {
                    taskStore.onPermissionGranted(requestCode);
                }
                else if (!isAllGranted && isPartialGranted)
                {
                    taskStore.onPermissionPartialGranted(requestCode, permissionsMap);
                }
                else
                {
                    taskStore.onPermissionDenied(requestCode);
                }
            }
        };

        // Posting to a Handler on the calling thread's Looper makes the delegate callbacks run
        // after onRequestPermissionsResult returns rather than inside it.
        Handler handler = new Handler();
        handler.post(resultRunnable);
    }
}
