package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * nx://mySchedule when attendee appointments are on: the same tabs, whose my-schedule page also
 * lists the appointments and whose invitations page answers them.
 */
public class NestedMyScheduleTabsController extends MyScheduleTabsController {
}
