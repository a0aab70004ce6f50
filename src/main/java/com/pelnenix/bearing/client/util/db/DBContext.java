/*
 * Names the database a query targets: AppDb stands for the single app database and EventDb carries
 * the oid of one event's database, each reporting its matching annotation type through getType.
 */
package com.pelnenix.bearing.client.util.db;

/**
 * A concrete database: the app database or one event's database (identified by its oid).
 */
public abstract class DBContext {

    public abstract com.pelnenix.bearing.client.annotation.DBContext.DBContextType getType();

    public static class AppDb extends DBContext {
        @Override
        public com.pelnenix.bearing.client.annotation.DBContext.DBContextType getType() {
            return com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP;
        }
    }

    public static class EventDb extends DBContext {
        /**
         * Fixed at construction, so one EventDb always names the same event database.
         */
        private final String eventOid;

        public EventDb(String eventOid) {
            this.eventOid = eventOid;
        }

        public String getEventOid() {
            return eventOid;
        }

        @Override
        public com.pelnenix.bearing.client.annotation.DBContext.DBContextType getType() {
            return com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT;
        }
    }
}
