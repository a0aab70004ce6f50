/*
 * Prepares and sends one photo. doInBackground decodes it at a reduced sample size, scales it to
 * fit maxWidth by maxHeight and compresses it to JPEG bytes. onPostExecute, on the main thread,
 * wraps those bytes with the upload form's fields and posts them to the form's target. A read
 * failure or an unusable form ends in a generic HubError sent to the delegate.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a photo to the upload form the hub handed out when the photo was reserved:
 * {"target": upload URL, "file_param": name of the file field, "params": {form fields, "key"}}.
 * The photo (a file path or a content/file URI) is scaled down in the background to fit the
 * maximum size and sent as a JPEG in a multipart form post; the delegate hears the outcome.
 */
public class ImageUploadTask extends AsyncTask<String, Void, byte[]> {

    private static final String TAG = ImageUploadTask.class.getSimpleName();
    /**
     * JPEG quality on the 0–100 scale that Bitmap.compress takes.
     */
    private static final int JPEG_QUALITY = 85;

    private final int maxWidth;
    private final int maxHeight;
    private final JSONObject uploadForm;
    private final HttpClientResultCallback delegate;

    public ImageUploadTask(int maxWidth, int maxHeight, JSONObject uploadForm, HttpClientResultCallback delegate) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.uploadForm = uploadForm;
        this.delegate = delegate;
    }

    @Override
    protected byte[] doInBackground(String... paths) {
        if (paths == null || paths.length == 0 || paths[0] == null) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass reads only the image size, without allocating pixels.
            decode(paths[0], bounds);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while halving again would still reach the limit. For a
            // 4000x3000 photo and an 800x600 limit it stops at 4 (4000/8=500 < 800 and 3000/8=375
            // < 600), which decodes about 1000x750.
            while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth
                    || bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
            // The stream is opened again because the bounds pass has consumed the first one.
            Bitmap bitmap = decode(paths[0], options);
            if (bitmap == null) {
                return null;
            }
            // An exact fit that never enlarges: for the 1000x750 decode above, min(800/1000,
            // 600/750) gives 0.8, and so 800x600.
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
            if (scale < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                // createScaledBitmap can return the source itself, which must not be recycled
                // before it is compressed.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            bitmap.recycle();
            return out.toByteArray();
        } catch (IOException e) {
            CCLogger.error(TAG, "doInBackground", "could not read photo " + paths[0], e);
            return null;
        }
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
        InputStream in = open(path);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static InputStream open(String path) throws IOException {
        Uri uri = Uri.parse(path);
        // A string without a scheme is taken as a plain file path, and a file URI is read by its
        // path. Any other scheme, such as content, goes through the ContentResolver.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getScheme() == null ? path : uri.getPath());
        }
        InputStream in = ApplicationDelegate.getContext().getContentResolver().openInputStream(uri);
        // The resolver may return null, which becomes an IOException so that doInBackground logs
        // it and returns null.
        if (in == null) {
            throw new IOException("no content at " + path);
        }
        return in;
    }

    @Override
    protected void onPostExecute(byte[] imageData) {
        if (imageData == null) {
            fail("The photo could not be read.");
            return;
        }
        try {
            RequestParams params = ImageUploader.getRequestParams(imageData, uploadForm);
            // The URL comes from "target", with "url" as the fallback.
            String target = uploadForm.optString("target", uploadForm.optString("url", null));
            CompassHttpClient.getInstance().uploadFile(target, params, delegate);
        } catch (JSONException e) {
            CCLogger.error(TAG, "onPostExecute", "unusable upload form " + uploadForm, e);
            fail(e.getMessage());
        }
    }

    /**
     * Reports a GENERIC_EXCEPTION HubError with the given message; it does nothing when there is
     * no delegate.
     */
    private void fail(String message) {
        if (delegate != null) {
            HubError error = new HubError();
            error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
            error.setHubErrorMessage(message);
            delegate.didFinishWithError(error);
        }
    }
}
