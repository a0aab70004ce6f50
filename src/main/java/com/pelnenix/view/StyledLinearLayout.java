/*
 * Makes a LinearLayout themeable. The constructor maps the backgroundStyle attribute to the
 * BACKGROUND key, and StyleManager stores its colour resource id and registers the layout for
 * theme broadcasts. refreshThemeValues then reapplies that colour through the view's Resources
 * whenever the theme changes.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * LinearLayout whose background colour (app:backgroundStyle, a colour resource) follows the
 * event theme.
 */
public class StyledLinearLayout extends LinearLayout implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        SparseArray<Integer> style = new SparseArray<>();
        style.put(R.styleable.StyledLinearLayout_backgroundStyle, StyleConstants.BACKGROUND);
        styleValues = StyleManager.initializeStyle(context,
                context.obtainStyledAttributes(attrs, R.styleable.StyledLinearLayout), this, style);
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // Skipped in the layout editor, so the preview keeps the background the layout declares.
        if (!isInEditMode()) {
            StyleManager.loadTheme(this, styleValues);
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        // loadTheme applies the image before the background colour, so a stored background colour
        // replaces this drawable.
        setBackground(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }
}
