/*
 * Finds the current game player for the active event in the background. Then, on the main thread,
 * it starts GameService with an intent carrying the event, the player's credentials and the action
 * as text. The event id and the application context are read in the constructor, on the calling
 * thread. A missing event or player ends with a warning and no service start.
 */
package com.pelnenix.bearing.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.service.GameService;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;

/**
 * Registers a game action of the current player: the event's player is found (or loaded) in the
 * background, then GameService records the action and updates the player's progress; an
 * achievement it completes is broadcast and shown by the guide.
 */
class RegisterActionTask extends AsyncTask<Void, Void, Player> {

    private static final String TAG = RegisterActionTask.class.getSimpleName();

    private final PlayerAction.TriggerName action;
    private final String eventOid;
    /**
     * The application context, so the task keeps no reference to the activity after construction.
     */
    private final Context context;
    private final ContentResolver contentResolver;

    RegisterActionTask(GuideActivity activity, PlayerAction.TriggerName action) {
        this.action = action;
        Event event = activity.getActiveEvent();
        // No active event leaves eventOid null, which makes doInBackground return null at once.
        this.eventOid = event != null ? event.getOid() : null;
        this.context = activity.getApplicationContext();
        this.contentResolver = context.getContentResolver();
        // Recorded on the activity at construction, before the background work, even when the
        // action ends up not registered.
        activity.lastTrigger = action;
    }

    @Override
    protected Player doInBackground(Void... params) {
        if (eventOid == null) {
            return null;
        }
        Player player = Player.getCurrentPlayer();
        // A cached player is used only when it belongs to this event; otherwise the player is
        // loaded for the event through the content resolver.
        if (player == null || !eventOid.equals(player.getEventOid())) {
            player = Player.loadCurrentPlayer(contentResolver, eventOid);
        }
        if (player != null) {
            player.reloadProgress(contentResolver, eventOid);
            // reloadProgress may replace the current player with the reloaded one
            if (Player.getCurrentPlayer() != null) {
                // If the current player is null after the reload, the loaded player is kept.
                player = Player.getCurrentPlayer();
            }
        }
        return player;
    }

    @Override
    protected void onPostExecute(Player player) {
        if (player == null) {
            CCLogger.warn(TAG, "onPostExecute", "No game player for event " + eventOid + ", action " + action + " not registered.");
            return;
        }
        try {
            // The action's toString supplies the text put in the intent; a JSONException while
            // building it is logged, and no service is started.
            PlayerAction playerAction = new PlayerAction(new PlayerAction.Trigger(action));
            Intent intent = new Intent(context, GameService.class);
            intent.putExtra("event_oid", eventOid);
            intent.putExtra("player_uuid", player.getUUID());
            intent.putExtra("player_access_token", player.getAccessToken());
            intent.putExtra("player_action", playerAction.toString());
            context.startService(intent);
        } catch (JSONException e) {
            CCLogger.error(TAG, "onPostExecute", "Unable to build player action " + action, e);
        }
    }
}
