package com.pelnenix.bearing.client.util.permissions;

/**
 * An activity that owns a {@link PermissionManager} and forwards its permission results to it.
 */
public interface ManagedPermissionActivity {

    PermissionManager getPermissionManager();
}
