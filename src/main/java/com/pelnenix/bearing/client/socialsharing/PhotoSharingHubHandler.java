/*
 * Uploads a CompassItem's photo in three chained steps. First a POST reserves a photo record, then
 * the image goes to the returned upload form through ImageUploader, and finally FinalizePhotoTask
 * runs against the finish target. Each step starts from the previous step's success callback.
 * Failures mark the item UPLOADING_FAILED and pass a HubError to the delegate. Helpers read a
 * thumbnail URL, poll it until it is served as JPEG, and update an existing photo through
 * CompassHubHandler.
 */
package com.pelnenix.bearing.client.socialsharing;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSharingHubHandler {
    public static final String TAG = PhotoSharingHubHandler.class.getSimpleName();

    /**
     * Used only by update.
     */
    private CompassHubHandler handler = new CompassHubHandler();
    /**
     * Delay between thumbnail probes, in milliseconds.
     */
    private int WAIT_TIME = 5000;
    /**
     * Cap on extra probes in waitForThumbnail.
     */
    private int MAX_ATTEMPTS = 6;

    private Event event;

    /**
     * Package-visible state read by waitForThumbnail: attempts counts probes so far and
     * thumbnailUrl is the address probed.
     */
    int attempts;
    String thumbnailUrl;

    public PhotoSharingHubHandler() {
        event = Event.getSelectedEvent();
    }

    public void add(final CompassItem compassItem, final HttpClientResultCallback delegate) {
        // A null item is logged, and the delegate hears nothing.
        if (compassItem == null) {
            CCLogger.error(TAG, "add", "Could not add photo. compassItem is not defined.");
            return;
        }

        // Logged-out users get the item marked failed, but the delegate is not called.
        if(!AuthenticationHelper.isAuthenticated()) {
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            CCLogger.warn(TAG, "add", "Could not add photo.  User is not logged in! compassItem=" + compassItem);
            return;
        }

        final CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);

        // Offline, the item is marked failed and only a warning is logged; no request is made.
        if(!NetworkAvailabilityCheck.isNetworkAvailable()) {
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            CCLogger.warn(TAG, "add",
                    "Could not add photo.  Device is not online! compassItem=" + compassItem);
        } else {
            reserveSpot(builder, compassItem, delegate);
        }
    }

    private void reserveSpot(CompassUriBuilder builder, final CompassItem compassItem, final HttpClientResultCallback delegate) {
        String url = builder.toString();

        // The delegate's start signal comes from this first request, so later steps do not repeat
        // it.
        HttpClientResultCallback reserveCallback = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                if (delegate != null) {
                    delegate.didStartRequest();
                }
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                if(DebugConstants.DEBUG)
                    CCLogger.log(TAG, "reserveSpot : didFinishRequest", String.format("Reserve finished with result = %s", result));
                // The reservation response body carries the ids and forms that the upload step
                // needs.
                uploadPhoto(result, compassItem, delegate);
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                if (delegate != null) {
                    delegate.didFinishWithError(hubError);
                }
            }
        };

        try {

            // Body shape: {"photo": {caption, entity_type, entity_oid}, "access_token"}.
            // EntityMetadata maps the item's table name to its model class name for entity_type.
            JSONObject postData = new JSONObject();
            JSONObject photo = new JSONObject();
            photo.put("caption", compassItem.getMessage());
            photo.put("entity_type", EntityMetadata.modelClassNameForTableName(compassItem.getEntityTableName()));
            photo.put("entity_oid", compassItem.getEntityRecordOid());
            postData.put("photo", photo);
            postData.put("access_token", AuthenticationHelper.getLocalAccessToken());

            CompassHttpClient.getInstance().post(url, postData, reserveCallback);

        }catch(Exception e) {
            // A failure building or sending the request is only logged here; item status and
            // delegate are left unchanged.
            CCLogger.error(TAG, "reserveSpot", String.format("Exception occurred while reserving spot for photo, message : %s", e.getMessage()), e);
        }
    }

    private void uploadPhoto(Object result, final CompassItem compassItem, final HttpClientResultCallback delegate) {
        if(result == null)
            CCLogger.error(TAG, "uploadPhoto", "Unable to upload photo, no results");
        try {
            if(DebugConstants.DEBUG)
                CCLogger.log(TAG, "uploadPhoto", String.format("Result : %s", result.toString()));
            // A non-JSONObject result throws ClassCastException, which the generic catch handles
            // like a missing key.
            JSONObject body = (JSONObject)result;
            // Expects photo.oid, _upload_form and _finish_form.target. Any missing key throws
            // JSONException, which is caught below: the item is marked failed and the delegate told.
            final String oid = body.getJSONObject("photo").getString("oid");
            JSONObject uploadForm = body.getJSONObject("_upload_form");
            final String finishTarget = body.getJSONObject("_finish_form").getString("target");

            HttpClientResultCallback uploadCallback = new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {}

                @Override
                public void didFinishWithError(HubError hubError) {
                    compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                    if (delegate != null) {
                        delegate.didFinishWithError(hubError);
                    }
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                    if(DebugConstants.DEBUG)
                        CCLogger.log(TAG, "uploadPhoto : didFinishRequest", String.format("Upload finished with result = %s", result));
                    // The oid and finish target come from the reservation response and are
                    // captured as finals for this callback.
                    finalizePhoto(finishTarget, oid, compassItem, delegate);
                }
            };

            // When the path is empty ImageUploader starts nothing, and neither callback fires.
            if (compassItem != null) {
                ImageUploader.upload(uploadForm, compassItem.getAttachmentPath(), uploadCallback);
            }

        } catch(Exception e) {
            CCLogger.error(TAG, "uploadPhoto", String.format("Exception occurred while uploading photo, message : %s", e.getMessage()), e);
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            if (delegate != null) {
                delegate.didFinishWithError(new HubError());
            }
        }
    }

    private void finalizePhoto(String finishTarget, String oid, CompassItem compassItem, HttpClientResultCallback delegate) {
        if(DebugConstants.DEBUG)
            CCLogger.log(TAG, "finalizePhoto", String.format("finishTarget : %s, oid : %s", finishTarget, oid));

        // The task is given this handler, so it can use the thumbnail helpers and fields.
        new FinalizePhotoTask(this, compassItem, oid, finishTarget, delegate).execute();
    }

    final String parseThumbnailUrl(JSONObject result) {
        String thumbnailUrl = null;
        try {
            // Reads photo.asset_thumb_url and passes it through BucketUtil. A missing key is
            // logged and gives null.
            String url = result.getJSONObject("photo").getString("asset_thumb_url");
            thumbnailUrl = BucketUtil.parseThumbBucketFlag(url);
        } catch (JSONException e) {
            CCLogger.error(TAG, "parseThumbnailUrl", String.format("Exception occurred while parsing thumbnail url, message: %s", e.getMessage()), e);
        }
        return thumbnailUrl;
    }

    public static boolean isJPEG(String contentType) {
        // Exact match only, so null or any other string, including one with parameters after the
        // type, counts as not JPEG.
        return (contentType != null && contentType.equals("image/jpeg"));
    }

    /**
     * A HEAD request fetches only headers. This is blocking network I/O, so it must not run on the
     * main thread.
     */
    public static String getContentType(String thumbnailUrl) throws MalformedURLException, IOException {
        URL url = new URL(thumbnailUrl);
        HttpURLConnection conn = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
        conn.setRequestMethod("HEAD");
        conn.connect();
        return conn.getContentType();
    }

    /**
     * A probe error is logged and leaves contentType null, which counts as not JPEG, so polling
     * goes on.
     */
    final void waitForThumbnail() {
        String contentType = null;
        try {
            contentType = getContentType(thumbnailUrl);
            if(DebugConstants.DEBUG)
                CCLogger.log(TAG, "waitForThumbnail", String.format("Actual content type: %s", contentType));
        } catch (MalformedURLException e) {
            CCLogger.error(TAG, "waitForThumbnail", String.format("Malformed url: %s", e.getMessage()), e);
        } catch (IOException e) {
            CCLogger.error(TAG, "waitForThumbnail", String.format("IOException: %s", e.getMessage()), e);
        }

        // Poll until the thumbnail is served as a JPEG or the attempts run out
        if(attempts++ < MAX_ATTEMPTS && !isJPEG(contentType)) {
            // An interrupt during the sleep ends polling quietly.
            try {Thread.sleep(WAIT_TIME); waitForThumbnail(); } catch (InterruptedException ie) {}
        }
    }

    public void update(final CompassItem compassItem, final HttpClientResultCallback delegate) {
        // Sends the item through CompassHubHandler.doUpdate to the upload URL with the item's oid
        // appended. Logged out gives only a warning, and a null item does nothing; in both cases
        // the delegate is not called.
        if(AuthenticationHelper.isAuthenticated() && compassItem != null) {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
            builder.appendEncodedPath(compassItem.getOid());
            handler.doUpdate(builder.toString(), compassItem, delegate);
        } else if(compassItem != null) {
            CCLogger.warn(TAG, "update", "could not update compass item.  user is not logged in! compassItem=" + compassItem);
        }
    }
}
