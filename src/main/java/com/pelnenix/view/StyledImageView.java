/*
 * ImageView whose image and background come from themed style values. The three-argument
 * constructor pairs its styleable attributes with StyleConstants keys through StyleManager, and
 * onFinishInflate applies them via refreshThemeValues. When an image key is set,
 * refreshThemeValues instead asks ResourceProxy for that key's drawable; otherwise it loads the
 * style values and applies the optional tint as a colour filter. setThemedImage makes bitmap
 * images repeat when the tiled attribute is set.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * An override of ImageView that allows styling images by a key instead of using an R.drawable id. The keyed
 * image is loaded through ResourceProxy.
 */
public class StyledImageView extends ImageView implements IThemeable {

    /**
     * Chooses the loading path in refreshThemeValues; setting it does not reload the image, so
     * callers refresh afterwards.
     */
    private String imageKey;
    private boolean tiled;
    /**
     * Colour resource id, or -1 when the tint attribute is absent.
     */
    private int tint;

    protected SparseArray<Integer> styleValues;

    public StyledImageView(Context context) {
        super(context);
    }

    public StyledImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StyledImageView);
        tiled = typedArray.getBoolean(R.styleable.StyledImageView_tiled, false);
        tint = typedArray.getResourceId(R.styleable.StyledImageView_tint, -1);

        // Pairs each styleable index with the StyleConstants key it feeds; the values StyleManager
        // returns are kept in styleValues.
        SparseArray<Integer> style = new SparseArray<>();
        style.put(R.styleable.StyledImageView_imageKey, StyleConstants.IMAGE_KEY);
        style.put(R.styleable.StyledImageView_backgroundStyle, StyleConstants.BACKGROUND);
        styleValues = StyleManager.initializeStyle(getContext(), typedArray, this, style);
    }

    public void setImageKey(final String imageKey) {
        this.imageKey = imageKey;
    }

    public String getImageKey() {
        return this.imageKey;
    }

    @Override
    public void refreshThemeValues() {
        if (!isInEditMode()) {
            if (useStyleAttributes()) {
                StyleManager.loadTheme(this, styleValues);
                if (tint != -1) {
                    setColorFilter(getContext().getResources().getColor(tint));
                }
            } else {
                loadThemeWithFields();
            }
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        // Only bitmap images can tile; other drawables are set unchanged.
        if (image instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) image;
            if (tiled) {
                bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
                bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
            }
        }
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    private boolean useStyleAttributes() {
        return (imageKey == null);
    }

    private void loadThemeWithFields() {
        // Keyed drawables load only when the resources are a ResourceProxy; otherwise the current
        // image is left as it is.
        if (getResources() instanceof ResourceProxy) {
            final Drawable themedDrawable = ((ResourceProxy)getResources()).getDrawable(imageKey, this);
            setImageDrawable(themedDrawable);
        } 
    }
}
