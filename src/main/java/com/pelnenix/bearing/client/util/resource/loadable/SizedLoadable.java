/*
 * Decorates another loadable with a placeholder and a preferred maximum width and height. Every
 * asset query and the themed tint color are forwarded to the wrapped loadable, so the wrapper
 * names the same file and URL as it does, while the extra fields are read back by whatever loads
 * it. Equality and hashing cover the wrapped loadable and the two sizes, but not the placeholder.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Wraps a loadable with a placeholder shown until it loads and a preferred maximum size the
 * loader resizes the image to (a hint: the aspect ratio is kept).
 */
public class SizedLoadable implements ILoadable {

    private final ILoadable loadable;
    private final ILoadable placeholder;
    private final int preferredMaxWidth;
    private final int preferredMaxHeight;

    public SizedLoadable(ILoadable loadable, ILoadable placeholder, int preferredMaxWidth, int preferredMaxHeight) {
        this.loadable = loadable;
        this.placeholder = placeholder;
        this.preferredMaxWidth = preferredMaxWidth;
        this.preferredMaxHeight = preferredMaxHeight;
    }

    public ILoadable getLoadable() {
        return loadable;
    }

    public ILoadable getPlaceholder() {
        return placeholder;
    }

    public int getPreferredMaxWidth() {
        return preferredMaxWidth;
    }

    public int getPreferredMaxHeight() {
        return preferredMaxHeight;
    }

    @Override
    public String getAssetUrl() {
        return loadable.getAssetUrl();
    }

    @Override
    public String getAssetPath() {
        return loadable.getAssetPath();
    }

    @Override
    public String getAbsolutePath() {
        return loadable.getAbsolutePath();
    }

    @Override
    public boolean exists() {
        return loadable.exists();
    }

    @Override
    public int getResourceId() {
        return loadable.getResourceId();
    }

    @Override
    public boolean isTintable() {
        return loadable.isTintable();
    }

    @Override
    public int getThemedTintColor() {
        return loadable.getThemedTintColor();
    }

    @Override
    public void setThemedTintColor(int color) {
        // Writes through to the wrapped loadable, so the tint changes on that instance itself and
        // not only on this wrapper.
        loadable.setThemedTintColor(color);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SizedLoadable)) {
            return false;
        }
        SizedLoadable other = (SizedLoadable) o;
        // Two wrappers that differ only in their placeholder compare equal; a null or
        // non-SizedLoadable argument gives false.
        return loadable.equals(other.loadable) && preferredMaxWidth == other.preferredMaxWidth
                && preferredMaxHeight == other.preferredMaxHeight;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. Example: a wrapped hash of 10 with 100x50 gives 310 +
        // 700 + 50 = 1060; overflow just wraps.
        return loadable.hashCode() * 31 + preferredMaxWidth * 7 + preferredMaxHeight;
    }

    @Override
    public String toString() {
        return "SizedLoadable{" + loadable + ", " + preferredMaxWidth + "x" + preferredMaxHeight + "}";
    }
}
