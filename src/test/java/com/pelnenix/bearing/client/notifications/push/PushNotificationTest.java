package com.pelnenix.bearing.client.notifications.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.notifications.push.sns.SnsListenerService;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void explore() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        System.out.println("SUBS " + AppTestSupport.hub().store().list("push_subscriptions"));
        Intent push = new Intent(ApplicationDelegate.getContext(), SnsListenerService.class)
                .putExtra("from", "hub").putExtra("event_oid", "evt-harbor-2026").putExtra("oid", "ntf-1")
                .putExtra("message", "Keynote starts in 10 minutes").putExtra("nx_url", "nx://detail?tableName=activities&oid=act-keynote");
        Robolectric.buildService(SnsListenerService.class, push).create().startCommand(0, 1);
        AppTestSupport.pump(2000);
        NotificationManager nm = (NotificationManager) ApplicationDelegate.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("NOTIFS " + shadowOf(nm).getAllNotifications());
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        System.out.println("TEXT " + shadowOf(n).getContentText());
        n.contentIntent.send();
        AppTestSupport.pump(2000);
        Activity a;
        while ((a = AppTestSupport.launchStartedActivity()) != null) {
            System.out.println("STARTED " + a);
            AppTestSupport.pump(2000);
            if (a instanceof GuideActivity) {
                System.out.println("CENTER " + ((GuideActivity) a).getSupportFragmentManager().findFragmentByTag("centerFragment"));
                System.out.println(AppTestSupport.viewTexts(a.getWindow().getDecorView()));
            }
        }
        System.out.println(AppTestSupport.hub().requestLog());
    }
}
