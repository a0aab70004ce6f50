-- App database (databases/app.sqlite3): the events the hub offers, app-wide settings (the signed-in
-- user's profile and tokens are kept in app_settings by User), and survey respondent tokens.
-- Applied by DatabaseManager.inflateAndMigrateBundledAppDb at startup: missing tables are created,
-- missing columns added. One statement per ';'. Dates are text "yyyy-MM-dd HH:mm:ss.SSS";
-- booleans are 0/1.

CREATE TABLE IF NOT EXISTS events (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    name TEXT,
    short_name TEXT,
    description TEXT,
    location TEXT,
    logo_url TEXT,
    start_date TEXT,
    end_date TEXT,
    time_zone TEXT,
    is_downloaded INTEGER DEFAULT 0,
    is_private INTEGER DEFAULT 0,
    preview INTEGER DEFAULT 0,
    invite_only INTEGER DEFAULT 0,
    session_scheduling_enabled INTEGER DEFAULT 0,
    rating_enabled INTEGER DEFAULT 0,
    features TEXT,
    event_secret TEXT,
    database_url TEXT,
    asset_packages TEXT
);

CREATE TABLE IF NOT EXISTS app_settings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    attribute_name TEXT UNIQUE,
    attribute_value TEXT
);

CREATE TABLE IF NOT EXISTS survey_respondent_access_tokens (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    event_oid TEXT,
    respondent_access_token TEXT,
    is_anonymous INTEGER DEFAULT 0
);

CREATE INDEX IF NOT EXISTS idx_events_start_date ON events (start_date);
