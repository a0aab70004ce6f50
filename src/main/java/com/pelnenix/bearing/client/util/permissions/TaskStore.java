package com.pelnenix.bearing.client.util.permissions;

import java.util.List;
import java.util.Map;

/**
 * Keeps the delegate waiting for each permission request code, and the permissions of the last
 * request.
 */
public interface TaskStore {

    void addPermissionTask(int requestCode, PermissionDelegate task, List<String> requestedPermissions);

    boolean hasTask(int requestCode);

    PermissionDelegate get(int requestCode);

    /**
     * The permissions asked for by the last request that was added.
     */
    List<String> getRequestedPermissions();

    /**
     * The following each tell the request's delegate and then drop the request.
     */
    void onPermissionGranted(int requestCode);

    void onPermissionPartialGranted(int requestCode, Map<String, Integer> permissionsResult);

    void onPermissionDenied(int requestCode);
}
