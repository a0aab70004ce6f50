/*
 * Fetches a PDF asset into the event asset directory and hands its absolute path to the subclass
 * through onAssetReady. open() calls downloadAsset: if a non-empty file is already at the path,
 * open() calls onAssetReady at once. Otherwise, for a path ending in ".pdf", an HTTP GET runs,
 * usually with a spinning progress dialog, and onSuccess writes the bytes to that path before
 * calling onAssetReady. The canceled flag is shared between the dialog's cancel listener and both
 * callers of onAssetReady, and neither caller calls it once the flag is set.
 */
package com.pelnenix.bearing.client.navigator;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.SpinningProgressDialog;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResponseHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public abstract class PdfOpenManager {

    private static final String TAG = PdfOpenManager.class.getSimpleName();

    private final boolean DEBUG = DebugConstants.DEBUG_DOWNLOADER;

    private final String url;
    private final String relativePath;
    /**
     * Set only by the progress dialog's cancel listener and never cleared, so after one cancel
     * this instance no longer calls onAssetReady, whether from the download or from a later
     * open().
     */
    private final AtomicBoolean canceled = new AtomicBoolean();

    /**
     * The relative path comes from the ListLoadable built on the same url, so url and path must
     * describe the same asset.
     */
    public PdfOpenManager(String url) {
        this.url = url;
        ILoadable loadable = new ListLoadable(url);
        relativePath = loadable.getAssetPath();
    }

    public PdfOpenManager(Asset asset) {
        this.url = asset.getAssetUrl();
        relativePath = asset.getAssetPath();
    }

    /**
     * Returns true only if the asset is already on disk; otherwise starts the download
     * (for pdf assets) and returns false.
     */
    protected boolean downloadAsset(final Context context) {
        boolean alreadyDownloaded = false;
        // A null or empty path only logs an error; no request is made and the method returns
        // false.
        if(StringUtility.isNullOrEmpty(relativePath)) {
            CCLogger.error(TAG, "downloadAsset", "cannot download event without asset path.");
        } else {
            // Example: with an asset root of "/files/assets" and a relativePath of
            // "docs/guide.pdf", the file is expected at "/files/assets/docs/guide.pdf"; open()
            // rebuilds the same string.
            final String assetDownloadPath =
                String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath);
            File assetTempFile = new File(assetDownloadPath);

            // A zero-length file counts as missing, so an empty file left at the path is
            // downloaded again.
            if(!(assetTempFile.exists() && assetTempFile.length() > 0)) {

                // The dialog is created even when it is not shown, because onFinish dismisses it
                // either way.
                final SpinningProgressDialog progressDialog = new SpinningProgressDialog();
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        canceled.set(true);
                    }
                });

                // A context that is not a FragmentActivity gets no dialog, so that download cannot
                // be canceled. A path that is not requested below gets none either.
                if(context instanceof FragmentActivity && relativePath.endsWith(".pdf")) {

                    FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
                    progressDialog.setTitle(context.getString(R.string.dialog_downloading));
                    progressDialog.show(fm, "progress_indicator");
                }

                // For any other extension nothing is requested, so the method returns false and
                // onAssetReady is not called.
                if(relativePath.endsWith(".pdf")) {
                    Header[] headers = {
                        new BasicHeader("Accept", "application/pdf"),
                    };
                    CompassHttpClient.getInstance().get(url, headers,
                            new BinaryHttpResponseHandler(new String[] {
                                "application/pdf" }) {
                        {
                            // The instance initializer adds this handler to the shared RUNNING
                            // collection as it is built; onFinish removes it again.
                            CompassHttpResponseHandler.RUNNING.add(this);
                        }

                        @Override
                        public void onSuccess(int status, byte[] responseBody) {
                            // The bytes are saved even after a cancel; only the onAssetReady call
                            // is skipped.
                            FilesystemUtil.saveDataToFile(responseBody, assetDownloadPath);
                            if(!canceled.get()) {
                                onAssetReady(assetDownloadPath);
                            }
                        }

                        @Override
                        public void onFinish() {
                            // onFinish runs after both success and failure, so this is where the
                            // handler is deregistered and the dialog is closed.
                            CompassHttpResponseHandler.RUNNING.remove(this);
                            if(progressDialog != null) {
                                progressDialog.dismissAllowingStateLoss();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
                            if(DEBUG) {
                                CCLogger
                                    .warn(TAG, "downloadAsset", String
                                        .format("BinaryHttpResponseHandler.onFailure : Error occurred. Error message = %s",
                                            error.getLocalizedMessage()));
                            }
                            // The finally block makes the toast and error log happen even if the
                            // single-argument onFailure throws.
                            try {
                                onFailure(error);
                            } finally {
                                handleError(error.getLocalizedMessage(), error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error,
                                              String content) {
                            if(DEBUG) {
                                CCLogger
                                    .warn(TAG,
                                        "downloadAsset",
                                        String
                                            .format("BinaryHttpResponseHandler.onFailure : Error occurred. statusCode = %s, headers = %s, content = %s. Error message = %s",
                                                statusCode, headers, content,
                                                error.getLocalizedMessage()));
                            }
                            try {
                                onFailure(error);
                            } finally {
                                handleError(content, error);
                            }
                        }

                        // Shows the generic download-failure toast in the calling context and logs
                        // the url with the error's message.
                        private void handleError(String errorBody, Throwable error) {

                            String errorMessage =
                                context.getString(R.string.file_download_failure);
                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                            CCLogger
                                .error(
                                    TAG,
                                    "downloadAsset",
                                    String
                                        .format("BinaryHttpResponseHandler.handleError: Error occurred in downloading url = %s, Error message = %s",
                                            url, error.getLocalizedMessage()), error);
                        }
                    });
                }
            } else {
                alreadyDownloaded = true;
            }
        }
        return alreadyDownloaded;
    }

    public void open(Context context) {
        // When the file is already on disk, onAssetReady runs synchronously here; when a download
        // was started, it runs later from onSuccess instead.
        if(downloadAsset(context)) {
            final String assetDownloadPath =
                String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath);
            if(!canceled.get()) {
                onAssetReady(assetDownloadPath);
            }
        }
    }

    /**
     * Receives the absolute path of the saved file under the event asset directory.
     */
    public abstract void onAssetReady(String path);

}
