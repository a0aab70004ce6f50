/*
 * Model for rows of the reminders table, one per reminded record, identified by that record's
 * table name and oid. reminderForRemindable finds the stored reminder for an IRemindable, and the
 * setters fill a reminder in before it is saved. start_datetime goes through the event time zone
 * helpers, while fire_date uses the plain date ones. Each getter must therefore stay paired with
 * its matching setter.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Row of the "reminders" table: a reminder set for a session (entity table and oid). fire_date
 * (UTC) is when the alarm goes off; start_datetime is the session start (event time zone).
 */
@DatabaseTable(tableName = "reminders")
public class Reminder extends SyncObject {

    public Reminder() {
        super();
    }

    public Reminder(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("start_datetime", Date.class);
        toReturn.put("fire_date", Date.class);
        toReturn.put("title", String.class);
        toReturn.put("reminder_text", String.class);
        return toReturn;
    }

    public static final Parcelable.Creator<Reminder> CREATOR = new Parcelable.Creator<Reminder>() {
        @Override
        public Reminder createFromParcel(Parcel in) {
            return new Reminder(in);
        }

        @Override
        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };

    /**
     * The reminder set for the remindable's row, or null.
     */
    public static Reminder reminderForRemindable(IRemindable remindable) {
        // A null remindable, or one without an oid, returns null without querying the database.
        if (remindable == null || remindable.getOid() == null) {
            return null;
        }
        // Both table name and oid must match, so records of different tables that share an oid
        // keep separate reminders.
        return findFirstByCriteria(Reminder.class, "entity_table_name = ? AND entity_record_oid = ?",
                new String[]{remindable.getTableName(), remindable.getOid()});
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String tableName) {
        put("entity_table_name", tableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String oid) {
        put("entity_record_oid", oid);
    }

    public Date getStartDatetime() {
        return getAsEventDate("start_datetime");
    }

    public void setStartDatetime(Date start) {
        putEventTimeZone("start_datetime", start);
    }

    public Date getFireDate() {
        return getAsDate("fire_date");
    }

    public void setFireDate(Date fireDate) {
        put("fire_date", fireDate);
    }

    public String getTitle() {
        return getAsString("title");
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public String getReminderText() {
        return getAsString("reminder_text");
    }

    public void setReminderText(String text) {
        put("reminder_text", text);
    }
}
