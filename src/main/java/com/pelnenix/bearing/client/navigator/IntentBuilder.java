/*
 * Builds an ACTION_VIEW intent for a URL and returns it only when an installed activity resolves
 * it with MATCH_DEFAULT_ONLY. It returns null for a null or empty URL, or when no activity
 * resolves it.
 */
package com.pelnenix.bearing.client.navigator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class IntentBuilder {

    public static Intent buildIntentFromUrl(Context context, String url) {
        Intent intent = null;
        if (!TextUtils.isEmpty(url)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // Because the intent is resolved here, a caller can test for null before calling
            // startActivity. Without this check, startActivity would throw
            // ActivityNotFoundException when no activity handles the URL.
            boolean isIntentSafe = activities.size() > 0;

            if (!isIntentSafe) {
                intent = null;
            }
        }
        return intent;
    }


}
