package com.pelnenix.bearing.client.view.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.RGBColor;

public class ColorSetter {

    /**
     * Read once when the class loads, so the application context must already be available when
     * ColorSetter is first used.
     */
    public static final int COLOR_DARK = ApplicationDelegate.getContext()
            .getResources().getColor(R.color.cc_dark_grey);

    private int iconLabelColor = COLOR_DARK;
    private int backgroundColor = Color.WHITE;
    /**
     * Defaults to false to match the white default background. Only setBackgroundColor updates it,
     * so assigning backgroundColor any other way would leave it stale.
     */
    private boolean hasDarkBackground;
    private ColorSetterListener listener;

    /**
     * Sets a listener for post-color updates
     * @param listener the {@link ColorSetterListener} to notify
     */
    public void setListener(ColorSetterListener listener) {
        this.listener = listener;
    }

    /**
     * Will notify the listener that colors have been changed. Use this when
     * multiple colors have been updated and you want the listener to grab
     * updated colors only once.
     */
    public void notifyListener() {
        if(listener != null) {
            listener.notifyColorsUpdated();
        }
    }

    /**
     * Updates the color for all icons and labels
     * @param iconLabelColor {@link Integer} representing the color
     */
    public void setIconLabelColor(int iconLabelColor) {
        // Does not notify the listener; call notifyListener after a batch of changes.
        this.iconLabelColor = iconLabelColor;
    }

    /**
     * Gets the icon/label color
     * @return An {@link Integer} representing the icon/label color
     */
    public int getIconLabelColor() {
        return iconLabelColor;
    }

    /**
     * Updates the background color. Toggles pre-calculated dark to light state.
     * @param backgroundColor {@link Integer} representing the background color
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.hasDarkBackground = RGBColor.isDark(backgroundColor);
    }

    /**
     * Gets the background color
     * @return An {@link Integer} representing the background color
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Tints the drawable with the icon/label color
     *
     * @param image An {@link android.graphics.drawable.Drawable}
     */
    public void tintWithIconLabelColor(Drawable image) {
        if (image != null) {
            // MULTIPLY scales each channel of the image by this color: white pixels take the
            // color, black stays black.
            image.setColorFilter(iconLabelColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Tints the drawable with the color contrasting the background color
     *
     * @param image An {@link Drawable}
     */
    public void tintForBackground(Drawable image) {
        if (image != null) {
            image.setColorFilter(getBackgroundDependentColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Go and build a new selector and add it as the view's background
     * @param view the view to set the selector to
     */
    public void setSelectorBackground(View view) {

        // Add a custom selector to the button
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int [] {android.R.attr.state_pressed}, ApplicationDelegate.getContext().getResources().getDrawable(R.color.button_highlight));
        drawable.addState(new int [] {android.R.attr.state_focused}, ApplicationDelegate.getContext().getResources().getDrawable(R.color.button_highlight));
        // Masking with 0xffffff clears the alpha byte, so the default state is fully transparent
        // (0xFF336699 becomes 0x00336699). A StateListDrawable uses the first matching state, and
        // this empty set matches every state, so it must stay last.
        drawable.addState(new int [] {}, new ColorDrawable(getBackgroundColor() & 0xffffff));
        view.setBackground(drawable);
    }

    /**
     * Gets the color contrasting the background color
     * @return int a {@link Color} relative to the background (dark grey or white)
     */
    public int getBackgroundDependentColor() {
        return getBackgroundDependentColor(true);
    }

    /**
     * Gets the color relative to the background
     * @param isRelative true for the color contrasting the background,
     *                   false for the color matching it
     * @return int a {@link Color} relative to the background (dark grey or white)
     */
    public int getBackgroundDependentColor(boolean isRelative) {
        if(isRelative) {
            // Dark background gets white; anything else gets the dark grey.
            return hasDarkBackground ? Color.WHITE : COLOR_DARK;
        } else {
            return hasDarkBackground ? COLOR_DARK : Color.WHITE;
        }
    }

    public interface ColorSetterListener {
        void notifyColorsUpdated();
    }
}
