/*
 * Base callback for a permission request: subclasses supply the granted action, and the default
 * partial and denied handlers show a toast naming the requested permissions by their permission
 * group labels.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;

import java.util.Map;

public abstract class PermissionDelegate
{
    private static final String TAG = PermissionDelegate.class.getSimpleName();
    /**
     * Used only by onPermissionDenied, to look up labels and build the toast.
     */
    Context context;
    String[] permissions;

    public PermissionDelegate(Context context, String permission)
    {
        this(context, new String[]{permission});
    }

    public PermissionDelegate(Context context, String[] permissions)
    {
        this.context = context;
        this.permissions = permissions;
    }

    public abstract void onPermissionGranted();

    /**
     * By default a partial grant is treated as a full denial; override to act on the
     * per-permission results in permissionsResult.
     */
    public void onPermissionPartialGranted(Map<String, Integer> permissionsResult)
    {
       onPermissionDenied();
    }

    public void onPermissionDenied()
    {
        // Labels are joined with ", ", e.g. two permissions in different groups give "LabelA,
        // LabelB"; a null or empty array leaves the name part of the toast empty.
        StringBuilder permissionsNames = new StringBuilder();
        if (permissions != null && permissions.length > 0)
        {
            permissionsNames.append(getPermissionName(permissions[0]));
            for (int i = 1; i < permissions.length; i++)
            {
                permissionsNames.append(", ").append(getPermissionName(permissions[i]));
            }
        }
        Toast.makeText(context, String.format(context.getString(R.string.permission_denied_default_toast), permissionsNames.toString()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves a permission to its group's display label; an unknown permission or group is logged
     * and yields an empty string, so the toast is still shown.
     */
    private String getPermissionName(String permission)
    {
        PackageManager pm;
        PermissionInfo permissionInfo;
        PermissionGroupInfo groupInfo;

        String parsedPermissionName = "";

        try
        {
            pm = context.getPackageManager();
            permissionInfo = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            groupInfo = pm.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
            parsedPermissionName = groupInfo.loadLabel(pm).toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            CCLogger.error(TAG, e.getMessage());
        }

        return parsedPermissionName;
    }
}
