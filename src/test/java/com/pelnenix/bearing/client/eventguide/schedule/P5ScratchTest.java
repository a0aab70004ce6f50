package com.pelnenix.bearing.client.eventguide.schedule;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P5ScratchTest {
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.viewTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void scratch() throws Exception {
        GuideActivity guide = EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ada@example.com", "harbor123");
        Navigator.getInstance().openUrl("nx://activities", guide);
        AppTestSupport.pump(3000);
        Fragment tabs = guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
        System.out.println("P5>>> " + tabs);
        System.out.println("P5>>> " + AppTestSupport.viewTexts(guide.getWindow().getDecorView()));
        ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.pager);
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) System.out.println("P5>>> page " + f + " " + f.getArguments());
        ScheduleFragment full = (ScheduleFragment) tabs.getChildFragmentManager().getFragments().get(0);
        RecyclerView list = full.getRecyclerView();
        View r = row(list, "Routing containers");
        System.out.println("P5>>> row " + r);
        r.findViewById(R.id.list_add_schedule).performClick();
        AppTestSupport.pump(2000);
        System.out.println("P5>>> items " + SyncObject.findByCriteria(ScheduleItem.class, null, null, null));
        pager.setCurrentItem(1);
        AppTestSupport.pump(3000);
        System.out.println("P5>>> " + AppTestSupport.viewTexts(guide.getWindow().getDecorView()));
        System.out.println("P5>>> hub " + AppTestSupport.hub().store().list("schedule_items"));
        pager.setCurrentItem(2);
        AppTestSupport.pump(3000);
        System.out.println("P5>>> " + AppTestSupport.viewTexts(guide.getWindow().getDecorView()));
        android.widget.ListView inv = (android.widget.ListView) tabs.getChildFragmentManager().getFragments().get(2).getView().findViewById(android.R.id.list);
        System.out.println("P5>>> inv count " + inv.getCount());
        inv.performItemClick(inv.getChildAt(0), 0, 0);
        AppTestSupport.pump(2000);
        System.out.println("P5>>> started " + org.robolectric.Shadows.shadowOf(guide).peekNextStartedActivity());
        System.out.println("P5>>> center " + guide.getSupportFragmentManager().findFragmentByTag("centerFragment"));
        android.app.Activity a = AppTestSupport.launchStartedActivity();
        AppTestSupport.pump(2000);
        if (a != null) System.out.println("P5>>> act " + a + AppTestSupport.viewTexts(a.getWindow().getDecorView()));
    }
}
