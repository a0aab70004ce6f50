/*
 * Shows a label and a spinner whose two positions map to SYNC_RUNNING and SYNC_STOPPED, and turns
 * a selection into a stop or start of SynchronizationClient's sync. appliedChoice remembers the
 * last applied position. The spinner is restored to it when the view is rebuilt, and applyChoice
 * ignores a selection equal to it. Each selection first reaches
 * DebugSmartNetworkingSpinnerListener's own onItemSelected, then applyChoice.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.widget.BetterRecyclerView;
import com.pelnenix.bearing.widget.NavigableFragment;

/**
 * The diagnostic tools' additional tools (nx://debugSmartNetworking): a spinner that starts or
 * stops the app's background sync with the hub, to try the app without its network traffic.
 */
public class DebugSmartNetworkingFragment extends Fragment implements NavigableFragment {

    /**
     * These are spinner positions, so they must match the order of the entries in
     * R.array.debug_smart_networking_sync_choices.
     */
    private static final int SYNC_RUNNING = 0;
    private static final int SYNC_STOPPED = 1;

    /**
     * Starts at SYNC_RUNNING, so a first selection at position 0 is ignored and does not restart
     * sync; the value lives only as long as this fragment instance.
     */
    private int appliedChoice = SYNC_RUNNING;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView label = new TextView(inflater.getContext());
        label.setText(R.string.debug_smart_networking_sync_label);
        layout.addView(label);

        Spinner spinner = new Spinner(inflater.getContext());
        ArrayAdapter<CharSequence> choices = ArrayAdapter.createFromResource(inflater.getContext(),
                R.array.debug_smart_networking_sync_choices, android.R.layout.simple_spinner_item);
        choices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(choices);
        // The selection is set before the listener, and the spinner's initial report of it equals
        // appliedChoice, so it triggers no start or stop.
        spinner.setSelection(appliedChoice);
        spinner.setOnItemSelectedListener(new DebugSmartNetworkingSpinnerListener(this) {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                super.onItemSelected(parent, view, pos, id);
                applyChoice(pos);
            }
        });
        layout.addView(spinner);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.diagnostic_tools_debug_additions_additional_tools);
    }

    private void applyChoice(int choice) {
        // Repeating the applied position does nothing: with appliedChoice 1 and pos 1, stopSync is
        // not called a second time.
        if (choice == appliedChoice) {
            return;
        }
        appliedChoice = choice;
        if (choice == SYNC_STOPPED) {
            SynchronizationClient.getInstance().stopSync();
        } else {
            // Any position other than SYNC_STOPPED starts sync, passing 0 to startSync.
            SynchronizationClient.getInstance().startSync(0);
        }
    }

    @Override
    public BetterRecyclerView getRecycler() {
        return null;
    }
}
