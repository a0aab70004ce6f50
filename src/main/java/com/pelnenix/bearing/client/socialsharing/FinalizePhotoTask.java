/*
 * Runs after the photo bytes are uploaded. doInBackground builds the finish body, sends it with a
 * blocking PUT, and on success records the thumbnail URL on the PhotoSharingHubHandler before
 * re-keying the item. onPostExecute then reports the outcome on the main thread and sets the item
 * to UPLOADING_FAILED on any error. The handler's thumbnailUrl and attempts fields are written
 * from here, so this task and that handler share that state.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last step of a photo share: tells the hub the upload is complete (PUT to the finish form's
 * target with {"photo": {"caption"}, "access_token"}), which answers
 * {"photo": {"oid", "asset_thumb_url", ..}}; then waits until the hub serves the thumbnail, and
 * marks the photo uploaded under its hub oid. The delegate hears the outcome on the main thread.
 */
public class FinalizePhotoTask extends AsyncTask<Void, Void, CompassHttpResult> {

    private static final String TAG = FinalizePhotoTask.class.getSimpleName();

    private final PhotoSharingHubHandler photoHandler;
    private final CompassItem compassItem;
    /**
     * The hub oid that the local item is re-keyed to once the upload is finalized.
     */
    private final String oid;
    private final String finishTarget;
    private final HttpClientResultCallback delegate;

    public FinalizePhotoTask(PhotoSharingHubHandler photoHandler, CompassItem compassItem, String oid,
                             String finishTarget, HttpClientResultCallback delegate) {
        this.photoHandler = photoHandler;
        this.compassItem = compassItem;
        this.oid = oid;
        this.finishTarget = finishTarget;
        this.delegate = delegate;
    }

    @Override
    protected CompassHttpResult doInBackground(Void... voids) {
        JSONObject body = new JSONObject();
        try {
            JSONObject photo = new JSONObject();
            photo.put("caption", compassItem != null ? compassItem.getMessage() : null);
            body.put("photo", photo);
            body.put("access_token", AuthenticationHelper.getLocalAccessToken());
        } catch (JSONException e) {
            // A JSON failure is only logged; the PUT still goes out with whatever the body holds.
            CCLogger.error(TAG, "doInBackground", e.getMessage(), e);
        }

        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPut(finishTarget, body);
        // On failure the item is left as it is here; onPostExecute marks it failed on the main
        // thread.
        if (result == null || result.getError() != null) {
            return result;
        }

        Object answer = result.getResult() != null ? result.getResult().getObject() : null;
        if (answer instanceof JSONObject) {
            photoHandler.thumbnailUrl = photoHandler.parseThumbnailUrl((JSONObject) answer);
            if (photoHandler.thumbnailUrl != null) {
                // attempts lives on the photo handler, so it is reset before waiting to make the
                // count start from zero for this photo.
                photoHandler.attempts = 0;
                photoHandler.waitForThumbnail();
            }
        }

        if (compassItem != null) {
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADED);
            // A failed re-key is only logged; the PUT already succeeded, so the result is still
            // returned as a success.
            try {
                compassItem.updateWithNewOid(oid);
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "doInBackground", "could not store the uploaded photo " + compassItem, e);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(CompassHttpResult result) {
        if (result == null || result.getError() != null) {
            if (compassItem != null) {
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            }
            if (delegate != null) {
                HubError error = result != null ? result.getError() : null;
                // A null result carries no hub error, so a generic one is made for the delegate.
                if (error == null) {
                    error = new HubError();
                    error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                    error.setHubErrorMessage("photo could not be finalized");
                }
                delegate.didFinishWithError(error);
            }
            return;
        }
        if (delegate != null) {
            // Success passes the finish answer's status, headers and parsed body through
            // unchanged.
            delegate.didFinishRequest(result.getStatusCode(), result.getHeaders(),
                    result.getResult() != null ? result.getResult().getObject() : null);
        }
    }
}
