/*
 * Builds a scrolling column of switches in code, without a layout resource. The first switch turns
 * the overrides on or off as a whole. One further switch follows for each name in
 * DebugApplicationSettings.debugFeatureNames, checked from that feature's current override.
 * flagSwitch ties each switch to its setting through the feature argument, with null standing for
 * the master switch. Every toggle writes the setting and then saves. The fragment keeps no state
 * of its own, so the switches are read afresh each time the view is created.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.widget.BetterRecyclerView;
import com.pelnenix.bearing.widget.NavigableFragment;

/**
 * The diagnostic tools' feature flags (nx://debugFeatureFlags): a switch that makes
 * ApplicationSettings.isFeatureEnabled answer from the overrides, and one switch per feature that
 * can be overridden. Each change is saved at once.
 */
public class DebugFeatureFlagsFragment extends Fragment implements NavigableFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 16 dp converted to pixels for the screen's density; at a density of 2.0 this gives 32
        // pixels, and the int cast drops any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        // The master switch gets a null feature, which the listener in flagSwitch reads as a
        // change of the override flag rather than of one feature.
        layout.addView(flagSwitch(inflater.getContext(), getString(R.string.debug_feature_flags_override), null,
                DebugApplicationSettings.getOverrideFlags()));
        // The name is both the switch's label and the key its listener writes.
        for (String feature : DebugApplicationSettings.debugFeatureNames) {
            layout.addView(flagSwitch(inflater.getContext(), feature, feature,
                    DebugApplicationSettings.isOverriddenFeatureEnabled(feature)));
        }
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(layout);
        return scroll;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.diagnostic_tools_admin_tools_feature_flags);
    }

    /** A switch for the feature, or for the override itself when feature is null. */
    private static Switch flagSwitch(Context context, String title, final String feature, boolean checked) {
        Switch flag = new Switch(context);
        flag.setText(title);
        // The initial state is set before the listener is attached, so building the switch neither
        // writes nor saves anything.
        flag.setChecked(checked);
        flag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (feature == null) {
                    DebugApplicationSettings.setOverrideFlags(isChecked);
                } else {
                    DebugApplicationSettings.overrideFeatureFlag(feature, isChecked);
                }
                // Each single change is saved at once, so a toggle persists even if the screen is
                // left right away.
                DebugApplicationSettings.save();
            }
        });
        return flag;
    }

    @Override
    public BetterRecyclerView getRecycler() {
        // There is no list here, so no recycler is offered.
        return null;
    }
}
