/*
 * Loads the signed-in user's invitations from the current event database and maps each row to an
 * Invitation. query joins appointments with their invitee rows, keeps the non-editable ones whose
 * invitee ident is the user's, sorts them by start and registers the cursor for change
 * notifications. itemForCursor then reads each row by its aliased column names. Both depend on the
 * shared User, StorageManager and selected Event state, and dates are read in the selected event's
 * time zone.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * The signed-in user's invitations: appointments of others (not editable) that list the user's
 * ident among their invitees, earliest first.
 */
public class InvitationsModel extends CursorModel<Invitation> {

    /**
     * The join gives one row per invitee entry; the ident filter in query narrows it to the user's
     * own entries.
     */
    private static final String TABLES = "schedule_items s JOIN schedule_item_invitees i ON i.schedule_item_oid = s.oid";
    /**
     * Each column gets a plain alias, which is the name itemForCursor passes to getColumnIndex.
     */
    private static final String[] COLUMNS = {"s.oid AS oid", "s.name AS name", "s.start_datetime AS start_datetime",
            "s.end_datetime AS end_datetime", "s.location_name AS location_name", "s.organizer AS organizer", "i.state AS state"};

    @Override
    protected Cursor query() {
        String ident = User.getInstance().getIdent();
        String eventOid = StorageManager.getEventDatabaseOid();
        // Without a signed-in user or an event database there is nothing to query, so a null
        // cursor is returned.
        if (ident == null || eventOid == null) {
            return null;
        }
        // The ident is passed as a bound argument instead of being put into the selection text;
        // rows come back ordered by start_datetime.
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(new DBContext.EventDb(eventOid), false,
                TABLES, COLUMNS, "s.is_editable = 0 AND i.ident = ?", new String[]{ident}, null, null, "s.start_datetime", null);
        // The notification uri needs the selected event; without one the cursor is still returned
        // but is not watched for changes.
        Event event = Event.getSelectedEvent();
        if (cursor != null && event != null) {
            // Any change of the event's data reloads the invitations.
            cursor.setNotificationUri(ApplicationDelegate.getContext().getContentResolver(),
                    EventContentProvider.getEventGuideHomeUri(event).build());
        }
        return cursor;
    }

    @Override
    protected Invitation itemForCursor(Cursor cursor) {
        // Start and end strings are parsed in the selected event's time zone, and the state string
        // is mapped through ScheduleItemInvitee.State.from.
        return new Invitation(
                cursor.getString(cursor.getColumnIndex("oid")),
                cursor.getString(cursor.getColumnIndex("name")),
                SyncDateHelper.getDate(cursor.getString(cursor.getColumnIndex("start_datetime")), Event.getSelectedEventTimeZone()),
                SyncDateHelper.getDate(cursor.getString(cursor.getColumnIndex("end_datetime")), Event.getSelectedEventTimeZone()),
                cursor.getString(cursor.getColumnIndex("location_name")),
                cursor.getString(cursor.getColumnIndex("organizer")),
                ScheduleItemInvitee.State.from(cursor.getString(cursor.getColumnIndex("state"))));
    }
}
