package com.pelnenix.bearing.client.util.resource.loadable;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.BucketUtil;

import java.io.File;

/**
 * A remote asset (image or document) with a local copy in an asset folder: the selected event's
 * asset folder (EVENT), the app's asset folder (APP), or the temporary folder when kept only for
 * the current use (inMemoryDir). Without an explicit asset path, the local path is the URL's
 * path with the bucket flag replaced by the bucket folder, e.g.
 * "http://host/events/E1/{bucket}/a.png" gives "events/E1/mdpi/a.png".
 */
public class ListLoadable implements ILoadable {

    private final String assetPath;
    private final String assetUrl;
    private final DBContext.DBContextType contextType;
    private final boolean inMemoryDir;
    private boolean icon;
    private int themedTintColor;

    public ListLoadable(String assetUrl) {
        this(null, assetUrl, DBContext.DBContextType.EVENT, false);
    }

    public ListLoadable(String assetPath, String assetUrl, DBContext.DBContextType contextType, boolean inMemoryDir) {
        this.assetPath = assetPath;
        this.assetUrl = assetUrl;
        this.contextType = contextType == null ? DBContext.DBContextType.EVENT : contextType;
        this.inMemoryDir = inMemoryDir;
    }

    /** Marks the asset as an icon, which takes the theme tint. */
    public void setIcon(boolean icon) {
        this.icon = icon;
    }

    public DBContext.DBContextType getContextType() {
        return contextType;
    }

    @Override
    public String getAssetUrl() {
        return assetUrl;
    }

    @Override
    public String getAssetPath() {
        return assetPath != null ? assetPath : pathFromUrl(assetUrl);
    }

    @Override
    public String getAbsolutePath() {
        String path = getAssetPath();
        String base = getBaseFolder();
        if (TextUtils.isEmpty(path) || base == null) {
            return null;
        }
        return new File(base, path).getAbsolutePath();
    }

    /** Folder the asset path is relative to. */
    protected String getBaseFolder() {
        if (inMemoryDir) {
            return FileManager.getTempAbsolutePath();
        }
        return contextType == DBContext.DBContextType.APP
                ? FileManager.getAssetAbsolutePath()
                : FileManager.getEventAssetAbsolutePath();
    }

    @Override
    public boolean exists() {
        String path = getAbsolutePath();
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }

    /** Deletes the local copy, so the next load fetches the asset again. */
    public boolean invalidate() {
        String path = getAbsolutePath();
        return path != null && new File(path).delete();
    }

    @Override
    public int getResourceId() {
        return 0;
    }

    @Override
    public boolean isTintable() {
        return icon;
    }

    @Override
    public int getThemedTintColor() {
        return themedTintColor;
    }

    @Override
    public void setThemedTintColor(int color) {
        this.themedTintColor = color;
    }

    /** The URL's path without the leading slash, bucket flag replaced by the bucket folder. */
    static String pathFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String path = Uri.parse(url.replace(BucketUtil.BUCKET_FLAG, BucketUtil.getResourceBucketDir())).getPath();
        if (path == null) {
            return null;
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.isEmpty() ? null : path;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ListLoadable other = (ListLoadable) o;
        return TextUtils.equals(assetUrl, other.assetUrl) && TextUtils.equals(getAssetPath(), other.getAssetPath())
                && contextType == other.contextType && inMemoryDir == other.inMemoryDir && icon == other.icon;
    }

    @Override
    public int hashCode() {
        return (assetUrl == null ? 0 : assetUrl.hashCode()) * 31 + (assetPath == null ? 0 : assetPath.hashCode());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{url=" + assetUrl + ", path=" + getAssetPath() + "}";
    }
}
