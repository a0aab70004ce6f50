/*
 * Fetches remote images into their local files on one background thread, so downloads run strictly
 * one after another. requestImage records each destination path in a shared pending set under that
 * set's lock, which turns away a second request for a path still queued or running. The worker
 * task removes the path when it is done and sends a local broadcast if the set is then empty and
 * some download since the last broadcast succeeded. download writes to a sibling temporary file
 * and moves it onto the destination only after a successful, non-empty fetch.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images (e.g. theme images) to their local copy, one at a time on a background
 * thread. A loadable already queued is not queued twice. When the queue has drained and at least
 * one image arrived, "com.pelnenix.themeUpdated" is broadcast so themed views reload.
 */
public class ImageRequestManager {
    private static final String TAG = ImageRequestManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    /**
     * Created lazily by getInstance, whose class lock keeps two threads from creating separate
     * instances.
     */
    private static ImageRequestManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the destination paths that are queued or running. It is keyed by path, so two
     * loadables with the same local file count as one request. Its lock also guards
     * downloadedSinceBroadcast.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * Set when any download succeeds and cleared when a broadcast is due, so a batch in which
     * every download fails sends nothing.
     */
    private boolean downloadedSinceBroadcast;

    public static synchronized ImageRequestManager getInstance() {
        if (instance == null) {
            instance = new ImageRequestManager();
        }
        return instance;
    }

    /** Queues the download of the loadable's URL to its local path. Returns false if nothing was queued. */
    public boolean requestImage(final ILoadable loadable) {
        if (loadable == null || TextUtils.isEmpty(loadable.getAssetUrl()) || loadable.getAbsolutePath() == null) {
            return false;
        }
        final String destination = loadable.getAbsolutePath();
        synchronized (pending) {
            // add returns false when the path is already pending, which tells the caller that
            // nothing was queued.
            if (!pending.add(destination)) {
                return false;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = download(BucketUtil.parseBucketFlag(loadable.getAssetUrl()), new File(destination));
                boolean drained;
                synchronized (pending) {
                    pending.remove(destination);
                    // Example: three downloads are pending; the first succeeds and the other two
                    // fail. When the third finishes the set is empty and the flag is still true,
                    // so one broadcast goes out.
                    downloadedSinceBroadcast |= ok;
                    drained = pending.isEmpty() && downloadedSinceBroadcast;
                    if (drained) {
                        downloadedSinceBroadcast = false;
                    }
                }
                // The broadcast is sent after the lock is released, and it is skipped when no
                // context is available.
                if (drained && ApplicationDelegate.getContext() != null) {
                    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                            .sendBroadcast(new Intent("com.pelnenix.themeUpdated"));
                }
            }
        });
        return true;
    }

    /** Fetches url into destination (through a temporary file, so a failed fetch leaves no partial copy). */
    static boolean download(String url, File destination) {
        HttpURLConnection connection = null;
        File temp = new File(destination.getPath() + ".part");
        try {
            File parent = destination.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The fetch fails with an IOException, handled below, after 15 s without a connection
            // or 30 s without data.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                CCLogger.warn(TAG, "download", String.format("status %s for %s", status, url));
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            // An empty body, an old copy that cannot be deleted, or a failed rename all count as
            // failure. The old file is deleted first because renameTo may not replace an existing
            // file.
            if (temp.length() == 0 || (destination.exists() && !destination.delete()) || !temp.renameTo(destination)) {
                temp.delete();
                return false;
            }
            if (DEBUG) CCLogger.log(TAG, "download", "saved " + url + " to " + destination);
            return true;
        } catch (IOException e) {
            CCLogger.error(TAG, "download", "failed to download " + url, e);
            temp.delete();
            return false;
        } finally {
            if (connection != null) {
                // Runs on every return path, including the early return for a non-2xx status.
                connection.disconnect();
            }
        }
    }
}
