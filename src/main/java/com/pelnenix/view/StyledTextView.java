/*
 * A themeable TextView. The constructor maps backgroundStyle and textStyle to the BACKGROUND and
 * TEXT_COLOR keys, StyleManager records the colour resource ids that are set and registers the
 * view for theme broadcasts, and refreshThemeValues applies them through the view's Resources. An
 * attribute left unset stores nothing, so that colour stays as the layout gave it.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * TextView whose text colour (app:textStyle) and background colour (app:backgroundStyle) are
 * colour resources read through the theme, so they follow the event theme.
 */
public class StyledTextView extends AppCompatTextView implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledTextView(Context context) {
        this(context, null);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SparseArray<Integer> style = new SparseArray<>();
        style.put(R.styleable.StyledTextView_backgroundStyle, StyleConstants.BACKGROUND);
        style.put(R.styleable.StyledTextView_textStyle, StyleConstants.TEXT_COLOR);
        styleValues = StyleManager.initializeStyle(context,
                context.obtainStyledAttributes(attrs, R.styleable.StyledTextView), this, style);
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if (!isInEditMode()) {
            StyleManager.loadTheme(this, styleValues);
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        // The themed image becomes the left compound drawable at its intrinsic size, and the other
        // three sides are cleared.
        setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
    }

    @Override
    public Drawable getThemedImage() {
        return getCompoundDrawables()[0];
    }
}
