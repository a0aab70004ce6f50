package com.pelnenix.bearing.client.eventguide.reminders;

import android.os.Parcelable;

import java.util.Date;

/**
 * Something a reminder can be set for: it names its row (table and oid), when it starts, and the
 * title and text the reminder notification shows.
 */
public interface IRemindable extends Parcelable {
    String getTableName();

    String getOid();

    Date getStartDatetime();

    String getReminderTitle();

    String getReminderText();
}
