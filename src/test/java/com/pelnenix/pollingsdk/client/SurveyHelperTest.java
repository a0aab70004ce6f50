/*
 * Checks that the polling SDK starts with the event's surveys and that surveys open both from a
 * survey URL and from a session page. After the Harbor event is entered, the test waits for
 * PollingSDK to initialize. It compares the survey ids it holds with the expected set and looks up
 * the respondent token in the hub store. A live survey URL must start PollingSDKActivity, while
 * one that is not live shows the "not available" alert. Last, a click on the keynote session's
 * banner must start PollingSDKActivity again. The tearDown leaves the event after each test.
 */
package com.pelnenix.pollingsdk.client;


import com.cvent.pollingsdk.PollingSDK;
import com.cvent.pollingsdk.view.PollingSDKActivity;
import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job F6: the survey service runs with the event's surveys; surveys open from a URL and a session page once live. */
@RunWith(RobolectricTestRunner.class)
public class SurveyHelperTest {

    /**
     * Compared with the SDK's survey ids by Set equality, so it needs exactly these three ids, in
     * any order.
     */
    private static final Set<Long> HARBOR_SURVEYS = new HashSet<>(Arrays.asList(5101L, 5102L, 5103L));

    /**
     * Robolectric's getNextStartedActivity removes each intent it returns, so every poll takes one
     * started activity off the queue. The method gives true once an intent for PollingSDKActivity
     * is found within 5 s.
     */
    private static boolean surveyScreenStarted(GuideActivity guide) {
        return AppTestSupport.waitFor(() -> {
            android.content.Intent next = shadowOf(guide).getNextStartedActivity();
            return next != null && PollingSDKActivity.class.getName().equals(next.getComponent().getClassName());
        }, 5000);
    }

    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    @Test
    public void surveyServiceRunsWithTheEventsSurveysAndLiveSurveysOpen() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        assertTrue(AppTestSupport.waitFor(PollingSDK::initialized, 5000));
        assertEquals(HARBOR_SURVEYS, PollingSDK.getSurveyStates().keySet());
        // The respondent access token the app's default initializer gives the SDK; the hub must
        // have issued it, so it must be found in respondent_tokens.
        String respondent = new SurveyHelper.DefaultInitializer().getRat();
        assertNotNull(AppTestSupport.hub().store().find("respondent_tokens", "respondent_access_token", respondent));

        // From a survey URL: a live survey opens; one that is not live is refused with a message.
        Navigator.getInstance().openUrl("nx://survey?external_id=5103&oid=srv-booth-leads", guide);
        assertTrue(surveyScreenStarted(guide));
        Navigator.getInstance().openUrl("nx://survey?external_id=5102&oid=srv-summit-feedback", guide);
        // Lets the main looper run so that the alert is shown before the latest dialog is read.
        AppTestSupport.pump(300);
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.message_survey_not_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After a refused survey the preparing flag must be false again.
        assertFalse(SurveyHelper.isPreparingToLaunchSurvey);

        // From a session page: its banner opens the session's live poll.
        Navigator.getInstance().openUrl("nx://detail?tableName=activities&oid=act-keynote", guide);
        assertTrue(AppTestSupport.waitFor(() -> guide.findViewById(R.id.session_detail_alert_banner_main_content) != null, 5000));
        guide.findViewById(R.id.session_detail_alert_banner_main_content).performClick();
        // The earlier PollingSDKActivity intent was already taken off the queue, so this one has
        // to come from the banner click.
        assertTrue(surveyScreenStarted(guide));
    }
}
