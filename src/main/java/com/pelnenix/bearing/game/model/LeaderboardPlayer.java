/*
 * Models one leaderboard entry over a ValueStore. The static parse turns a JSON array into
 * ContentValues rows and fills in a built default avatar URL where the JSON has none.
 * loadForLeaderboard wraps those rows in objects, and the getters read the stored keys back.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentValues;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.util.Environment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardPlayer {
  private ValueStore values = new ValueStore();

  public LeaderboardPlayer(ContentValues values) {
    this.values.setValues(values);
  }

  public static ContentValues[] parse(JSONArray json) throws JSONException {

    ContentValues[] leaderboardPlayer = new ContentValues[json.length()];

    for (int i = 0; i < json.length(); i++) {

      JSONObject jsonObject = json.getJSONObject(i);
      leaderboardPlayer[i] = new ContentValues(5);
      // Keeps an explicit JSON null as a Java null, since getString would otherwise return the
      // text "null".
      leaderboardPlayer[i].put("name", (jsonObject.isNull("name") ? null : jsonObject.getString("name")));
      leaderboardPlayer[i].put("score", jsonObject.getInt("score"));
      // An absent or null avatar_url is replaced, so every parsed row carries a non-null avatar
      // URL.
      leaderboardPlayer[i].put("avatar_url", (jsonObject.isNull("avatar_url") ? getDefaultAvatarUrl() : jsonObject.getString("avatar_url")));
      leaderboardPlayer[i].put("rank", jsonObject.getInt("rank"));
      leaderboardPlayer[i].put("oid", (jsonObject.isNull("oid") ? null : jsonObject.getString("oid")));
    }

    return leaderboardPlayer;
  }

  private static final String getDefaultAvatarUrl() {

    Environment env = ApplicationDelegate.getEnvironment();
    // The suffix is empty only for the PRODUCTION environment; otherwise a dot and the string
    // resource go after /accounts, e.g. a resource of staging gives
    // /accounts.staging/assets/user-profiles/avatar.png.
    String envStr = "PRODUCTION".equals(env.name()) ? "" : "." + ApplicationDelegate.getContext().getString(R.string.cc_environment);
    return com.pelnenix.bearing.client.global.service.CompassUriBuilder.getBaseUrl() + "/accounts" + envStr + "/assets/user-profiles/avatar.png";
  }

  /**
   * Returns null, not an empty list, when any element fails to parse, so callers must check for
   * null.
   */
  public static List<LeaderboardPlayer> loadForLeaderboard(JSONArray json) {

    List<LeaderboardPlayer> players = null;

    try {

      ContentValues[] playerValues = parse(json);
      players = new ArrayList<LeaderboardPlayer>(playerValues.length);

      for (ContentValues values : playerValues) {

        players.add(new LeaderboardPlayer(values));
      }

    } catch (JSONException e) {
    }

    return players;
  }

  public int getRank() {
    // Unboxes to int; parse always puts rank and score, but values from another source must
    // include them.
    return values.getAsInteger("rank");
  }

  public String getName() {
    return values.getAsString("name");
  }

  public int getScore() {
    return values.getAsInteger("score");
  }

  public String getOid() {
    return values.getAsString("oid");
  }

  public String getAvatarUrl() {
    return values.getAsString("avatar_url");
  }
}
