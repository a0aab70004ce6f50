/*
 * Routes a URL chosen from the navigation drawer. open tries three branches in turn: show a badge
 * dialog, reopen a schedule-related activities URL when the context already shows that URL, or pop
 * the back stack and hand the URL to a host that implements NavigationDrawerCallbacks. It returns
 * whether any branch handled the URL. Static flags on LaunchAreaFragment and TabletSplashFragment
 * are set before the stack is popped.
 */
package com.pelnenix.bearing.client.navigator;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.LaunchAreaFragment;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.eventguide.controller.TabletSplashFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.LaunchItem;

public class DrawerNavigationHelper {

    public static boolean open(String url, Context context, LaunchItem item){
        boolean succeeded = false;
        if (url.startsWith("nx://myBadge") && context instanceof FragmentActivity) {
            final MyBadgeDialogFragment badgeDialogFragment = new MyBadgeDialogFragment();
            badgeDialogFragment.show(((FragmentActivity)context).getSupportFragmentManager(), "myBadgeDialog");
            succeeded = true;
        } else if (Navigator.isSame(context, url)) {
            String interceptedUrl = NavigatorUrl.interceptScheduleRelatedUrl(url, ActiveEventHelper.getActiveEvent(context));
            if (interceptedUrl != null && interceptedUrl.startsWith("nx://activities")) {
                Navigator.getInstance().openUrl(interceptedUrl, context, Intent.FLAG_ACTIVITY_SINGLE_TOP, null, null);
                succeeded = true;
            }
        } else if (context instanceof NavigationDrawerCallbacks) {
            AnalyticsEngine.setNextPageViewFromMenu(true);
            // For non-home URLs whose target is a fragment type, a flag is set before popping: the
            // solid background on tablets, or backstackPopped on phones. A home URL only pops, and
            // on phones it first clears backstackPopped.
            if (!url.startsWith("nx://home")) {

                if (NavigationType.typeForUrl(url) == NavigationType.FRAGMENT) {
                    if (ApplicationDelegate.isTablet()) {
                        TabletSplashFragment.showSolidBackground = true;
                    } else {
                        LaunchAreaFragment.backstackPopped = true;
                    }
                }
                Navigator.popStack(context);
                ((NavigationDrawerCallbacks) context).navigateToLaunchItem(url, item);
            } else {
                if (!ApplicationDelegate.isTablet()) {
                    LaunchAreaFragment.backstackPopped = false;
                }
                Navigator.popStack(context);
            }
            // Any host that implements the callbacks counts as handled, whichever sub-branch ran.
            succeeded = true;

        }
        return succeeded;
    }

    public interface OnNavigationReadyCallback {

    }

    public interface NavigationDrawerActions {
        void setDrawerClosedAction(Runnable action);
    }

    public interface NavigationDrawerCallbacks extends NavigationDrawerActions {
        void navigateToLaunchItem(String url, LaunchItem item);
        void closeDrawer();
    }

}
