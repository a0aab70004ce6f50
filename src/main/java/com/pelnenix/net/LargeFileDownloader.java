/*
 * Streams an HTTP resource to a local file on the calling thread. When a delegate is set, it gets
 * a begin call and percent updates only when the whole percent changes. It then gets 100 and
 * complete, or a single error call on a non-2xx status, an I/O failure or cancellation. The
 * AtomicBoolean can be shared so that another thread stops the copy between reads.
 */
package com.pelnenix.net;

import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a URL to a local file on the calling thread, reporting begin, percent, and complete
 * or error to the delegate. A set cancel flag stops the download with the error "download
 * stopped"; the partial file is then left in place.
 */
public class LargeFileDownloader {

    private static final String TAG = LargeFileDownloader.class.getSimpleName();
    /**
     * Applied both to connecting and to each read: 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final String pathRemote;
    private final String pathLocal;
    /**
     * Checked before each buffer is written; the caller may hold the same flag and set it to stop.
     */
    private final AtomicBoolean cancel;
    private ILongRunningProcessDelegate delegate;

    public LargeFileDownloader(String pathRemote, String pathLocal) {
        this(pathRemote, pathLocal, new AtomicBoolean(false));
    }

    public LargeFileDownloader(String pathRemote, String pathLocal, AtomicBoolean cancel) {
        this.pathRemote = pathRemote;
        this.pathLocal = pathLocal;
        // A null flag is replaced by one nobody else holds, so that download cannot be stopped
        // from outside.
        this.cancel = cancel != null ? cancel : new AtomicBoolean(false);
    }

    public void setDelegate(ILongRunningProcessDelegate delegate) {
        this.delegate = delegate;
    }

    public String getPathLocal() {
        return pathLocal;
    }

    /** Downloads the file; returns the local path, or null when the download failed or was stopped. */
    public String downloadFile() {
        if (delegate != null) {
            delegate.processDidBeginTask(this, "Downloading " + pathRemote);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(pathRemote).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            // Non-2xx statuses become an IOException and take the same error path as network
            // failures; a 404 reports "HTTP 404 for" followed by the URL.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + pathRemote);
            }
            // -1 when the server sends no length; then every update reports 0 percent until the
            // final 100.
            long total = connection.getContentLength();
            File file = new File(pathLocal);
            File parent = file.getParentFile();
            // Missing parent directories are created first; if that fails, opening the
            // FileOutputStream throws an IOException.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            long received = 0;
            int lastPercent = -1;
            try {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Cancellation is only seen after a read returns, so a blocked read can delay
                    // it up to the read timeout.
                    if (cancel.get()) {
                        CCLogger.warn(TAG, "downloadFile", "download stopped: " + pathRemote);
                        if (delegate != null) {
                            delegate.processDidError(this, "download stopped", null);
                        }
                        return null;
                    }
                    out.write(buffer, 0, read);
                    received += read;
                    // received * 100 is computed in long to avoid overflow; 5,000 of 20,000 bytes
                    // gives 25, and truncation makes 99.9% report 99.
                    int percent = total > 0 ? (int) (received * 100 / total) : 0;
                    if (percent != lastPercent && delegate != null) {
                        lastPercent = percent;
                        delegate.processDidUpdateToPercentComplete(this, percent);
                    }
                }
            } finally {
                // Closed in this finally so that the return on cancellation also releases both
                // streams.
                out.close();
                in.close();
            }
            if (delegate != null) {
                // A final 100 is sent even when the length was unknown and every update stayed at
                // 0.
                delegate.processDidUpdateToPercentComplete(this, 100);
                delegate.processDidComplete(this, "Downloaded " + pathRemote);
            }
            return pathLocal;
        } catch (IOException e) {
            CCLogger.error(TAG, "downloadFile", "failed to download " + pathRemote, e);
            if (delegate != null) {
                delegate.processDidError(this, e.getMessage(), e);
            }
            return null;
        } finally {
            if (connection != null) {
                // Runs on success, error and cancellation alike.
                connection.disconnect();
            }
        }
    }
}
