/*
 * An image view that shows a launch item icon chosen by a string key, which
 * EventExtrasTabletAdapter sets on each bound row. setKey resolves the key to an ILoadable through
 * LaunchItem.getLoadable and replaces the current loadable only when it differs or its tint color
 * changed, so a recycled view given the same key does not reload. refreshThemeValues pushes the
 * event icons tint color onto a tintable loadable before delegating to the base refresh.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

/**
 * Custom image view that loads a launch item icon by its key.
 */
public class LaunchIconImageView extends LoadableImageView {
    private static boolean DEBUG = DebugConstants.DEBUG_LAUNCH_ICONS;
    private static String TAG = LaunchIconImageView.class.getSimpleName();
    private String key;
    
    public LaunchIconImageView(Context context) {
        this(context, null);
    }

    public LaunchIconImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LaunchIconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setKey(String key){
        if(DEBUG){
            CCLogger.log(TAG, "setKey", "Setting key to " + key);
        }
        this.key = key;
        // A null key only clears the field and leaves the current loadable in place; the tablet
        // adapter follows it with the base thumbnail loading.
        if(this.key != null){
            ILoadable oldLoadable = this.getLoadable();
            // The key is passed both as is and with an "ic_" prefix, so key "map" also looks up
            // "ic_map".
            ILoadable newLoadable = LaunchItem.getLoadable(this.key, "ic_" + this.key, getResources());
            // If it's the same loadable, and the color has changed, then set the loadable
            if(oldLoadable == null || !oldLoadable.equals(newLoadable) ) {
                if(DEBUG){
                    CCLogger.log(TAG, "refreshThemeValues", "Setting loadable - key = " + key + ", loadable = " + newLoadable);
                }
                this.setLoadable(newLoadable);
            } else if (oldLoadable.isTintable() && newLoadable.getThemedTintColor() != oldLoadable.getThemedTintColor()){
                this.setLoadable(newLoadable);
            }
        }
    }

    public String getKey(){
        return this.key;
    }

    @Override
    public String toString(){
        String str = "key=" + key;
        return super.toString() + "{" + str + "}";
    }

    /**
     * Sets the loadable's tint to the event icons tint color, but only if the
     * loadable is tintable and its tint differs.
     */
    @Override
    public void refreshThemeValues(){
        boolean modified = false;
        if(this.getLoadable() != null && this.getLoadable().isTintable()) {
            int currentTint = this.getLoadable().getThemedTintColor();
            int desiredTint = getResources().getColor(com.pelnenix.appGOz5rjFBqK.R.color.event_icons_tint);
            if(currentTint != desiredTint) {
                this.getLoadable().setThemedTintColor(desiredTint);
                modified = true;
            }
        }
        // The flag tells the base overload whether the tint was actually changed here.
        refreshThemeValues(modified);
    }
}
