package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * An image with a progress spinner over it while the image is pending. The spinner hides as soon
 * as the image view receives a drawable; resetDrawableChangeCount shows it again for a new load.
 * The children are created here, so the layout tag needs no children.
 */
public class PendingImageLayout extends FrameLayout {

    private final ImageView imageView;
    private final ProgressBar progressBar;

    public PendingImageLayout(Context context) {
        this(context, null);
    }

    public PendingImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PendingImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageView = new PendingImageView(context);
        imageView.setAdjustViewBounds(true);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /** Starts a new pending load: the spinner shows. */
    public void resetDrawableChangeCount() {
        progressBar.setVisibility(VISIBLE);
    }

    void onDrawableChanged(Drawable drawable) {
        if (drawable != null) {
            progressBar.setVisibility(GONE);
        }
    }

    private class PendingImageView extends ImageView {
        PendingImageView(Context context) {
            super(context);
        }

        @Override
        public void setImageDrawable(Drawable drawable) {
            super.setImageDrawable(drawable);
            // Called from ImageView's constructor too, before the outer fields are set.
            if (progressBar != null) {
                onDrawableChanged(drawable);
            }
        }
    }
}
