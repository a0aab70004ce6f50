/*
 * Tints a rating bar's stars by whose rating it holds. applyColors picks the filled-star colour
 * from the hasRated flag and sets colour filters on the progress drawable. It runs in each
 * constructor while the flag is still false, and again on every setHasRated call, so the colours
 * follow the latest flag.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.AttributeSet;

import com.pelnenix.bearing.R;

/**
 * Rating bar that shows whose rating it holds: the user's own rating (after setHasRated(true))
 * fills the stars in the highlight colour, an average rating in grey.
 */
public class StyledRatingBar extends AppCompatRatingBar {

    private boolean hasRated;

    public StyledRatingBar(Context context) {
        this(context, null);
    }

    public StyledRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColors();
    }

    public StyledRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyColors();
    }

    public void setHasRated(boolean hasRated) {
        this.hasRated = hasRated;
        applyColors();
    }

    private void applyColors() {
        int filled = getResources().getColor(hasRated ? R.color.list_section_header_base : R.color.cc_dark_grey);
        int empty = getResources().getColor(R.color.cc_light_grey);
        Drawable progress = getProgressDrawable();
        // A layered star drawable gets the empty colour on its background and secondary-progress
        // layers and the chosen colour on its progress layer. Any other drawable is tinted whole
        // in the filled colour.
        if (progress instanceof LayerDrawable) {
            LayerDrawable stars = (LayerDrawable) progress;
            tint(stars.findDrawableByLayerId(android.R.id.background), empty);
            tint(stars.findDrawableByLayerId(android.R.id.secondaryProgress), empty);
            tint(stars.findDrawableByLayerId(android.R.id.progress), filled);
        } else if (progress != null) {
            tint(progress, filled);
        }
    }

    private static void tint(Drawable drawable, int color) {
        if (drawable != null) {
            // SRC_ATOP keeps the star shape's alpha and replaces only its colour, so the tint
            // falls only where a star is drawn.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
