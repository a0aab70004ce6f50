package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;

import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * Runs beside a plain add-to-schedule click and credits the ADD_SESSION game action once it is
 * done.
 */
class DetailFragment$3$3 extends AsyncTask<Void, Void, Void> {
    final DetailFragment$3 outer;

    DetailFragment$3$3(DetailFragment$3 outer) {
        this.outer = outer;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (this.outer.fragment.getActivity() instanceof GuideActivity) {
            ((GuideActivity) this.outer.fragment.getActivity()).registerPlayerAction(PlayerAction.TriggerName.ADD_SESSION);
        }
    }
}
