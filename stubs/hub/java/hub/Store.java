/* Part of the hub stand-in (stands in for the app's server, "hub"): what the server knows. The
   sample data (hub.json, users.json, events/<oid>.json under the data folder) is read once and not
   changed; everything the app sends (players, actions, tokens, photos, shares, ...) goes into the
   state, a JSON object of named lists kept in memory and, when a state file is given, written to
   that file after each change and read back on the next start. Handlers read and change the state
   under the store's lock: synchronized (store) { ... store.save(); }. */
package hub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {

    private final File dataDir;
    private final File stateFile;
    private final Map<String, Object> config;
    private final List<Map<String, Object>> users = new ArrayList<>();
    /** Event documents by oid, in oid order. */
    private final Map<String, Map<String, Object>> events = new LinkedHashMap<>();
    private Map<String, Object> state;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param dataDir   the sample data folder (hub.json, users.json, events/)
     * @param stateFile where the state is kept between runs, or null to keep it in memory only
     */
    public Store(File dataDir, File stateFile) throws IOException {
        this.dataDir = dataDir;
        this.stateFile = stateFile;

        File configFile = new File(dataDir, "hub.json");
        config = configFile.exists() ? Json.parseObject(read(configFile)) : new LinkedHashMap<String, Object>();

        File usersFile = new File(dataDir, "users.json");
        if (usersFile.exists()) {
            for (Object user : Json.arr(Json.obj(Json.parse(read(usersFile))).get("users"))) {
                users.add(Json.obj(user));
            }
        }

        File[] eventFiles = new File(dataDir, "events").listFiles();
        if (eventFiles != null) {
            Arrays.sort(eventFiles);
            for (File file : eventFiles) {
                if (file.getName().endsWith(".json")) {
                    Map<String, Object> doc = Json.parseObject(read(file));
                    events.put(Json.str(Json.obj(doc.get("event")).get("oid")), doc);
                }
            }
        }

        if (stateFile != null && stateFile.exists()) {
            state = Json.parseObject(read(stateFile));
        } else {
            state = new LinkedHashMap<>();
        }
    }

    public File getDataDir() {
        return dataDir;
    }

    /** A setting of hub.json, or the fallback. */
    public Object config(String name, Object fallback) {
        Object value = config.get(name);
        return value != null ? value : fallback;
    }

    // ---- sample data (read only) ----

    public List<Map<String, Object>> getEvents() {
        return new ArrayList<>(events.values());
    }

    /** The event document (event, theme, game, tables) or null. */
    public Map<String, Object> getEvent(String oid) {
        return events.get(oid);
    }

    public List<Map<String, Object>> getUsers() {
        return users;
    }

    public Map<String, Object> getUser(String oid) {
        return find(users, "oid", oid);
    }

    /** The user whose email equals login (ignoring case). */
    public Map<String, Object> getUserByLogin(String login) {
        if (login == null) return null;
        for (Map<String, Object> user : users) {
            if (login.equalsIgnoreCase(Json.str(user.get("email")))) {
                return user;
            }
        }
        return null;
    }

    // ---- state ----

    /** The named list of the state, created empty when first asked for. Call under the lock. */
    public synchronized List<Map<String, Object>> list(String name) {
        Object list = state.get(name);
        if (list == null) {
            list = new ArrayList<Object>();
            state.put(name, list);
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> typed = (List<Map<String, Object>>) list;
        return typed;
    }

    /** The first entry of a state list whose field equals value, or null. */
    public synchronized Map<String, Object> find(String listName, String field, Object value) {
        return find(list(listName), field, value);
    }

    public synchronized List<Map<String, Object>> findAll(String listName, String field, Object value) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> entry : list(listName)) {
            if (value != null && value.equals(entry.get(field))) {
                found.add(entry);
            }
        }
        return found;
    }

    public synchronized void add(String listName, Map<String, Object> entry) {
        list(listName).add(entry);
        save();
    }

    /** Writes the state to the state file, if there is one. */
    public synchronized void save() {
        if (stateFile == null) {
            return;
        }
        try {
            File tmp = new File(stateFile.getPath() + ".tmp");
            Files.write(tmp.toPath(), Json.write(state).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), stateFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write hub state to " + stateFile, e);
        }
    }

    // ---- tokens ----

    /** A new random token for the user (oid), remembered in the "tokens" list. */
    public synchronized String issueToken(String kind, String ownerOid) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        add("tokens", Json.map("token", token.toString(), "kind", kind, "owner", ownerOid));
        return token.toString();
    }

    /** The owner of a token of the given kind ("user" or "player"), or null. */
    public synchronized String tokenOwner(String kind, String token) {
        if (token == null) return null;
        Map<String, Object> entry = find("tokens", "token", token);
        return entry != null && kind.equals(entry.get("kind")) ? Json.str(entry.get("owner")) : null;
    }

    public static String newOid() {
        return UUID.randomUUID().toString();
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String field, Object value) {
        if (value == null) return null;
        for (Map<String, Object> entry : list) {
            if (value.equals(entry.get(field))) {
                return entry;
            }
        }
        return null;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
