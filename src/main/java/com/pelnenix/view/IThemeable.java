package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/**
 * A view whose colours and images come from the event theme. StyleManager calls
 * refreshThemeValues on every live themeable when the theme changes.
 */
public interface IThemeable {

    /** Re-reads the themed colours and images and applies them to the view. */
    void refreshThemeValues();

    /** Shows a themed image (for an image view: its image). */
    void setThemedImage(Drawable image);

    /** The themed image currently shown, or null. */
    Drawable getThemedImage();
}
