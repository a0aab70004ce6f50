/*
 * Builds sessions that start and end at minute offsets from now and checks userCanCheckin() at
 * four points around the check-in window.
 */
package com.pelnenix.bearing.client.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;

/** The check-in window: from 15 minutes before the start until the session has ended. */
@RunWith(RobolectricTestRunner.class)
public class SessionCheckinWindowTest {

    private static boolean canCheckIn(int startInMinutes, int endInMinutes) {
        Session session = new Session();
        // The 60000L literal makes the product a long, so large minute offsets cannot overflow an
        // int.
        session.setStartDatetime(new Date(System.currentTimeMillis() + startInMinutes * 60000L));
        session.setEndDatetime(new Date(System.currentTimeMillis() + endInMinutes * 60000L));
        return session.userCanCheckin();
    }

    @Test
    public void checkInOpensAQuarterHourBeforeTheStartAndClosesAtTheEnd() {
        // Twenty minutes before the start lies outside the 15-minute lead, ten minutes before lies
        // inside, mid-session is inside, and one minute after the end is outside.
        assertEquals(false, canCheckIn(20, 80));
        assertEquals(true, canCheckIn(10, 70));
        assertEquals(true, canCheckIn(-30, 30));
        assertEquals(false, canCheckIn(-61, -1));
    }
}
