package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.util.StyleManager;

/**
 * Image view that shows an ILoadable through a loadable handler (a plain BitmapHandler when none
 * was set). Setting a different loadable (or a new tint) loads it; setting the one shown again does
 * nothing. The view follows theme changes (refreshThemeValues).
 */
public class LoadableImageView extends AppCompatImageView implements IThemeable {

    private ILoadableHandler handler;
    private ILoadable loadable;

    public LoadableImageView(Context context) {
        super(context);
        StyleManager.register(context, this);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        StyleManager.register(context, this);
    }

    public LoadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        StyleManager.register(context, this);
    }

    public void setBitmapHandler(ILoadableHandler handler) {
        this.handler = handler;
    }

    public ILoadableHandler getBitmapHandler() {
        if (handler == null) {
            handler = new BitmapHandler(getContext(), null);
        }
        return handler;
    }

    public ILoadable getLoadable() {
        return loadable;
    }

    /** Shows the loadable; null clears the image. The one already shown (same tint) is not reloaded. */
    public void setLoadable(ILoadable loadable) {
        if (loadable != null && loadable.equals(this.loadable)
                && loadable.getThemedTintColor() == this.loadable.getThemedTintColor() && getDrawable() != null) {
            return;
        }
        this.loadable = loadable;
        getBitmapHandler().load(loadable, this);
        // A subclass may adjust the new loadable's themed values (e.g. its tint) and reload it.
        refreshThemeValues();
    }

    /** Shows the loadable, reloading it even if it is the one shown. */
    public void load(ILoadable loadable) {
        this.loadable = loadable;
        getBitmapHandler().load(loadable, this);
    }

    @Override
    public void refreshThemeValues() {
        refreshThemeValues(false);
    }

    /** Reloads the current loadable when its themed values (e.g. tint) were modified. */
    public void refreshThemeValues(boolean modified) {
        if (modified && loadable != null) {
            getBitmapHandler().load(loadable, this);
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }
}
