package com.pelnenix.bearing.widget;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.GameFragment;

/**
 * Background start-up work of an event guide screen: when the game is on for the event, the
 * event's player is loaded (an anonymous one is made at the game service when there is none) and
 * its progress is reloaded if that was asked for, and the game definition (achievements for the popup)
 * is stored.
 */
class InitTask extends AsyncTask<Void, Void, Void> {

    private final Event event;
    private final ContentResolver contentResolver;

    InitTask(GuideActivity activity) {
        this.event = activity.getActiveEvent();
        this.contentResolver = activity.getApplicationContext().getContentResolver();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (ApplicationSettings.isFeatureEnabled("game") && event != null && event.featureEnabled(Event.Feature.GAME)) {
            GameFragment.loadGame(contentResolver, event.getOid());
        }
        return null;
    }
}
