package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image (or other asset) that can be shown or opened: a drawable resource, a file on the
 * device, or a remote URL whose copy is kept on the device. Handlers decide how to load it from
 * these properties.
 */
public interface ILoadable {

    /** Remote URL of the asset (may hold the bucket flag, see BucketUtil), or null. */
    String getAssetUrl();

    /** Path of the local copy relative to its asset folder, or null. */
    String getAssetPath();

    /** Absolute path of the local copy, or null when the asset has no local copy. */
    String getAbsolutePath();

    /** True when the local copy exists (non-empty), or the asset is a resource. */
    boolean exists();

    /** Drawable resource id, or 0 when the asset is not a resource. */
    int getResourceId();

    /** True for icons that take the theme's tint colour. */
    boolean isTintable();

    /** Tint colour applied to a tintable image; 0 means no tint. */
    int getThemedTintColor();

    void setThemedTintColor(int color);
}
