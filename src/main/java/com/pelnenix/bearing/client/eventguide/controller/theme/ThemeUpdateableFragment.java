package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A fragment that re-themes itself when the event theme changes ("com.pelnenix.themeUpdated")
 * while it is started.
 */
public abstract class ThemeUpdateableFragment extends Fragment {

    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                updateTheme();
            }
        }
    };

    /**
     * Applies the current theme to this fragment's views.
     */
    protected abstract void updateTheme();

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(themeReceiver, new IntentFilter("com.pelnenix.themeUpdated"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(themeReceiver);
    }
}
