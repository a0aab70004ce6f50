package com.pelnenix.bearing.client.util.file;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's file areas and file operations. Everything lives under the app's files directory:
 * assets/ (events/&lt;oid&gt; holds each event's assets) and tmp/ (download archives).
 * Archive paths that are not files on disk are read from the app's bundled assets.
 */
public class FileManager {

    private static final String TAG = FileManager.class.getSimpleName();

    /** Space an unpack needs at least before it starts. */
    private static final long MIN_FREE_BYTES = 1024L * 1024L;

    private static final FileManager instance = new FileManager();

    public static FileManager getInstance() {
        return instance;
    }

    public static String getAppAbsoluteStoragePath() {
        return ApplicationDelegate.getContext().getFilesDir().getAbsolutePath();
    }

    /** The asset root, ending with a separator. */
    public static String getAssetAbsolutePath() {
        return getAppAbsoluteStoragePath() + "/assets/";
    }

    /** The download folder, ending with a separator. */
    public static String getTempAbsolutePath() {
        return getAppAbsoluteStoragePath() + "/tmp/";
    }

    public static String getEventAssetAbsolutePath(String eventOid) {
        return getAssetAbsolutePath() + "events/" + eventOid;
    }

    /** The asset folder of the selected event. */
    public static String getEventAssetAbsolutePath() {
        return getEventAssetAbsolutePath(Event.getSelectedEventOid());
    }

    /** Copies a file, creating the target's folder; returns the number of bytes copied. */
    public static long copy(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(from);
        try {
            return write(in, to);
        } finally {
            in.close();
        }
    }

    private static long write(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        long total = 0;
        try {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
        } finally {
            out.close();
        }
        return total;
    }

    /** Deletes a file or a folder with everything in it. */
    public boolean deleteDirectory(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return file.delete();
    }

    public boolean pathHasFreeSpace(String path) {
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file != null && file.getUsableSpace() >= MIN_FREE_BYTES;
    }

    /** Moves a file into place, replacing the target; falls back to copy and delete. */
    public boolean moveFileSafely(String fromPath, String toPath) {
        File from = new File(fromPath);
        File to = new File(toPath);
        if (!from.exists()) {
            return false;
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (to.exists()) {
            to.delete();
        }
        if (from.renameTo(to)) {
            return true;
        }
        try {
            copy(from, to);
            from.delete();
            return true;
        } catch (IOException e) {
            CCLogger.error(TAG, "moveFileSafely", "failed to move " + fromPath + " to " + toPath, e);
            return false;
        }
    }

    public String unzipZipArchiveFromPathToPathWithTargetFilename(String zipPath, String destinationFolder, String targetFilename) {
        return unzipZipArchiveFromPathToPathWithTargetFilename(zipPath, destinationFolder, targetFilename, true, null);
    }

    /**
     * Extracts the first file of the archive as destinationFolder/targetFilename. Returns the
     * target file name, or null when the archive cannot be read or holds no file.
     */
    public String unzipZipArchiveFromPathToPathWithTargetFilename(String zipPath, String destinationFolder, String targetFilename,
                                                                  boolean overwrite, ILongRunningProcessDelegate delegate) {
        File target = new File(destinationFolder, targetFilename);
        if (!overwrite && target.exists()) {
            return targetFilename;
        }
        ProgressStream in = null;
        try {
            in = open(zipPath, delegate);
            ZipInputStream zip = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    new File(destinationFolder).mkdirs();
                    write(zip, target);
                    in.finish();
                    return targetFilename;
                }
            }
            CCLogger.warn(TAG, "unzipWithTargetFilename", "no file in archive " + zipPath);
        } catch (IOException e) {
            CCLogger.error(TAG, "unzipWithTargetFilename", "failed to unzip " + zipPath, e);
            if (delegate != null) {
                delegate.processDidError(this, e.getMessage(), e);
            }
        } finally {
            closeQuietly(in);
        }
        return null;
    }

    /**
     * Extracts every entry of the archive below destinationFolder. Existing files are replaced
     * only when overwrite is true. Returns the destination folder, or null on failure.
     */
    public String unzipZipArchiveFromPathToPath(String zipPath, String destinationFolder, boolean overwrite,
                                                ILongRunningProcessDelegate delegate) {
        if (zipPath == null || destinationFolder == null) {
            return null;
        }
        ProgressStream in = null;
        try {
            in = open(zipPath, delegate);
            ZipInputStream zip = new ZipInputStream(in);
            File root = new File(destinationFolder);
            String rootPath = root.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(root, entry.getName());
                if (!out.getCanonicalPath().startsWith(rootPath)) {
                    throw new IOException("archive entry outside the destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else if (overwrite || !out.exists()) {
                    out.getParentFile().mkdirs();
                    write(zip, out);
                }
            }
            in.finish();
            return destinationFolder;
        } catch (IOException e) {
            CCLogger.error(TAG, "unzipZipArchiveFromPathToPath", "failed to unzip " + zipPath, e);
            if (delegate != null) {
                delegate.processDidError(this, e.getMessage(), e);
            }
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** Opens a file on disk, or else a bundled asset of that path. */
    private ProgressStream open(String path, ILongRunningProcessDelegate delegate) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            return new ProgressStream(new FileInputStream(file), file.length(), delegate);
        }
        Context context = ApplicationDelegate.getContext();
        InputStream asset = context.getAssets().open(path);
        return new ProgressStream(asset, asset.available(), delegate);
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }

    /** Reports the share of the archive read so far to the delegate. */
    private class ProgressStream extends FilterInputStream {
        private final long total;
        private final ILongRunningProcessDelegate delegate;
        private long read;
        private int lastPercent = -1;

        ProgressStream(InputStream in, long total, ILongRunningProcessDelegate delegate) {
            super(in);
            this.total = total;
            this.delegate = delegate;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b != -1) {
                advance(1);
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            int n = super.read(buffer, offset, count);
            if (n > 0) {
                advance(n);
            }
            return n;
        }

        private void advance(int n) {
            read += n;
            if (total > 0) {
                report((int) Math.min(100, read * 100 / total));
            }
        }

        void finish() {
            report(100);
        }

        private void report(int percent) {
            if (delegate != null && percent != lastPercent) {
                lastPercent = percent;
                delegate.processDidUpdateToPercentComplete(FileManager.this, percent);
            }
        }
    }
}
