/*
 * Sends a photo file to a server-described upload form. upload starts an ImageUploadTask on a
 * background executor with fixed 1024 by 1024 limits. getRequestParams builds the multipart fields
 * for such a form from raw image bytes.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader {

    static final String TAG = ImageUploader.class.getSimpleName();

    /**
     * Copies every entry of the form's "params" object as a string field. The image bytes then go
     * under the field named by "file_param", with params.key as the file name. A missing "key"
     * throws JSONException.
     */
    static RequestParams getRequestParams(byte[] imageData, JSONObject uploadForm) throws JSONException{
        JSONObject params = uploadForm.optJSONObject("params");
        RequestParams requestParams = new RequestParams();
        Iterator<String> iter = params.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            requestParams.put(key, params.optString(key));
        }
        requestParams.put(uploadForm.optString("file_param"), new ByteArrayInputStream(imageData), params.getString("key"));
        return requestParams;
    }

    public static void upload(JSONObject uploadForm, String photoPath, HttpClientResultCallback delegate) {
        // The photo is always given a 1024 by 1024 size limit here.
        uploadPhoto(uploadForm, photoPath, delegate, 1024, 1024);
    }

    private static void uploadPhoto(JSONObject uploadForm, String photoPath, HttpClientResultCallback photoSharingDelegate, int maxWidth, int maxHeight) {
        // A null form or an empty path starts nothing, and the delegate is never called.
        if ((null != uploadForm) &&  !TextUtils.isEmpty(photoPath)) {

            // The task is run on THREAD_POOL_EXECUTOR instead of the default serial executor, so
            // uploads do not wait behind other AsyncTasks.
            ImageUploadTask task = new ImageUploadTask(maxWidth, maxHeight, uploadForm, photoSharingDelegate);

            // background thread
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoPath);
        }

    }

}
