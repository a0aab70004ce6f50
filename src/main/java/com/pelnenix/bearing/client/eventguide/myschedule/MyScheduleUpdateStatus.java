package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * Remembers that the user's schedule was changed (an appointment saved or deleted, a session
 * added or removed) until a schedule list has reloaded and clears the flag.
 */
public class MyScheduleUpdateStatus {
    private static final MyScheduleUpdateStatus instance = new MyScheduleUpdateStatus();

    private volatile boolean updated;

    private MyScheduleUpdateStatus() {
    }

    public static MyScheduleUpdateStatus getInstance() {
        return instance;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
