/* Part of the hub stand-in (stands in for the game service the app reaches at
   https://game[.env].gameservice.example, now {hub}/game[.env]/...): the event's game definition,
   players (anonymous, registered, merged), their actions and progress, and the leaderboard. A
   player's progress, score and rank are computed from the actions stored for it and the event's
   rule actions; nothing is canned. */
package hub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GameArea extends Area {

    private static final String GAME = "/game[^/]*/games/([^/]+)";

    GameArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("GET", GAME, this::getGame);
        hub.route("POST", GAME + "/players", this::postPlayer);
        hub.route("GET", GAME + "/players/([^/]+)", this::getPlayer);
        hub.route("POST", GAME + "/players/([^/]+)/actions", this::postActions);
        hub.route("GET", GAME + "/leaderboard", this::getLeaderboard);
    }

    /** GET .../games/{event}: {"game": {event_oid, enabled, ends_at, ..., categories, achievements, rule_actions}}. */
    private void getGame(Request request, java.util.regex.Matcher path) throws IOException {
        Map<String, Object> game = game(request, path.group(1));
        if (game == null) return;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("event_oid", path.group(1));
        answer.putAll(game);
        request.json(200, Json.map("game", answer));
    }

    /**
     * POST .../games/{event}/players.
     * No (or an unknown) token: registers a new anonymous player and its anonymous access token.
     * A user token: the user's player; with {"player": {"anonymous_access_token": t}} the anonymous
     * player's actions are first moved to the user's player and the anonymous player is removed.
     */
    private void postPlayer(Request request, java.util.regex.Matcher path) throws IOException {
        String eventOid = path.group(1);
        Map<String, Object> game = game(request, eventOid);
        if (game == null) return;

        Map<String, Object> body = request.bodyJson();
        Map<String, Object> player;
        synchronized (store) {
            Map<String, Object> user = signedInUser(request);
            if (user == null) {
                player = Json.map("event_oid", eventOid, "uuid", Store.newOid(), "user_oid", null,
                        "created_at", HubServer.utc(new Date()));
                player.put("anonymous_access_token", store.issueToken("player", Json.str(player.get("uuid"))));
                store.add("players", player);
            } else {
                player = userPlayer(eventOid, Json.str(user.get("oid")));
                Map<String, Object> merge = Json.obj(body.get("player"));
                String anonymousToken = merge != null ? Json.str(merge.get("anonymous_access_token")) : null;
                if (anonymousToken != null) {
                    merge(eventOid, anonymousToken, player);
                }
            }
            request.json(200, Json.map("player", playerJson(game, player)));
        }
    }

    /** GET .../games/{event}/players/{uuid}: {"player": ...} for the token's player. */
    private void getPlayer(Request request, java.util.regex.Matcher path) throws IOException {
        String eventOid = path.group(1);
        Map<String, Object> game = game(request, eventOid);
        if (game == null) return;
        synchronized (store) {
            Map<String, Object> player = tokenPlayer(request, eventOid, path.group(2));
            if (player == null) {
                request.error(401, "unauthorized", "Access token does not belong to a player of this game.");
                return;
            }
            request.json(200, Json.map("player", playerJson(game, player)));
        }
    }

    /**
     * POST .../players/{uuid}/actions with {"player_actions": [{uuid, trigger_name, triggered_at}]}:
     * stores each action once (by its uuid) and answers the player with the new progress.
     */
    private void postActions(Request request, java.util.regex.Matcher path) throws IOException {
        String eventOid = path.group(1);
        Map<String, Object> game = game(request, eventOid);
        if (game == null) return;

        List<Object> actions = Json.arr(request.bodyJson().get("player_actions"));
        if (actions == null) {
            request.error(422, "invalid", "player_actions is required.");
            return;
        }
        synchronized (store) {
            Map<String, Object> player = tokenPlayer(request, eventOid, path.group(2));
            if (player == null) {
                request.error(401, "unauthorized", "Access token does not belong to a player of this game.");
                return;
            }
            List<Object> accepted = new ArrayList<>();
            for (Object item : actions) {
                Map<String, Object> action = Json.obj(item);
                String uuid = action != null ? Json.str(action.get("uuid")) : null;
                String trigger = action != null ? Json.str(action.get("trigger_name")) : null;
                if (uuid == null || trigger == null || store.find("player_actions", "uuid", uuid) != null) {
                    continue;
                }
                Map<String, Object> stored = Json.map("event_oid", eventOid, "player_uuid", player.get("uuid"),
                        "uuid", uuid, "trigger_name", trigger, "triggered_at", action.get("triggered_at"));
                store.list("player_actions").add(stored);
                accepted.add(action);
            }
            store.save();
            request.json(200, Json.map("player_actions", accepted, "player", playerJson(game, player)));
        }
    }

    /**
     * GET .../games/{event}/leaderboard: {"leaderboard": [top 10 registered players], "me": the
     * token's player} (no "me" without a valid token).
     */
    private void getLeaderboard(Request request, java.util.regex.Matcher path) throws IOException {
        String eventOid = path.group(1);
        Map<String, Object> game = game(request, eventOid);
        if (game == null) return;
        synchronized (store) {
            List<Map<String, Object>> ranked = ranked(game, eventOid);
            List<Object> top = new ArrayList<>();
            for (int i = 0; i < ranked.size() && i < 10; i++) {
                top.add(ranked.get(i));
            }
            Map<String, Object> answer = Json.map("leaderboard", top);

            Map<String, Object> player = tokenPlayer(request, eventOid, null);
            if (player != null) {
                Map<String, Object> me = null;
                for (Map<String, Object> entry : ranked) {
                    if (entry.get("oid") != null && entry.get("oid").equals(player.get("user_oid"))) {
                        me = entry;
                    }
                }
                if (me == null) {
                    me = Json.map("rank", null, "name", null, "score", score(game, player), "avatar_url", null, "oid", null);
                }
                answer.put("me", me);
            }
            request.json(200, answer);
        }
    }

    // ---- players ----

    private Map<String, Object> game(Request request, String eventOid) throws IOException {
        Map<String, Object> event = eventOr404(request, eventOid);
        if (event == null) return null;
        Map<String, Object> game = Json.obj(event.get("game"));
        if (game == null) {
            request.error(404, "not_found", "Event " + eventOid + " has no game.");
        }
        return game;
    }

    /**
     * The player the request's token stands for: an anonymous player by its token, or the
     * signed-in user's player (created when missing). With a uuid, an anonymous token must be that
     * player's. Null when the token is missing or unknown.
     */
    private Map<String, Object> tokenPlayer(Request request, String eventOid, String uuid) {
        String token = request.accessToken();
        String playerUuid = store.tokenOwner("player", token);
        if (playerUuid != null) {
            if (uuid != null && !uuid.equals(playerUuid)) return null;
            Map<String, Object> player = store.find("players", "uuid", playerUuid);
            return player != null && eventOid.equals(player.get("event_oid")) ? player : null;
        }
        String userOid = store.tokenOwner("user", token);
        return userOid != null ? userPlayer(eventOid, userOid) : null;
    }

    private Map<String, Object> userPlayer(String eventOid, String userOid) {
        for (Map<String, Object> player : store.findAll("players", "user_oid", userOid)) {
            if (eventOid.equals(player.get("event_oid"))) {
                return player;
            }
        }
        Map<String, Object> player = Json.map("event_oid", eventOid, "uuid", Store.newOid(), "user_oid", userOid,
                "anonymous_access_token", null, "created_at", HubServer.utc(new Date()));
        store.add("players", player);
        return player;
    }

    /** Moves the anonymous player's actions to the registered player and removes the anonymous one. */
    private void merge(String eventOid, String anonymousToken, Map<String, Object> into) {
        String anonymousUuid = store.tokenOwner("player", anonymousToken);
        Map<String, Object> anonymous = anonymousUuid != null ? store.find("players", "uuid", anonymousUuid) : null;
        if (anonymous == null || !eventOid.equals(anonymous.get("event_oid")) || anonymous == into) {
            return;
        }
        for (Map<String, Object> action : store.findAll("player_actions", "player_uuid", anonymousUuid)) {
            action.put("player_uuid", into.get("uuid"));
        }
        store.list("players").remove(anonymous);
        store.list("tokens").remove(store.find("tokens", "token", anonymousToken));
        store.save();
    }

    // ---- progress, score, rank ----

    /** {event_oid, uuid, anonymous_access_token, rank, score, name, oid, progress[]} */
    private Map<String, Object> playerJson(Map<String, Object> game, Map<String, Object> player) {
        String eventOid = Json.str(player.get("event_oid"));
        Map<String, Object> json = Json.map("event_oid", eventOid, "uuid", player.get("uuid"),
                "anonymous_access_token", player.get("anonymous_access_token"));
        Object rank = null;
        for (Map<String, Object> entry : ranked(game, eventOid)) {
            if (entry.get("oid") != null && entry.get("oid").equals(player.get("user_oid"))) {
                rank = entry.get("rank");
            }
        }
        Map<String, Object> user = store.getUser(Json.str(player.get("user_oid")));
        json.put("rank", rank);
        json.put("score", score(game, player));
        json.put("name", user != null ? fullName(user) : null);
        json.put("oid", player.get("user_oid"));
        json.put("progress", progress(game, player));
        return json;
    }

    /** One entry per rule action: completed = the player's actions with its trigger, up to times. */
    private List<Object> progress(Map<String, Object> game, Map<String, Object> player) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map<String, Object> action : store.findAll("player_actions", "player_uuid", player.get("uuid"))) {
            String trigger = Json.str(action.get("trigger_name"));
            Integer count = counts.get(trigger);
            counts.put(trigger, count == null ? 1 : count + 1);
        }
        List<Object> progress = new ArrayList<>();
        for (Object item : Json.arr(game.get("rule_actions"))) {
            Map<String, Object> rule = Json.obj(item);
            int times = (int) Json.num(rule.get("times"), 1);
            Integer count = counts.get(Json.str(rule.get("trigger_name")));
            progress.add(Json.map("achievement_uid", rule.get("achievement_uid"), "trigger_name", rule.get("trigger_name"),
                    "total", times, "completed", Math.min(times, count == null ? 0 : count)));
        }
        return progress;
    }

    /** Sum of the points of the achievements whose rule actions are all completed. */
    private long score(Map<String, Object> game, Map<String, Object> player) {
        Set<String> open = new HashSet<>();
        Set<String> touched = new HashSet<>();
        for (Object item : progress(game, player)) {
            Map<String, Object> p = Json.obj(item);
            String uid = Json.str(p.get("achievement_uid"));
            touched.add(uid);
            if (Json.num(p.get("completed"), 0) < Json.num(p.get("total"), 1)) {
                open.add(uid);
            }
        }
        long score = 0;
        for (Object item : Json.arr(game.get("achievements"))) {
            Map<String, Object> achievement = Json.obj(item);
            String uid = Json.str(achievement.get("uid"));
            if (touched.contains(uid) && !open.contains(uid)) {
                score += Json.num(achievement.get("points"), 0);
            }
        }
        return score;
    }

    /** The event's registered players by score (highest first), ranked 1, 2, 2, 4, ... */
    private List<Map<String, Object>> ranked(Map<String, Object> game, String eventOid) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Map<String, Object> player : store.findAll("players", "event_oid", eventOid)) {
            Map<String, Object> user = store.getUser(Json.str(player.get("user_oid")));
            if (user == null) continue;
            entries.add(Json.map("rank", null, "name", fullName(user), "score", score(game, player),
                    "avatar_url", AccountArea.avatarUrl(hub, user), "oid", user.get("oid")));
        }
        entries.sort((a, b) -> Long.compare(Json.num(b.get("score"), 0), Json.num(a.get("score"), 0)));
        for (int i = 0; i < entries.size(); i++) {
            boolean tie = i > 0 && Json.num(entries.get(i).get("score"), 0) == Json.num(entries.get(i - 1).get("score"), 0);
            entries.get(i).put("rank", tie ? entries.get(i - 1).get("rank") : (long) (i + 1));
        }
        return entries;
    }

    static String fullName(Map<String, Object> user) {
        String first = Json.str(user.get("first_name"));
        String last = Json.str(user.get("last_name"));
        return ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
    }
}
