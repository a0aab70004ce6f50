-- Event database (event_databases/<oid>/<oid>.sqlite3), one per downloaded event.
-- Self-contained SQLite: running this file on an empty database builds a complete event database
-- (the hub stand-in builds the databases it serves this way). On the device
-- EventDatabaseMigrationUtility applies it after a download or big sync: MigrationSpec creates
-- missing tables and indexes, adds missing columns and the md_entity rows; MigrationSpec.NativeSpec
-- rebuilds the views.
-- One statement per ';'. Every table has pk (row id), oid (the hub's id, unique), created_at,
-- updated_at (UTC) and updated_by ("S" server, "C" client). Dates are text
-- "yyyy-MM-dd HH:mm:ss.SSS" (session times in the event's time zone); booleans are 0/1.

-- Sessions (model Session). start/end are in the event's time zone.
CREATE TABLE IF NOT EXISTS activities (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    name TEXT,
    activity_description TEXT,
    activity_code TEXT,
    location_name TEXT,
    location_oid TEXT,
    start_datetime TEXT,
    end_datetime TEXT,
    is_all_day INTEGER DEFAULT 0,
    track_oid TEXT,
    parent_activity_oid TEXT,
    child_sort_order INTEGER,
    custom_one TEXT,
    custom_two TEXT,
    custom_three TEXT,
    custom_four TEXT,
    custom_five TEXT,
    asset_url TEXT,
    sort_order INTEGER
);

-- Session tracks; color is "#RRGGBB".
CREATE TABLE IF NOT EXISTS tracks (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    name TEXT,
    description TEXT,
    color TEXT,
    asset_url TEXT,
    sort_order INTEGER
);

-- Session tags (schedule filter "Tags").
CREATE TABLE IF NOT EXISTS tags (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    name TEXT,
    sort_order INTEGER
);

-- Tags of a session.
CREATE TABLE IF NOT EXISTS activity_tags (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    activity_oid TEXT,
    tag_oid TEXT
);

-- Sessions related to a session.
CREATE TABLE IF NOT EXISTS related_activities (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    activity_oid TEXT,
    related_activity_oid TEXT,
    sort_order INTEGER
);

-- Rooms and places; x/y are pixels on the map's full-resolution image.
CREATE TABLE IF NOT EXISTS locations (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    name TEXT,
    description TEXT,
    map_oid TEXT,
    x INTEGER,
    y INTEGER,
    width INTEGER,
    height INTEGER,
    latitude REAL,
    longitude REAL,
    address TEXT,
    asset_url TEXT,
    sort_order INTEGER
);

-- Image (floor plan) or geo maps; settings is JSON {width,height,tile_size}.
CREATE TABLE IF NOT EXISTS maps (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    name TEXT,
    map_type TEXT,
    settings TEXT,
    asset_url TEXT,
    sort_order INTEGER
);

-- Beacon regions: entering (or leaving) one within its active period notifies and opens url.
CREATE TABLE IF NOT EXISTS beacon_triggers (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    name TEXT,
    start_at TEXT,
    end_at TEXT,
    proximity TEXT,
    notify_when TEXT,
    beacon_id_uuid TEXT,
    beacon_id_major INTEGER,
    beacon_id_minor INTEGER,
    url TEXT
);

-- Speakers and other people of the event (model Person).
CREATE TABLE IF NOT EXISTS people (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    first_name TEXT,
    last_name TEXT,
    suffix TEXT,
    title TEXT,
    company TEXT,
    biography TEXT,
    email TEXT,
    phone TEXT,
    website TEXT,
    address TEXT,
    asset_url TEXT,
    avatar_url TEXT,
    facebook_url TEXT,
    twitter_url TEXT,
    linkedin_url TEXT,
    person_type TEXT,
    custom_fields TEXT,
    sort_order INTEGER,
    display_name TEXT
);

-- People presenting a session.
CREATE TABLE IF NOT EXISTS presenters (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    activity_oid TEXT,
    person_oid TEXT,
    role TEXT,
    sort_order INTEGER
);

-- Exhibitors and sponsors.
CREATE TABLE IF NOT EXISTS organizations (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    name TEXT,
    description TEXT,
    booth TEXT,
    website TEXT,
    email TEXT,
    phone TEXT,
    address TEXT,
    asset_url TEXT,
    logo_url TEXT,
    sort_order INTEGER
);

-- Free-form content pages.
CREATE TABLE IF NOT EXISTS pages (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    name TEXT,
    content TEXT,
    url TEXT,
    sort_order INTEGER
);

-- Home screen and drawer entries; url is an nx:// URL, app_url an outside link.
CREATE TABLE IF NOT EXISTS launch_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    name TEXT,
    display_name TEXT,
    url TEXT,
    app_url TEXT,
    icon_name TEXT,
    asset_url TEXT,
    launch_group TEXT,
    is_locked INTEGER DEFAULT 0,
    is_hidden INTEGER DEFAULT 0,
    sort_order INTEGER
);

-- Rows of custom lists (nx://customList?listName=...).
CREATE TABLE IF NOT EXISTS custom_list_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    list_name TEXT,
    name TEXT,
    subtitle TEXT,
    description TEXT,
    url TEXT,
    app_url TEXT,
    asset_url TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    sort_order INTEGER
);

-- Sponsor banners shown on the home and list screens (BannerFragment), in sort_order.
CREATE TABLE IF NOT EXISTS banners (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    name TEXT,
    asset_url TEXT,
    url TEXT,
    sort_order INTEGER
);

-- Multi-level list nodes; a row with parent_oid NULL is a top level.
CREATE TABLE IF NOT EXISTS multi_level_lists (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    parent_oid TEXT,
    list_name TEXT,
    name TEXT,
    subtitle TEXT,
    url TEXT,
    app_url TEXT,
    asset_url TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    sort_order INTEGER
);

-- Documents and photos attached to an entity.
CREATE TABLE IF NOT EXISTS assets (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    asset_type TEXT,
    asset_path TEXT,
    asset_url TEXT,
    thumbnail_url TEXT,
    name TEXT,
    caption TEXT,
    sort_order INTEGER
);

-- Social links of an entity (network: facebook, twitter, linkedin...).
CREATE TABLE IF NOT EXISTS social_networks (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    network TEXT,
    url TEXT,
    sort_order INTEGER
);

-- Surveys and polls; cvent_survey_id is the survey server's id.
CREATE TABLE IF NOT EXISTS surveys (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    name TEXT,
    survey_type TEXT,
    cvent_survey_id INTEGER,
    is_live INTEGER DEFAULT 0,
    entity_table_name TEXT,
    entity_record_oid TEXT
);

-- The event's theme (JSON).
CREATE TABLE IF NOT EXISTS themes (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    theme_json TEXT
);

-- Translated texts.
CREATE TABLE IF NOT EXISTS translations (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    locale TEXT,
    translation_key TEXT,
    translation_value TEXT
);

-- Entities visible only to members of a user group.
CREATE TABLE IF NOT EXISTS group_restrictions (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    user_group_oid TEXT
);

-- Groups the signed-in user belongs to.
CREATE TABLE IF NOT EXISTS user_groups (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT
);

-- Entity metadata: model class and display names per table.
CREATE TABLE IF NOT EXISTS md_entity (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    db_table_name TEXT UNIQUE,
    model_class_base_name TEXT,
    display_name_singular TEXT,
    display_name_plural TEXT
);

-- Named event values; is_user_setting rows belong to the signed-in user.
CREATE TABLE IF NOT EXISTS event_settings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    attribute_name TEXT UNIQUE,
    attribute_value TEXT,
    is_user_setting INTEGER DEFAULT 0
);

