/*
 * Shows a modal popup for one achievement, passed in as a Parcelable argument so the fragment can
 * be recreated. onCreateView fills the three text views and schedules a self-dismiss on the root
 * view after the achievement's display time. Both the tap and the timer close it with
 * dismissAllowingStateLoss, and onDestroyView removes the pending timer.
 */
package com.pelnenix.bearing.game.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.game.model.Achievement;

/**
 * Popup telling the player an achievement was earned: its title, points and tip. It closes itself
 * after the achievement's display time, or on a tap.
 */
public class AchievementDialogFragment extends DialogFragment {

    private static final String TAG = AchievementDialogFragment.class.getSimpleName();

    /**
     * Can fire after the fragment has been removed, so isAdded is checked first;
     * dismissAllowingStateLoss also works after the activity has saved its state.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }
    };

    private View root;

    /** Shows the popup for the achievement. */
    public static void show(FragmentManager fragmentManager, Achievement achievement) {
        AchievementDialogFragment fragment = new AchievementDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("achievement", achievement);
        fragment.setArguments(args);
        // Added under TAG.
        fragment.show(fragmentManager, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is shown embedded rather than as a dialog; the title
        // feature has to be requested before the dialog's content is set.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        root = inflater.inflate(R.layout.game_achievement_dialog, container, false);
        Achievement achievement = getArguments().getParcelable("achievement");

        ((TextView) root.findViewById(R.id.game_achievement_title)).setText(achievement.getTitle());
        ((TextView) root.findViewById(R.id.game_achievement_points)).setText(achievement.getDisplayPoints());
        ((TextView) root.findViewById(R.id.game_achievement_tip)).setText(achievement.getTip());

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        // postDelayed takes milliseconds, so getDisplayTime is used as a millisecond delay.
        root.postDelayed(dismissRunnable, achievement.getDisplayTime());

        return root;
    }

    @Override
    public void onDestroyView() {
        if (root != null) {
            // Removes a still-pending dismiss so it does not run against a torn-down view.
            root.removeCallbacks(dismissRunnable);
        }
        super.onDestroyView();
    }
}
