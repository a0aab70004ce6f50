/*
 * Turns an image Uri into a file path: getPath chooses a case by scheme and by document authority,
 * and every content lookup goes through getDataColumn, which queries the DATA column and closes
 * its cursor.
 */
package com.pelnenix.bearing.client.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.pelnenix.util.CCLogger;

/**
 * Finds the file path behind an image Uri picked from the gallery or taken by the camera: a
 * file Uri, a media store Uri, or a document Uri of external storage or of the media provider.
 */
public class ImageFilePath {
    private static final String TAG = ImageFilePath.class.getSimpleName();

    /** The file path of the image, or null when the Uri has none. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri carries the path itself, so no query is needed.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Any scheme other than file or content has no local file and gives null.
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form prefix:rest, so split[0] is the prefix and split[1] is
            // the part each authority reads.
            String[] split = documentId.split(":");
            // Only ids on the primary volume map to the external storage directory; other volumes,
            // or an id without a colon, give null.
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // "primary:DCIM/photo.jpg"
                return split.length > 1 && "primary".equalsIgnoreCase(split[0])
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            }
            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                try {
                    // A downloads id must be a plain number to become the row id on the public
                    // downloads Uri; any other id throws NumberFormatException and gives null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.parseLong(documentId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            // For the media provider the part after the colon is the row id, bound to the _ID test
            // on the external images table.
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                // "image:42"
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        // A content Uri that is not a document Uri is queried for its DATA column directly.
        return getDataColumn(context, uri, null, null);
    }

    /**
     * Returns the DATA value of the first row, or null when the cursor is null or empty, the
     * column is absent, or the query throws a RuntimeException, which is logged.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "getDataColumn", "cannot resolve " + uri + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
