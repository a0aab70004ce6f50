package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.view.StyledImageView;

/**
 * Base of screens drawn over a full-screen background image, such as the tablet home screen. The
 * image is the event theme's "launch_background"; the view refreshes when the theme changes.
 */
public class FullScreenImageFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StyledImageView background = (StyledImageView) view.findViewById(R.id.cc_event_guide_launcher_background);
        background.setImageKey("launch_background");
        background.refreshThemeValues();
    }
}