-- The event's attendee list.
CREATE TABLE IF NOT EXISTS attendees (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    first_name TEXT,
    last_name TEXT,
    suffix TEXT,
    job_title TEXT,
    organization_name TEXT,
    email TEXT,
    phone TEXT,
    ident TEXT,
    contact_id TEXT,
    messaging_id TEXT,
    avatar_url TEXT,
    biography TEXT,
    status TEXT,
    is_public INTEGER DEFAULT 1,
    profile_visibility TEXT,
    shared_or_received TEXT,
    is_scanned INTEGER DEFAULT 0,
    sort_index INTEGER
);

-- The user's contacts (shared, received, scanned).
CREATE TABLE IF NOT EXISTS contacts (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    first_name TEXT,
    last_name TEXT,
    suffix TEXT,
    job_title TEXT,
    organization_name TEXT,
    email TEXT,
    phone TEXT,
    website TEXT,
    address TEXT,
    ident TEXT,
    contact_id TEXT,
    avatar_url TEXT,
    status TEXT,
    profile_visibility TEXT,
    shared_or_received TEXT,
    is_scanned INTEGER DEFAULT 0,
    notes TEXT,
    display_email TEXT
);

-- One-tap social connections of the user.
CREATE TABLE IF NOT EXISTS social_connections (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    contact_oid TEXT,
    service TEXT,
    status TEXT,
    profile_url TEXT
);

