/*
 * Holds waiting permission delegates in memory, keyed by request code, plus a copy of the
 * permission list of the most recent add only. A result callback removes the code's entry before
 * telling its delegate. So each delegate hears at most one outcome, and a repeated or unknown code
 * does nothing.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * In-memory {@link TaskStore}.
 */
public class TaskStoreImpl implements TaskStore {

    private final SparseArray<PermissionDelegate> tasks = new SparseArray<>();
    /**
     * Replaced, not merged, on each add, so two requests in flight share the later one's list.
     */
    private List<String> requestedPermissions = new ArrayList<>();

    @Override
    public void addPermissionTask(int requestCode, PermissionDelegate task, List<String> requestedPermissions) {
        tasks.put(requestCode, task);
        this.requestedPermissions = new ArrayList<>(requestedPermissions);
    }

    @Override
    public boolean hasTask(int requestCode) {
        // indexOfKey tells a code stored with a null delegate apart from a missing code, which get
        // cannot.
        return tasks.indexOfKey(requestCode) >= 0;
    }

    @Override
    public PermissionDelegate get(int requestCode) {
        return tasks.get(requestCode);
    }

    @Override
    public List<String> getRequestedPermissions() {
        return requestedPermissions;
    }

    /**
     * Drops the request and returns its delegate (null when none).
     */
    private PermissionDelegate take(int requestCode) {
        PermissionDelegate task = tasks.get(requestCode);
        // Removed before the callback runs, so a delegate that starts a new request under the same
        // code keeps that new entry.
        tasks.remove(requestCode);
        return task;
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        PermissionDelegate task = take(requestCode);
        if (task != null) {
            task.onPermissionGranted();
        }
    }

    @Override
    public void onPermissionPartialGranted(int requestCode, Map<String, Integer> permissionsResult) {
        PermissionDelegate task = take(requestCode);
        if (task != null) {
            task.onPermissionPartialGranted(permissionsResult);
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        PermissionDelegate task = take(requestCode);
        if (task != null) {
            task.onPermissionDenied();
        }
    }
}
