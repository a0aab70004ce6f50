/*
 * Records a player action and advances achievement progress on the IntentService worker thread.
 * onHandleIntent reads the event, player, access token and serialized action from the intent
 * extras. It then loads the player's uncompleted progress rows for the action's trigger. Only when
 * some exist does it save the action through PlayerActionJSON and then walk the rows in
 * updateProgress. A row one step short of its total sends a local achievementAwarded broadcast
 * before that row is updated.
 */
package com.pelnenix.bearing.game.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.model.PlayerProgress;
import com.pelnenix.bearing.game.model.json.PlayerActionJSON;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GameService extends IntentService {

    private static final String TAG = GameService.class.getSimpleName();

    public GameService() {
        super(GameService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String eventOid = intent.getStringExtra("event_oid");
        String playerUUID = intent.getStringExtra("player_uuid");
        String playerAccessToken = intent.getStringExtra("player_access_token");

        try {
            // Get all the relevant uncompleted achievement rules
            PlayerAction action = new PlayerAction(intent.getStringExtra("player_action"));
            // valueOf throws IllegalArgumentException for a trigger name that matches no
            // TriggerName constant, and the second catch below handles it.
            List<PlayerProgress> uncompletedProgress =
                    PlayerProgress.loadUncompletedProgress(getContentResolver(), eventOid, playerUUID, PlayerAction.TriggerName.valueOf(action.getString("trigger_name")));

            if (uncompletedProgress.size() > 0) {
                List<PlayerAction> actions = new ArrayList<>();
                actions.add(action);
                // HEADERS is reached through the class, so it is shared static state; the token
                // put here stays there for later PlayerActionJSON use until it is overwritten.
                PlayerActionJSON.HEADERS.put("Access-Token", playerAccessToken);

                // save player action
                PlayerActionJSON playerAction = new PlayerActionJSON(eventOid, playerUUID, actions);
                playerAction.save(getContentResolver());

                updateProgress(uncompletedProgress);
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "onHandleIntent", "Unable to save progress - " + e.getMessage());
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "onHandleIntent", "Failed to save progress.", e);
        }
    }

    private void updateProgress(List<PlayerProgress> uncompletedProgress) {
        for (PlayerProgress progress : uncompletedProgress) {
            // A row one short of its total, e.g. completed 4 of total 5, counts as finished by
            // this action and is announced before update is called on it.
            if (progress.getCompleted() == progress.getTotal() - 1) {
                sendAwardedAchievementBroadcast(progress.getAchievementUid());
            }
            progress.update(getContentResolver());
        }
    }

    private void sendAwardedAchievementBroadcast(String achievementUid) {
        Intent intent = new Intent("com.pelnenix.game.achievementAwarded");
        intent.putExtra("uid", achievementUid);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }
}
