/*
 * Fetches the leaderboard on a background task each time the tab starts and shows it in a list, or
 * shows an empty view when no players come back. onStart starts the task only when an event is
 * selected and no task is already running. onStop cancels the task, and the task clears the shared
 * field when it finishes, so the next start loads again. The response is parsed on the main thread
 * into the player list and the current player's entry, and both go to a new adapter.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.widget.LeaderboardAdapter;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Leaderboard tab of the game screen: the top players of the event and the current player's own
 * rank, as the game service reports them (GET .../games/{event}/leaderboard, sent with the
 * player's access token; answer {"leaderboard": [players], "me": player}).
 */
public class LeaderboardFragment extends Fragment {

    public static final String TITLE = "Leaderboard";

    private RecyclerView list;
    private View emptyView;
    private View progressView;
    /**
     * Non-null only while a load is running; onStart, onPostExecute and onStop all read or clear
     * it on the main thread.
     */
    private AsyncTask<Void, Void, JSONObject> loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.game_leaderboard_fragment, container, false);
        list = (RecyclerView) root.findViewById(R.id.game_leaderboard_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = root.findViewById(R.id.game_leaderboard_empty);
        progressView = root.findViewById(R.id.game_leaderboard_progress);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        final String eventOid = Event.getSelectedEventOid();
        if (eventOid == null || loadTask != null) {
            return;
        }

        final ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
        loadTask = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                if (Player.loadCurrentPlayer(contentResolver, eventOid) == null) {
                    // Without a current player no request is made, and null leads to the empty
                    // view.
                    return null;
                }
                return GameFragment.GameRequest.create(eventOid, "/leaderboard", contentResolver).requestJson();
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                loadTask = null;
                // The task can finish after the view has been destroyed, and in that case its
                // views must not be touched.
                if (getView() != null) {
                    showLeaderboard(json);
                }
            }
        };
        AsyncTaskInstrumentation.executeOnExecutor(loadTask, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loadTask != null) {
            // Does not interrupt the request in progress, but its result is dropped because
            // onPostExecute is not called for a cancelled task.
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    private void showLeaderboard(JSONObject json) {
        progressView.setVisibility(View.GONE);

        List<LeaderboardPlayer> players = null;
        Me me = null;
        if (json != null) {
            JSONArray leaderboard = json.optJSONArray("leaderboard");
            if (leaderboard != null) {
                players = LeaderboardPlayer.loadForLeaderboard(leaderboard);
            }
            JSONObject meJson = json.optJSONObject("me");
            if (meJson != null) {
                me = Me.loadForLeaderboard(meJson);
            }
        }

        // A null response, a missing leaderboard array or an empty one all show the empty view;
        // the adapter is still set, with the current player's entry.
        boolean empty = players == null || players.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
        list.setAdapter(new LeaderboardAdapter(players, me));
    }
}
