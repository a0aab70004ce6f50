/*
 * AppCompat button themed from two style values, a background colour resource and a text colour
 * resource, which StyleManager gathers in the constructor and refreshThemeValues applies. The
 * constructor applies them at once and onFinishInflate applies them again; in the editor preview
 * styleValues stays null and nothing is themed. The themed-image methods do nothing here.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledMaterialButton extends AppCompatButton implements IThemeable {

    protected SparseArray<Integer> styleValues;

    /**
     * Only the attribute-set constructor exists, so the button is built from XML or from an
     * attribute set.
     */
    public StyledMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            SparseArray<Integer> style = new SparseArray<>();
            style.put(R.styleable.StyledMaterialButton_backgroundStyle, StyleConstants.BACKGROUND);
            style.put(R.styleable.StyledMaterialButton_textStyle, StyleConstants.TEXT_COLOR);
            styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledMaterialButton), this, style);
            refreshThemeValues();
        }
    }

    /**
     * Takes a colour resource id, not a colour; the pressed state gets a darkened shade, while
     * focused and default keep the resolved colour.
     */
    public void setStyledBackgroundColor(int color) {
        int colorNormal = getResources().getColor(color);
        int colorDarker = RGBColor.darken(colorNormal);

        // Create a ColorStateList for the button's pressed, focused and default states
        ColorStateList colorStateList =
                new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_focused},
                                new int[]{}
                        },
                        new int[] {
                                colorDarker,
                                colorNormal,
                                colorNormal,

                        }
                );
        // State sets are matched in order and the empty set matches any state, so it has to stay
        // last as the default; the list is applied as a support tint over the background.
        setSupportBackgroundTintList(colorStateList);
    }

    public void setStyledDrawableLeft(int styledDrawableLeft) {
        // Needs a left compound drawable, since the entry is null when none is set; SRC_IN keeps
        // the drawable's shape and replaces its colour.
        Drawable drawableLeft = getCompoundDrawables()[0];
        drawableLeft.setColorFilter(getResources().getColor(styledDrawableLeft), PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if (!isInEditMode() && styleValues != null) {
            // Each value is a colour resource id looked up by StyleConstants key; a missing key
            // leaves that property untouched.
            if (styleValues.get(StyleConstants.BACKGROUND) != null) {
                setStyledBackgroundColor(styleValues.get(StyleConstants.BACKGROUND));
            }
            if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
                setTextColor(getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)));
            }
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        // this doesn't do anything because there is no image
    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }
}