-- The user's bookmarks.
CREATE TABLE IF NOT EXISTS bookmarks (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT
);

-- The user's notes, photos and check-ins (share_type NOTE, PHOTO, CHECKIN, ...).
CREATE TABLE IF NOT EXISTS compass_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    share_type TEXT,
    message TEXT,
    social_networks TEXT,
    attachment_path TEXT,
    attachment_status TEXT,
    attachment_type TEXT
);

-- The user's ratings.
CREATE TABLE IF NOT EXISTS ratings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    rating REAL
);

-- Session reminders; fire_date is when the alarm goes off (UTC).
CREATE TABLE IF NOT EXISTS reminders (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    start_datetime TEXT,
    fire_date TEXT,
    title TEXT,
    reminder_text TEXT
);

-- My schedule: added sessions (activity_oid set) and personal appointments (activity_oid NULL).
CREATE TABLE IF NOT EXISTS schedule_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    name TEXT,
    activity_oid TEXT,
    start_datetime TEXT,
    end_datetime TEXT,
    is_all_day INTEGER DEFAULT 0,
    location_name TEXT,
    location_oid TEXT,
    notes TEXT,
    is_editable INTEGER DEFAULT 1,
    organizer TEXT,
    organizer_ident TEXT
);

-- Invitees of appointments; state is pending, accepted, declined or tentative.
CREATE TABLE IF NOT EXISTS schedule_item_invitees (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    schedule_item_oid TEXT,
    ident TEXT,
    first_name TEXT,
    last_name TEXT,
    state TEXT
);

-- Notifications read by the user (unread ones come from the hub).
CREATE TABLE IF NOT EXISTS notifications (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    event_oid TEXT,
    message TEXT,
    nx_url TEXT,
    notification_type TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    published_at TEXT,
    is_read INTEGER DEFAULT 0,
    notification_url TEXT
);

-- Session notifications and reminders shown in the notifications list.
CREATE TABLE IF NOT EXISTS event_notifications (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    notification_type TEXT,
    event_message TEXT,
    notification_url TEXT,
    activity_name TEXT,
    activity_start_datetime TEXT,
    session_oid TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    is_read INTEGER DEFAULT 0
);

-- Event compass feed entries; actor/object/target/likes hold JSON.
CREATE TABLE IF NOT EXISTS feed_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    feed_type TEXT,
    verb TEXT,
    actor TEXT,
    object TEXT,
    target TEXT,
    published TEXT,
    likes TEXT,
    likes_count INTEGER DEFAULT 0,
    likes_includes_you INTEGER DEFAULT 0
);

-- Lead scans; raw_code is the scanned badge code.
CREATE TABLE IF NOT EXISTS scans (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    raw_code TEXT,
    first_name TEXT,
    last_name TEXT,
    organization_name TEXT,
    email TEXT,
    notes TEXT,
    scanned_at TEXT,
    is_uploaded INTEGER DEFAULT 0
);

-- Rows deleted on the hub, as received by the down sync.
CREATE TABLE IF NOT EXISTS deleted_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT,
    table_name TEXT,
    record_oid TEXT
);

CREATE INDEX IF NOT EXISTS idx_activities_start ON activities (start_datetime);
CREATE INDEX IF NOT EXISTS idx_activities_parent ON activities (parent_activity_oid);
CREATE INDEX IF NOT EXISTS idx_presenters_activity ON presenters (activity_oid);
CREATE INDEX IF NOT EXISTS idx_activity_tags_activity ON activity_tags (activity_oid);
CREATE INDEX IF NOT EXISTS idx_bookmarks_entity ON bookmarks (entity_table_name, entity_record_oid);
CREATE INDEX IF NOT EXISTS idx_compass_items_entity ON compass_items (entity_table_name, entity_record_oid);
CREATE INDEX IF NOT EXISTS idx_schedule_items_activity ON schedule_items (activity_oid);
CREATE INDEX IF NOT EXISTS idx_schedule_item_invitees_item ON schedule_item_invitees (schedule_item_oid);

