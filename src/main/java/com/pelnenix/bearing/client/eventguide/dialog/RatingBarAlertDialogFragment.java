/*
 * Extends the inherited alert dialog by setting a rating bar to the int stored under the "rating"
 * argument.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.view.StyledRatingBar;

public class RatingBarAlertDialogFragment extends AlertDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Called first because rootView is read only after the parent dialog is built; a missing
        // "rating" key gives 0.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(getArguments() != null) {
            StyledRatingBar ratingBar = (StyledRatingBar) rootView.findViewById(R.id.view_session_detail_main_ratingbar_dialog);
            if (ratingBar != null) {
                ratingBar.setRating(getArguments().getInt("rating"));
            }
        }
        return dialog;
    }
}
