/*
 * Wraps a drawable resource id as a loadable with no URL or file, so handlers set the resource
 * directly instead of loading it. Tint flag and colour are plain settable fields.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * A drawable resource as a loadable (e.g. a placeholder image).
 */
public class ResLoadable implements ILoadable {

    private final int resourceId;
    private boolean tintable;
    private int themedTintColor;

    public ResLoadable(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Marks the resource as an icon that takes the theme tint. */
    public void setIcon(boolean icon) {
        this.tintable = icon;
    }

    @Override
    public String getAssetUrl() {
        return null;
    }

    @Override
    public String getAssetPath() {
        return null;
    }

    @Override
    public String getAbsolutePath() {
        return null;
    }

    @Override
    public boolean exists() {
        // With id 0 the loadable counts as missing: BitmapHandler then finds no file or URL and
        // shows the placeholder.
        return resourceId != 0;
    }

    @Override
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public boolean isTintable() {
        return tintable;
    }

    @Override
    public int getThemedTintColor() {
        return themedTintColor;
    }

    @Override
    public void setThemedTintColor(int color) {
        this.themedTintColor = color;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the id, so two instances of one id compare equal whatever
        // their tint flag or colour.
        return o instanceof ResLoadable && ((ResLoadable) o).resourceId == resourceId;
    }

    @Override
    public int hashCode() {
        return resourceId;
    }

    @Override
    public String toString() {
        return "ResLoadable{" + resourceId + "}";
    }
}
