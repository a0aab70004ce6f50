package com.pelnenix.bearing.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;

import java.io.IOException;

/**
 * Decodes image files into bitmaps of a bounded size, upright (EXIF orientation applied).
 */
public class BitmapTransformer {
    private static final String TAG = BitmapTransformer.class.getSimpleName();

    /** Longest side of a thumbnail, in pixels. */
    public static final int THUMBNAIL_SIZE = 512;

    /** A thumbnail of the image file (longest side at most THUMBNAIL_SIZE), or null. */
    public static Bitmap getThumbnail(String path) {
        return getSizedBitmap(path, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    /**
     * The image file scaled to fit within maxWidth x maxHeight (aspect ratio kept, never scaled
     * up), or null when the file cannot be decoded. E.g. a 4000x3000 photo at 150x150 gives
     * 150x112.
     */
    public static Bitmap getSizedBitmap(String path, int maxWidth, int maxHeight) {
        if (TextUtils.isEmpty(path) || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            CCLogger.warn(TAG, "getSizedBitmap", "cannot decode " + path);
            return null;
        }

        int orientation = getExifRotation(path);
        boolean swapped = orientation == 90 || orientation == 270;
        int width = swapped ? bounds.outHeight : bounds.outWidth;
        int height = swapped ? bounds.outWidth : bounds.outHeight;

        // Power-of-two subsampling that keeps the decoded image at least the target size.
        int sample = 1;
        while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }

        float scale = Math.min(1f, Math.min((float) maxWidth / (swapped ? decoded.getHeight() : decoded.getWidth()),
                (float) maxHeight / (swapped ? decoded.getWidth() : decoded.getHeight())));
        if (scale >= 1f && orientation == 0) {
            return decoded;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(orientation);
        Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        if (result != decoded) {
            decoded.recycle();
        }
        return result;
    }

    /** Rotation in degrees (0, 90, 180, 270) recorded in the file's EXIF data. */
    static int getExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