-- Entity metadata rows (kept current by the migration; existing rows are left alone).
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-activities', 'activities', 'Session', 'Session', 'Sessions');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-people', 'people', 'Person', 'Speaker', 'Speakers');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-organizations', 'organizations', 'Organization', 'Exhibitor', 'Exhibitors');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-locations', 'locations', 'Location', 'Location', 'Locations');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-tracks', 'tracks', 'Track', 'Track', 'Tracks');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-maps', 'maps', 'Map', 'Map', 'Maps');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-pages', 'pages', 'Page', 'Page', 'Pages');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-attendees', 'attendees', 'Attendee', 'Attendee', 'Attendees');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-contacts', 'contacts', 'Contact', 'Contact', 'Contacts');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-schedule_items', 'schedule_items', 'ScheduleItem', 'Appointment', 'Appointments');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-compass_items', 'compass_items', 'CompassItem', 'Note', 'Notes');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-assets', 'assets', 'Asset', 'Document', 'Documents');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-presenters', 'presenters', 'Presenter', 'Presenter', 'Presenters');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-launch_items', 'launch_items', 'LaunchItem', 'Item', 'Items');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-surveys', 'surveys', 'Survey', 'Survey', 'Surveys');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-scans', 'scans', 'Scan', 'Lead', 'Leads');
INSERT OR IGNORE INTO md_entity (oid, db_table_name, model_class_base_name, display_name_singular, display_name_plural) VALUES ('md-notifications', 'notifications', 'Notification', 'Notification', 'Notifications');

-- Full schedule (EventContentProvider .../activity-tracks, VActivitiesSchema): top-level sessions
-- with location, track, bookmark and my-schedule state. A session with several speakers or tags
-- has one row per speaker/tag, so "speaker_oid = ?" and "tag_oid = ?" filter it; the provider
-- groups the rows by oid.
CREATE VIEW IF NOT EXISTS a_v_activity_tracks AS
SELECT
    a.oid AS oid,
    a.name AS activity_name,
    a.activity_description AS activity_description,
    a.activity_code AS activity_code,
    a.start_datetime AS start_datetime,
    a.end_datetime AS end_datetime,
    a.is_all_day AS is_all_day,
    COALESCE(l.name, a.location_name) AS location_name,
    a.location_oid AS location_oid,
    a.track_oid AS track_oid,
    t.name AS track_name,
    t.color AS track_color,
    COALESCE(a.asset_url, t.asset_url) AS asset_url,
    a.parent_activity_oid AS parent_activity_oid,
    p.person_oid AS speaker_oid,
    at.tag_oid AS tag_oid,
    (SELECT b.oid FROM bookmarks b WHERE b.entity_table_name = 'activities' AND b.entity_record_oid = a.oid LIMIT 1) AS bookmark_oid,
    (SELECT s.oid FROM schedule_items s WHERE s.activity_oid = a.oid LIMIT 1) AS schedule_item_oid,
    a.sort_order AS sort_order
FROM activities a
LEFT JOIN locations l ON l.oid = a.location_oid
LEFT JOIN tracks t ON t.oid = a.track_oid
LEFT JOIN presenters p ON p.activity_oid = a.oid
LEFT JOIN activity_tags at ON at.activity_oid = a.oid
WHERE a.parent_activity_oid IS NULL OR a.parent_activity_oid = '';

-- My schedule (EventContentProvider .../my-schedule, VMyScheduleSchema): schedule items, with the
-- session's data for added sessions (activity_oid set) and the item's own for appointments
-- (activity_oid NULL). An invitation to the user (is_editable = 0) has one row per invitee; the
-- provider keeps the row whose my_invitation_ident is the signed-in user.
CREATE VIEW IF NOT EXISTS a_v_my_schedule_activity_tracks AS
SELECT
    s.oid AS oid,
    s.activity_oid AS activity_oid,
    COALESCE(a.name, s.name) AS name,
    COALESCE(a.start_datetime, s.start_datetime) AS start_datetime,
    COALESCE(a.end_datetime, s.end_datetime) AS end_datetime,
    COALESCE(a.is_all_day, s.is_all_day) AS is_all_day,
    COALESCE(l.name, a.location_name, s.location_name) AS location_name,
    a.track_oid AS track_oid,
    t.name AS track_name,
    t.color AS track_color,
    COALESCE(a.asset_url, t.asset_url) AS asset_url,
    s.notes AS notes,
    s.is_editable AS is_editable,
    s.organizer AS organizer,
    s.organizer_ident AS organizer_ident,
    (SELECT COUNT(*) FROM schedule_item_invitees c WHERE c.schedule_item_oid = s.oid) AS sent_invitees_count,
    i.ident AS my_invitation_ident,
    i.state AS my_invitation_state
FROM schedule_items s
LEFT JOIN activities a ON a.oid = s.activity_oid
LEFT JOIN locations l ON l.oid = COALESCE(a.location_oid, s.location_oid)
LEFT JOIN tracks t ON t.oid = a.track_oid
LEFT JOIN schedule_item_invitees i ON i.schedule_item_oid = s.oid AND s.is_editable = 0;
