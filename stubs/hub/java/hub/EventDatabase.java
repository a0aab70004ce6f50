/* Part of the hub stand-in (stands in for the hub's event database export): builds the SQLite
   database file the app downloads for an event - the app's own schema (src/main/assets/schema/
   event.sql) filled with the event's current rows (sample data plus server-side changes) and the export time
   as the event setting lastDownSyncUTC. It uses
   the SQLite JDBC driver (org.xerial:sqlite-jdbc) through java.sql, so it compiles without it and
   needs it only at run time. A row's fields that the schema's table does not have are left out;
   objects and lists are stored as JSON text, booleans as 1/0. */
package hub;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class EventDatabase {

    private EventDatabase() {
    }

    /** Writes the event's database to target (replaced if present). */
    static void build(HubServer hub, Map<String, Object> doc, File target) throws IOException {
        File schema = hub.schemaFile();
        if (schema == null || !schema.exists()) {
            throw new IOException("Event schema not found: " + schema);
        }
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new IOException("The SQLite JDBC driver (org.xerial:sqlite-jdbc) is not on the class path.", e);
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("Cannot replace " + target);
        }

        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + target.getAbsolutePath())) {
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                for (String sql : statements(Store.read(schema))) {
                    statement.execute(sql);
                }
                statement.execute("CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT)");
                statement.execute("INSERT INTO android_metadata (locale) SELECT 'en_US' WHERE NOT EXISTS (SELECT 1 FROM android_metadata)");
            }
            String exportedAt = HubServer.utc(new java.util.Date());
            for (String table : SyncArea.tables(hub.store(), doc)) {
                insertRows(connection, table, SyncArea.rows(hub.store(), doc, table));
            }
            // The export time, from which the app's delta sync asks for changes ("lastDownSyncUTC").
            try (PreparedStatement insert = connection.prepareStatement("INSERT OR REPLACE INTO event_settings"
                    + " (oid, attribute_name, attribute_value, is_user_setting) VALUES (?, 'lastDownSyncUTC', ?, 0)")) {
                insert.setString(1, "set-lastDownSyncUTC");
                insert.setString(2, exportedAt);
                insert.executeUpdate();
            }
            connection.commit();
        } catch (SQLException e) {
            throw new IOException("Unable to build the event database: " + e.getMessage(), e);
        }
    }

    private static void insertRows(Connection connection, String table, List<Map<String, Object>> rows) throws SQLException {
        if (rows.isEmpty()) {
            return;
        }
        Set<String> columns = columns(connection, table);
        if (columns.isEmpty()) {
            System.err.println("hub: the event schema has no table " + table + "; its sample rows are left out");
            return;
        }
        for (Map<String, Object> row : rows) {
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> field : row.entrySet()) {
                if (columns.contains(field.getKey())) {
                    names.add('"' + field.getKey() + '"');
                    values.add(sqlValue(field.getValue()));
                }
            }
            if (names.isEmpty()) continue;
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < names.size(); i++) marks.append(i == 0 ? "?" : ",?");
            String sql = "INSERT INTO \"" + table + "\" (" + String.join(",", names) + ") VALUES (" + marks + ")";
            try (PreparedStatement insert = connection.prepareStatement(sql)) {
                for (int i = 0; i < values.size(); i++) {
                    insert.setObject(i + 1, values.get(i));
                }
                insert.executeUpdate();
            }
        }
    }

    private static Object sqlValue(Object value) {
        if (value instanceof Boolean) return ((Boolean) value) ? 1 : 0;
        if (value instanceof Map || value instanceof List) return Json.write(value);
        return value;
    }

    private static Set<String> columns(Connection connection, String table) throws SQLException {
        Set<String> columns = new LinkedHashSet<>();
        try (PreparedStatement query = connection.prepareStatement("SELECT name FROM pragma_table_info(?)")) {
            query.setString(1, table);
            try (ResultSet rs = query.executeQuery()) {
                while (rs.next()) columns.add(rs.getString(1));
            }
        }
        return columns;
    }

    /**
     * Splits a SQL script into statements at semicolons outside quotes and comments; a CREATE
     * TRIGGER statement runs on to its END.
     */
    static List<String> statements(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int i = 0;
        while (i < script.length()) {
            char c = script.charAt(i);
            if (c == '-' && script.startsWith("--", i)) {
                int end = script.indexOf('\n', i);
                i = end < 0 ? script.length() : end + 1;
                current.append('\n');
                continue;
            }
            if (c == '/' && script.startsWith("/*", i)) {
                int end = script.indexOf("*/", i + 2);
                i = end < 0 ? script.length() : end + 2;
                current.append(' ');
                continue;
            }
            if (c == '\'' || c == '"' || c == '`' || c == '[') {
                char close = c == '[' ? ']' : c;
                int end = script.indexOf(close, i + 1);
                while (end >= 0 && close != ']' && end + 1 < script.length() && script.charAt(end + 1) == close) {
                    end = script.indexOf(close, end + 2);
                }
                end = end < 0 ? script.length() - 1 : end;
                current.append(script, i, end + 1);
                i = end + 1;
                continue;
            }
            current.append(c);
            i++;
            if (c == ';') {
                String sql = current.toString().trim();
                String upper = sql.toUpperCase().replaceAll("\\s+", " ");
                if (upper.contains("CREATE TRIGGER") || upper.contains("CREATE TEMP TRIGGER")) {
                    if (!upper.matches("(?s).*\\bEND\\s*;$")) continue;
                }
                if (sql.length() > 1) statements.add(sql);
                current.setLength(0);
            }
        }
        String rest = current.toString().trim();
        if (!rest.isEmpty()) statements.add(rest);
        return statements;
    }
}
