package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class P5ScratchTest {
    @Test
    public void scratch() throws Exception {
        GuideActivity guide = EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ada@example.com", "harbor123");
        ScheduleTabsFragment tabs = ScheduleFragmentTest.open(guide, "nx://mySchedule");
        ScheduleFragment mine = ScheduleFragmentTest.page(tabs, 1);
        AppTestSupport.pump(2000);
        shadowOf(guide).clickMenuItem(R.id.action_add);
        Intent request = shadowOf(guide).getNextStartedActivityForResult().intent;
        System.out.println("P5>>> extras " + request.getExtras());
        MyScheduleAddController screen = AppTestSupport.launch(MyScheduleAddController.class, request);
        AppTestSupport.pump(2000);
        ShadowLog.clear();
        android.view.View b = screen.findViewById(R.id.my_schedule_add_invite);
        System.out.println("P5>>> invite " + b + " clickable " + b.isClickable() + " enabled " + b.isEnabled() + " click " + b.performClick());
        AppTestSupport.pump(2000);
        System.out.println("P5>>> frags " + screen.getSupportFragmentManager().getFragments() + " finishing " + screen.isFinishing());
        for (ShadowLog.LogItem i : ShadowLog.getLogs()) System.out.println("P5>>> log " + i.tag + " " + i.msg + " " + i.throwable);
    }
}
