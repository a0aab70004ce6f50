/*
 * Each SessionRow copies a session's oid, name, start and end times once, when it is built, and
 * keeps them in final fields. It also stores the joined presenter names as a single string, so
 * later changes to the session do not show in the row.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import java.util.Date;
import java.util.List;

/**
 * A subsession row of a session detail page: name, presenter names and time.
 */
public class SessionRow {
    private final String oid;
    private final String name;
    private final String presenterList;
    private final Date startDatetime;
    private final Date endDatetime;

    public SessionRow(Session session) {
        oid = session.getOid();
        name = session.getName();
        startDatetime = session.getStartDatetime();
        endDatetime = session.getEndDatetime();
        StringBuilder names = new StringBuilder();
        // Presenters come back ordered by sort_order, so the names appear in that order.
        List<Presenter> presenters = session.getRelatedObjectsForTable("presenters", Presenter.class, "sort_order");
        for (Presenter presenter : presenters) {
            if (!TextUtils.isEmpty(presenter.getDisplayName())) {
                // Presenters with a null or empty display name are skipped, and a separator goes
                // only between names; for example "Ann", "" and "Bo" give "Ann, Bo".
                names.append(names.length() > 0 ? ", " : "").append(presenter.getDisplayName());
            }
        }
        presenterList = names.toString();
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getPresenterList() {
        return presenterList;
    }

    public Date getStartDatetime() {
        return startDatetime;
    }

    public Date getEndDatetime() {
        return endDatetime;
    }
}
