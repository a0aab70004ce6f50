package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This adapter does a few special things:
 *  1. If we are displaying a launch item, it loads the icon by its key (image_name)
 *  2. Other event extras are loaded by the base adapter
 */
public class EventExtrasTabletAdapter extends EventExtrasAdapter {
    private static boolean DEBUG = DebugConstants.DEBUG_LAUNCH_ICONS;
    private static String TAG = EventExtrasAdapter.class.getSimpleName();

    public EventExtrasTabletAdapter(Context context, Model<JSONArray> model,
                                    String[] keys, int[] ids, ImageBinder binder) throws RuntimeException {
        super(context, model, R.layout.list_item_event_extras_launch_item, keys, ids, binder);
    }

    @Override
    protected void loadThumbnail(LoadableImageView thumbnail, JSONObject json){
        // The launch item layout must supply a LaunchIconImageView, or this cast throws.
        LaunchIconImageView imageView = (LaunchIconImageView) thumbnail;
        if(isLaunchItem(json)){
            if(DEBUG) {
                CCLogger.log(TAG, "loadThumbnail", "Loading launch item");
            }
            String iconKey = null;
            try{
                // A missing image_name leaves iconKey null. setKey(null) then keeps whatever
                // loadable the view already has.
                iconKey = (String) json.get("image_name");
            } catch (JSONException e) {
                // ignore
            }
            imageView.setKey(iconKey);

        } else {
            if(DEBUG){
                CCLogger.log(TAG, "loadThumbnail", "Loading event extra");
            }
            // If we happen to be recycling a thumbnail, clear it back out
            imageView.setKey(null);
            super.loadThumbnail(thumbnail, json);
        }
    }

    private boolean isLaunchItem(JSONObject json){
        boolean isLaunchItem = false;
        try{
            // Rows from the static buildListItem have no launch_item key, so they count as
            // ordinary extras.
            isLaunchItem = json.getBoolean("launch_item");
        } catch (JSONException e){
            // ignore
        }
        return isLaunchItem;
    }
}
