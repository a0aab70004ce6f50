/* Hub stand-in: stands in for the app's own server ("hub") and the outside services the app calls
   through it (game service, sign-in/accounts service). It listens on 127.0.0.1 only, answers the
   endpoints the app calls from what it stores (Store) and builds the event downloads from the
   sample data in stubs/hub/data. The app finds it through CompassUriBuilder.getBaseUrl() (system
   property "hub.url"). Each area of endpoints is one handler class (GameArea, AccountArea, ...). */
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HubServer {

    /** One endpoint: the handler gets the request and the path's regex groups. */
    public interface Action {
        void handle(Request request, Matcher path) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Action action;

        Route(String method, Pattern pattern, Action action) {
            this.method = method;
            this.pattern = pattern;
            this.action = action;
        }
    }

    private final Store store;
    private final File schemaFile;
    private final List<Route> routes = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    /**
     * A hub over the sample data in stubs/hub/data (system property "hub.data" overrides), with the
     * event schema from src/main/assets/schema/event.sql ("hub.schema" overrides), keeping its
     * state in memory.
     */
    public HubServer() throws IOException {
        this(new File(System.getProperty("hub.data", "stubs/hub/data")),
                new File(System.getProperty("hub.schema", "src/main/assets/schema/event.sql")), null);
    }

    /**
     * @param dataDir    sample data folder
     * @param schemaFile the event database schema (event.sql) the downloads are built from
     * @param stateFile  file keeping the state between runs, or null for memory only
     */
    public HubServer(File dataDir, File schemaFile, File stateFile) throws IOException {
        this.store = new Store(dataDir, stateFile);
        this.schemaFile = schemaFile;

        new GameArea(this).register();
        new AccountArea(this).register();
        new EventArea(this).register();
        new DownloadArea(this).register();
        new SyncArea(this).register();
        new PhotoArea(this).register();
        new ContactArea(this).register();
        new PushArea(this).register();
        new AttendeeArea(this).register();
        new FeedArea(this).register();
        new NoteArea(this).register();
        new ScheduleArea(this).register();
        new NotificationArea(this).register();
        new SurveyArea(this).register();
        new DocumentArea(this).register();
    }

    /** Starts listening on 127.0.0.1:port (0 picks a free port). */
    public synchronized HubServer start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::dispatch);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** e.g. http://127.0.0.1:41234 (no trailing slash). */
    public synchronized String getBaseUrl() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    File schemaFile() {
        return schemaFile;
    }

    /**
     * Changes (or adds) a row of an event's table on the server, as an editor of the event would:
     * the given fields (oid required) replace those of the row, which gets updated_at = now, so the
     * app's next sync fetches it.
     */
    public void changeRow(String eventOid, String table, java.util.Map<String, Object> row) {
        java.util.Map<String, Object> doc = store.getEvent(eventOid);
        if (doc == null) {
            throw new IllegalArgumentException("No event " + eventOid);
        }
        SyncArea.changeRow(store, doc, table, row);
    }

    /** Deletes a row of an event's table on the server; the app's next sync removes it. */
    public void deleteRow(String eventOid, String table, String oid) {
        SyncArea.deleteRow(store, eventOid, table, oid);
    }

    /** Publishes a message to the event's attendees now (it is in the next notifications answer). */
    public java.util.Map<String, Object> publishNotification(String eventOid, String message, String url) {
        return NotificationArea.publish(store, eventOid, message, url);
    }

    /** The requests served so far, as "METHOD path -> status" lines. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(log);
    }

    /** Adds an endpoint; the regex must match the whole path. */
    void route(String method, String pathRegex, Action action) {
        routes.add(new Route(method, Pattern.compile(pathRegex), action));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        String path = request.path();
        String failure = null;
        try {
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(path);
                if (!matcher.matches()) {
                    continue;
                }
                pathKnown = true;
                if (route.method.equals(request.method())
                        || ("HEAD".equals(request.method()) && "GET".equals(route.method))) {
                    route.action.handle(request, matcher);
                    if (request.status() == 0) {
                        request.error(500, "server_error", "No answer for " + path);
                    }
                    return;
                }
            }
            if (pathKnown) {
                request.error(405, "method_not_allowed", request.method() + " is not served for " + path);
            } else {
                request.error(404, "not_found", "No endpoint for " + path);
            }
        } catch (RuntimeException e) {
            failure = String.valueOf(e);
            if (request.status() == 0) {
                request.error(500, "server_error", String.valueOf(e));
            }
        } finally {
            synchronized (this) {
                log.add(request.method() + " " + path + " -> " + request.status() + (failure != null ? " " + failure : ""));
            }
            exchange.close();
        }
    }

    /** UTC time as the hub writes it: yyyy-MM-dd'T'HH:mm:ss'Z'. */
    static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Runs the hub on its own: java hub.HubServer [port] (default 8080, as hub_base_url). */
    public static void main(String[] args) throws IOException {
        HubServer hub = new HubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Hub stand-in listening on " + hub.getBaseUrl());
    }
}
