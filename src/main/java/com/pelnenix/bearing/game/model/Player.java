/*
 * Manages the game player for an event, keeping the current player in a static field shared by
 * every method. loadCurrentPlayer reads the player table through the ContentResolver; if no row
 * exists it saves a PlayerJSON request, then re-reads with a pause and a capped number of
 * attempts. merge and reloadProgress put an Access-Token header into the shared PlayerJSON.HEADERS
 * map before saving, while loadCurrentPlayer removes it first. The uuid and anonymous token are
 * stored encrypted per column by SecurePlayer and decrypted only in the getters.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.SecureKey;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.bearing.game.model.json.PlayerJSON;
import com.pelnenix.util.CCLogger;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Base64Encoder;
import org.json.JSONException;
import org.json.JSONObject;

public class Player extends SecureKey {

    public static class SecurePlayer extends SecureKey {
        @Override
        protected String getTableName() {
            return "player";
        }

        /**
         * Returns the cipher output as Base64 text, or null when getCipher gives no cipher or any
         * step throws; callers store that null as is.
         */
        public String encrypt(String col, String value) {

            String rv = null;

            try {

                Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, col);

                if (cipher == null) {

                    CCLogger.warn(Player.TAG, "encrypt", "Unable to encrypt value due to invalid cipher.");
                    return rv;
                }

                byte[] plainText = value.getBytes("UTF-8");
                byte[] cipherText = cipher.doFinal(plainText);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Base64Encoder coder = new Base64Encoder();

                coder.encode(cipherText, 0, cipherText.length, os);

                rv = os.toString();

            } catch (Exception e) {

                CCLogger.error(Player.TAG, "encrypt", "Unable to encrypt value due to unexpected error.", e);

            }

            return rv;
        }

        public String decrypt(String col, String value) {

            String rv = null;

            try {
                // Reverses encrypt: decodes the Base64 text, then runs the cipher; any failure is
                // logged and yields null.
                Cipher cipher = getCipher(Cipher.DECRYPT_MODE, col);

                if (cipher == null) {

                    CCLogger.warn(Player.TAG, "decrypt", "Unable to decrypt value due to invalid cipher.");
                    return rv;
                }

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Base64Encoder coder = new Base64Encoder();
                byte[] cipherText = null;

                coder.decode(value, os);
                cipherText = os.toByteArray();

                byte[] plainText = cipher.doFinal(cipherText);

                // Builds the string with the platform default charset, while encrypt takes bytes
                // as UTF-8.
                rv = (new String(plainText));

            } catch (Exception e) {

                CCLogger.error(Player.TAG, "decrypt", "Unable to decrypt value due to unexpected error.", e);

            }

            return rv;
        }
    }

    private static final String TAG = Player.class.getSimpleName();
    /**
     * Cache of the current player that the load, reload and clear methods all read and overwrite.
     */
    private static Player player;

    private ValueStore values = new ValueStore();

    public Player(ContentValues contentValues) {
        this.values.setValues(contentValues);
    }

    /**
     * Encrypts uuid and anonymous_access_token before storage, leaving nulls as null; a missing
     * rank defaults to -1 and a missing score to 0.
     */
    public static ContentValues parse(JSONObject json) throws JSONException {

        SecurePlayer sp = new SecurePlayer();
        ContentValues cv = new ContentValues(5);
        cv.put("event_oid", (json.isNull("event_oid") ? null : json.getString("event_oid")));
        String uuid = (json.isNull("uuid") ? null : json.getString("uuid"));
        cv.put("uuid", uuid == null ? uuid : sp.encrypt("uuid", uuid));
        String token = (json.isNull("anonymous_access_token") ? null : json.getString("anonymous_access_token"));
        cv.put("anonymous_access_token", token == null ? token : sp.encrypt("anonymous_access_token", token));
        cv.put("rank", (json.isNull("rank") ? -1 : json.getInt("rank")));
        cv.put("score", (json.isNull("score") ? 0 : json.getInt("score")));

        return cv;
    }

    /**
     * Needs both the registered token and this player's anonymous token, and returns null if
     * either is empty. It sends the anonymous token under "player" with the registered token as
     * header, after clearing the local player and progress, then reloads the player for eventOid.
     */
    public Player merge(ContentResolver contentResolver, String accessToken, String eventOid) throws JSONException {

        Player mergedPlayer = null;

        if (TextUtils.isEmpty(accessToken)) {

            CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - registered player access token not set.");
            return mergedPlayer;
        }

        String anonymousAccessToken = getAnonymousAccessToken();

        if (TextUtils.isEmpty(anonymousAccessToken)) {

            CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - anonymous player access token not set.");
            return mergedPlayer;
        }

        PlayerJSON.HEADERS.put("Access-Token", accessToken);

        JSONObject data = new JSONObject();
        JSONObject playerObject = new JSONObject();

        try {

            playerObject.put("anonymous_access_token", anonymousAccessToken);
            data.put("player", playerObject);

        } catch (JSONException e) {

            CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - " + e.getMessage());
        }

        // Clears the stored player and progress before saving, so the reload that follows can only
        // see the merged result.
        clearCurrentPlayer(contentResolver);

        try {

            PlayerJSON json = new PlayerJSON(eventOid, data);
            json.save(contentResolver);
            mergedPlayer = loadCurrentPlayer(contentResolver, eventOid);

        } catch (IllegalArgumentException e) {

            CCLogger.error(TAG, "merge", "Failed to merge player.", e);
        }

        return mergedPlayer;
    }

    /**
     * Locks the class; the recursive overload it calls is not synchronized itself and runs under
     * this lock.
     */
    public static synchronized Player loadCurrentPlayer(ContentResolver contentResolver, String eventOid) {

        return loadCurrentPlayer(contentResolver, eventOid, 0);
    }

    /**
     * Attempts 0 through 5 can each trigger a save and a one-second wait, so at most six saves;
     * the seventh call returns null. The outer call returns the static field that the deepest call
     * left set.
     */
    private static Player loadCurrentPlayer(ContentResolver contentResolver, String eventOid, int attempts) {

        if (attempts > 5) {

            CCLogger.warn(TAG, "loadCurrentPlayer", "Unable to load current player - max attempts reached.");
            return null;
        }

        loadPlayerFromDb(contentResolver, eventOid);

        if (player == null) {

            try {

                // Removes any header left by merge or reloadProgress, so this request goes without
                // Access-Token.
                PlayerJSON.HEADERS.remove("Access-Token");
                PlayerJSON json = new PlayerJSON(eventOid);
                json.save(contentResolver);

                // Wait 1 second before querying for player on recursion
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                loadCurrentPlayer(contentResolver, eventOid, attempts + 1);

            } catch (JSONException e) {

                CCLogger.warn(TAG, "loadCurrentPlayer", "Failed to load player - " + e.getMessage());

            } catch (IllegalArgumentException e) {

                CCLogger.error(TAG, "loadCurrentPlayer", "Failed to load player.", e);
            }
        }

        return player;
    }

    private static void loadPlayerFromDb(ContentResolver contentResolver, String eventOid) {

        Cursor cursor = contentResolver.query(GameContentProvider.getUri("player"),
                new String[]{"event_oid", "uuid", "anonymous_access_token", "rank", "score"},
                "event_oid = ?",
                new String[]{eventOid}, null);

        try {

            if (cursor != null && cursor.moveToFirst()) {

                ContentValues playerValues = new ContentValues(5);

                DatabaseUtils.cursorStringToContentValues(cursor, "event_oid", playerValues);
                DatabaseUtils.cursorStringToContentValues(cursor, "uuid", playerValues);
                DatabaseUtils.cursorStringToContentValues(cursor, "anonymous_access_token", playerValues);
                // Reads rank and score as strings; the Integer getters convert them through the
                // ValueStore.
                DatabaseUtils.cursorStringToContentValues(cursor, "rank", playerValues);
                DatabaseUtils.cursorStringToContentValues(cursor, "score", playerValues);

                player = new Player(playerValues);
            } else {

                // Clears the cache when no row exists, which is what tells loadCurrentPlayer to
                // create one.
                player = null;
            }

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }
    }

    public static void clearPlayer(ContentResolver contentResolver, String eventOid) {

        int rowsDeleted = contentResolver.delete(GameContentProvider.getUri("player"), "event_oid = ?",
                new String[]{eventOid});

        if (rowsDeleted < 1) {
            CCLogger.warn(TAG, "clearPlayer", "Player record not deleted for " + eventOid);
        }
    }

    public static void clearPlayerProgress(ContentResolver contentResolver, String eventOid) {

        int rowsDeleted = contentResolver.delete(GameContentProvider.getUri("player_progress"), "event_oid = ?",
                new String[]{eventOid});

        if (rowsDeleted < 1) {
            CCLogger.warn(TAG, "clearPlayerProgress", "Player progress not deleted for " + eventOid);
        }
    }

    public static void clearCurrentPlayer(ContentResolver contentResolver) {

        // Falls back to the selected event when no player is cached; it must read the cache before
        // resetCurrentPlayer nulls it.
        String eventOid = player != null ? player.getEventOid() : Event.getSelectedEventOid();

        clearPlayer(contentResolver, eventOid);
        clearPlayerProgress(contentResolver, eventOid);
        resetCurrentPlayer();
    }

    public static void resetCurrentPlayer() {
        player = null;
    }

    /**
     * Holds this instance's lock, not the class lock that loadCurrentPlayer holds.
     */
    public synchronized boolean reloadProgress(ContentResolver contentResolver, String eventOid) {

        return reloadProgress(contentResolver, eventOid, 0);

    }

    /**
     * Does nothing unless the preference flag for eventOid is set. With no access token it retries
     * after one-second waits until attempts exceed 5, and the flag stays set in that case.
     * Otherwise it saves, reloads from the database and returns whether a row came back.
     */
    private boolean reloadProgress(ContentResolver contentResolver, String eventOid, int attempts) {

        boolean rv = false;

        if (attempts > 5) {

            CCLogger.warn(TAG, "reloadProgress", "Unable to reload player progress - max attempts reached.");
            return rv;
        } else if (!PreferencesHelper.shouldReloadPlayerProgress(eventOid)) {

            return rv;
        }

        String accessToken = getAccessToken();

        if (TextUtils.isEmpty(accessToken)) {

            CCLogger.warn(TAG, "loadCurrentPlayer", "Could not reload progress - accessToken = " + accessToken + ", retrying in 1 second.");

            // Wait 1 second before querying for player on recursion
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            rv = reloadProgress(contentResolver, eventOid, attempts + 1);

        } else {

            PlayerJSON.HEADERS.put("Access-Token", accessToken);
            PlayerJSON json = new PlayerJSON(eventOid, getUUID());

            try {

                json.save(contentResolver);

                // Drops the cache first, so the result reflects only what this save left in the
                // database.
                player = null;
                loadPlayerFromDb(contentResolver, eventOid);

                rv = player == null ? false : true;

            } catch (JSONException e) {

                CCLogger.warn(TAG, "reloadProgress", "Failed to load player progress - " + e.getMessage());

            } catch (IllegalArgumentException e) {

                CCLogger.error(TAG, "reloadProgress", "Failed to load player progress.", e);

            } finally {

                // Clears the flag whatever the outcome, so a failed reload does not repeat until
                // the flag is set again.
                PreferencesHelper.setReloadPlayerProgress(eventOid, false);
            }
        }

        return rv;
    }

    public static Player getCurrentPlayer() {
        return player;
    }

    // ---------- Convenience Getters ---------

    public String getEventOid() {
        return values.getAsString("event_oid");
    }

    public String getUUID() {
        String value = values.getAsString("uuid");
        // An empty or missing value returns null without decrypting.
        return (TextUtils.isEmpty(value) ? null : new SecurePlayer().decrypt("uuid", value));
    }

    public String getAccessToken() {
        // An authenticated user's token takes precedence over the decrypted anonymous token.
        return (AuthenticationHelper.isAuthenticated()) ? User.getInstance().getAccessToken() : getAnonymousAccessToken();
    }

    public String getAnonymousAccessToken() {
        String value = values.getAsString("anonymous_access_token");
        return (TextUtils.isEmpty(value) ? null : new SecurePlayer().decrypt("anonymous_access_token", value));
    }

    public Integer getRank() {
        return values.getAsInteger("rank");
    }

    public Integer getScore() {
        return values.getAsInteger("score");
    }

    @Override
    protected String getTableName() {
        return "player";
    }
}
