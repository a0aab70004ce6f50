package com.pelnenix.bearing.client.eventguide.gallery;

/**
 * How the gallery opens: a grid of thumbnails or a full-screen slideshow.
 */
public enum GalleryMode {
    GRID,
    DETAIL;

    /**
     * Case-insensitive; null or an unknown name gives null.
     */
    public static GalleryMode fromString(String name) {
        if (name != null) {
            for (GalleryMode mode : values()) {
                if (mode.name().equalsIgnoreCase(name)) {
                    return mode;
                }
            }
        }
        return null;
    }
}
