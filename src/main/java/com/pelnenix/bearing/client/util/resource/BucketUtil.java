package com.pelnenix.bearing.client.util.resource;

import android.content.Context;
import android.util.DisplayMetrics;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Image assets come in density buckets. The hub names a bucket by its server postfix
 * ("android_" + bucket folder, e.g. "android_xhdpi"); asset URLs may hold the flag "{bucket}"
 * where the bucket goes. Locally each bucket has its folder ("mdpi", "hdpi", "xhdpi", ...).
 */
public class BucketUtil {

    public static final String BUCKET_FLAG = "{bucket}";
    static final String THUMB_BUCKET = "thumb";

    /** Folder name of the device's density bucket, e.g. "xhdpi" at 320 dpi. */
    public static String getResourceBucketDir() {
        Context context = ApplicationDelegate.getContext();
        int dpi = context == null ? DisplayMetrics.DENSITY_MEDIUM : context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /** The hub's name for the device's bucket, e.g. "android_xhdpi". */
    public static String getServerAssetPostfix() {
        return "android_" + getResourceBucketDir();
    }

    /** The URL with its bucket flag replaced by the device's server bucket; null stays null. */
    public static String parseBucketFlag(String url) {
        return url == null ? null : url.replace(BUCKET_FLAG, getServerAssetPostfix());
    }

    /** The URL of the thumbnail: the bucket flag replaced by "thumb"; null stays null. */
    public static String parseThumbBucketFlag(String url) {
        return url == null ? null : url.replace(BUCKET_FLAG, THUMB_BUCKET);
    }
}
