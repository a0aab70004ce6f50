package com.pelnenix.bearing.client.util.file;

import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Paths relative to the asset root, and writing downloaded bytes to disk.
 */
public final class FilesystemUtil {

    private static final String TAG = FilesystemUtil.class.getSimpleName();

    private FilesystemUtil() {
    }

    /** The absolute path of a path relative to the asset root. */
    public static String getFullLocalPathFor(String relativePath) {
        if (relativePath == null) {
            return null;
        }
        String relative = relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
        return FileManager.getAssetAbsolutePath() + relative;
    }

    /** Writes the bytes to the path, creating its folder; false when writing fails. */
    public static boolean saveDataToFile(byte[] data, String path) {
        if (data == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            CCLogger.error(TAG, "saveDataToFile", "failed to write " + path, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // nothing left to do
                }
            }
        }
    }
}
