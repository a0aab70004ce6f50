package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.bearing.game.model.json.JSONRequester;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.Environment;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game screen (nx://game): a pager with the leaderboard, my progress and rules tabs
 * ({@link GamePagerAdapter}). On creation it makes sure the event has a player (an anonymous one is
 * registered with the game service when none is stored), reloads the player's progress when it is
 * marked for reload, and stores the game definition from the game service.
 */
public class GameFragment extends Fragment {

    private static final String TAG = GameFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String eventOid = Event.getSelectedEventOid();
        if (eventOid != null) {
            final ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
            AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    loadGame(contentResolver, eventOid);
                    return null;
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.game_fragment, container, false);
        ViewPager pager = (ViewPager) root.findViewById(R.id.game_pager);
        pager.setAdapter(new GamePagerAdapter(getChildFragmentManager()));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(com.pelnenix.bearing.R.string.game_title);
    }

    /**
     * Loads (or registers) the current player, reloads the player's progress if it is marked for
     * reload, then fetches the game definition and stores it. Blocks; call off the main thread.
     */
    public static void loadGame(ContentResolver contentResolver, String eventOid) {
        Player player = Player.loadCurrentPlayer(contentResolver, eventOid);
        if (player != null) {
            player.reloadProgress(contentResolver, eventOid);
        }

        JSONObject json = GameRequest.create(eventOid, "", null).requestJson();
        if (json != null) {
            try {
                new GameJSON(json).save(contentResolver);
            } catch (JSONException e) {
                CCLogger.warn(TAG, "loadGame", "Unable to store the game - " + e.getMessage());
            }
        }
    }

    /**
     * A request to the game service for the event: GET {hub}/game[.env]/games/{event}{path}.
     */
    static class GameRequest extends JSONRequester {
        private final String eventOid;
        private final String path;

        private GameRequest(String eventOid, String path, Map<String, String> headers) {
            super(headers);
            this.eventOid = eventOid;
            this.path = path;
        }

        /**
         * With a resolver, the current player's access token is sent as the Access-Token header
         * (the player is loaded, or registered, when none is cached).
         */
        static GameRequest create(String eventOid, String path, ContentResolver contentResolver) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-cache");
            if (contentResolver != null) {
                setAccessTokenHeader(contentResolver, eventOid, headers);
            }
            return new GameRequest(eventOid, path, headers);
        }

        @Override
        public String getUrl() {
            String envString = ApplicationDelegate.getEnvironment() == Environment.PRODUCTION ? ""
                    : "." + ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_environment);
            return CompassUriBuilder.getBaseUrl() + "/game" + envString + "/games/" + eventOid + path;
        }
    }
}
