/*
 * Launches surveys and polls through the polling SDK for the currently selected event, optionally
 * tied to a related entity such as a session, organization or person. The instance launchSurvey()
 * checks the event and feature flags and builds metadata about the related entity. It then hands
 * off to the static launchSurvey(), which logs analytics, checks that the survey is ready, and
 * calls PollingSDK.launch with this helper as the LaunchStatus callback. call() then either opens
 * PollingSDKActivity or shows an error dialog. The static isPreparingToLaunchSurvey flag, shared
 * by every helper, blocks overlapping launches. Static start/restart/stop methods drive the SDK
 * with a DefaultInitializer that reads survey ids and the access token from local data.
 */
package com.pelnenix.pollingsdk.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.cvent.pollingsdk.PollingSDK;
import com.cvent.pollingsdk.init.LaunchStatus;
import com.cvent.pollingsdk.init.SDKInitializedCallback;
import com.cvent.pollingsdk.init.StartInterface;
import com.cvent.pollingsdk.init.SurveyGroup;
import com.cvent.pollingsdk.init.SurveyStateUpdate;
import com.cvent.pollingsdk.init.UserProfile;
import com.cvent.pollingsdk.view.PollingSDKActivity;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A helper class for launching surveys and polls.
 */
public class SurveyHelper implements LaunchStatus {
    private static final String TAG = SurveyHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SURVEYS;

    /**
     * Read from a string resource when the class is first loaded, so the application context from
     * ApplicationDelegate must already exist at that point.
     */
    public static final String SURVEY_HOST_URL = ApplicationDelegate.getContext().getString(R.string.survey_polling_server);
    /**
     * The static launchSurvey sets this to true just before PollingSDK.launch, and call() clears
     * it. Any launch attempted in between is refused.
     */
    public static boolean isPreparingToLaunchSurvey = false; // true when we hit the server to launch the survey but haven't yet opened it

    public final Survey survey;
    public final SyncObject relatedEntity; // entity related to survey, such as Schedule, Speaker, Company etc
    /**
     * Held weakly so that a helper kept alive by the SDK callback does not pin the activity.
     * getActivityContext() can therefore return null once the activity is collected.
     */
    public final WeakReference<Context> activityContextRef;
    /**
     * Stays "unknown" when no survey is given. In that case call() falls through to the generic
     * "survey not available" message.
     */
    private String surveyType = "unknown";

	public SurveyHelper(Survey survey, SyncObject relatedEntity, Context activityContext) {
		this.survey = survey;
        this.relatedEntity = relatedEntity;
        this.activityContextRef = new WeakReference<Context>(activityContext);
	}

    private Context getActivityContext() {
        return activityContextRef.get();
    }

    public void launchSurvey() {
        // validation
        Event event = Event.getSelectedEvent();
        if (event == null) {
            return;
        }
        // Stays null when the survey or its id is missing. The static launchSurvey then reports
        // NOT_READY anyway, because it also checks the id.
        UUID surveyContext = null;
        if (survey != null) {
            surveyType = survey.getSurveyType();
            if (survey.getCventSurveyId() != null) {
                surveyContext = Survey.generateSurveyContext(event.getOid(), survey.getCventSurveyId().toString(),
                        relatedEntity == null ? null : relatedEntity.getOid());
            }
        }

        // With polling enabled, each type is gated only by its own event feature. For example, a
        // POLLING survey on an event with SURVEY off but POLL on passes both checks. A type other
        // than STANDARD or POLLING passes regardless.
        if (ApplicationSettings.isFeatureEnabled("polling")) {
            if (!event.featureEnabled(Event.Feature.SURVEY)
                    && Survey.SurveyType.STANDARD.value().equalsIgnoreCase(surveyType)) {
                showErrorDialog(R.string.message_survey_not_available);
                return;
            }

            if (!event.featureEnabled(Event.Feature.POLL)
                    && Survey.SurveyType.POLLING.value().equalsIgnoreCase(surveyType)) {
                showErrorDialog(R.string.message_poll_not_available);
                return;
            }
        } else {
            // Without the polling feature, only the event's SURVEY feature decides, whatever the
            // survey type is.
            if (!ApplicationSettings.isFeatureEnabled("polling") &&
                    !event.featureEnabled(Event.Feature.SURVEY)) {
                showErrorDialog(R.string.message_survey_not_available);
                return;
            }
        }

        if (DEBUG) { CCLogger.log(TAG, String.format("launchSurvey id = %s, surveycontext = %s", survey != null ? survey.getCventSurveyId() : null, surveyContext)); }
        String capturedName = null;
        String entityTableName = null;
        String entityType;
        String entityOid;
        Map<String, Object> metadata = new HashMap<String, Object>();
        // For related entities that are not a Session, Organization or Person, capturedName and
        // entityTableName stay null. The metadata still records the entity's type and oid.
        if (relatedEntity != null) {
            if (relatedEntity instanceof Session) {
                Session session = (Session) relatedEntity;
                // Formats the session start time in the selected event's time zone, with a fixed
                // US locale, so the captured name is the session name followed by that timestamp.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
                dateFormatter.setTimeZone(Event.getSelectedEventTimeZone());
                capturedName = String.format("%s %s", session.getName(), dateFormatter.format(session.getStartDatetime()));
                entityTableName = "activities";
            } else if (relatedEntity instanceof Organization) {
                Organization organization = (Organization) relatedEntity;
                capturedName = organization.getOrganizationName();
                entityTableName = "organizations";
            } else if (relatedEntity instanceof Person) {
                Person person = (Person) relatedEntity;
                capturedName = person.getDisplayName();
                if (TextUtils.isEmpty(capturedName)) {
                    capturedName = String.format("%s %s", person.getFirstName(), person.getLastName());
                }
                entityTableName = "people";
            }

            // Sessions are reported as "Activity", matching the "activities" table name.
            // ClassUtility.classWithRelativeString likewise maps "Activity" back to Session.
            if (relatedEntity instanceof Session) {
                entityType = "Activity";
            } else {
                entityType = relatedEntity.getClass().getSimpleName();
            }
            entityOid = relatedEntity.getOid();
            metadata.put("entityType", entityType);
            metadata.put("entityOid", entityOid);
            metadata.put("capturedName", capturedName);
        }

        launchSurvey(survey, surveyContext, metadata,
                relatedEntity != null ? relatedEntity.getOid() : null, entityTableName, event, this);
    }

    @Override
    public void call(LaunchStateEnum launchStateEnum) {
        // If the activity is gone or finishing, no dialog or activity can be shown. The flag is
        // still cleared so that later launches are not blocked forever.
        if (getActivityContext() == null || (getActivityContext() instanceof Activity && ((Activity) getActivityContext()).isFinishing())) {
            CCLogger.error(TAG, "context of SurveyHelper is null, or activity context is finishing");
            isPreparingToLaunchSurvey = false;
            return;
        }
        if (DEBUG) CCLogger.log(TAG, "launch survey status: " + launchStateEnum.toString());

        // Every state other than SUCCESS is treated as a failure. The message is chosen from the
        // surveyType recorded by the instance launchSurvey().
        switch (launchStateEnum) {
            case SUCCESS:
                Intent intent = new Intent(getActivityContext(), PollingSDKActivity.class);
                getActivityContext().startActivity(intent);
                break;
            default:
                if (ApplicationSettings.isFeatureEnabled("polling")) {
                    if (Survey.SurveyType.STANDARD.value().equalsIgnoreCase(surveyType)) {
                        showErrorDialog(R.string.message_survey_not_available);
                    } else if (Survey.SurveyType.POLLING.value().equalsIgnoreCase(surveyType)) {
                        showErrorDialog(R.string.message_poll_not_available);
                    } else {
                        // Default
                        showErrorDialog(R.string.message_survey_not_available);
                    }
                } else {
                    showErrorDialog(R.string.message_survey_not_available);
                }
                break;
        }

        // Cleared after both success and failure, ending the guard window opened in the static
        // launchSurvey.
        isPreparingToLaunchSurvey = false;
    }

    public void showErrorDialog(int resId) {
        SimpleAlertDialogBuilder.showSingleButtonDialogWithoutTitle(getActivityContext(),
                resId, android.R.string.ok, null);
    }

    public static void startSurveyService() {
        if (DEBUG) CCLogger.log(TAG, "startSurveyService");
        PollingSDK.start(new DefaultInitializer());
    }

    public static void restartSurveyService(Bundle bundle) {
        if (DEBUG) CCLogger.log(TAG, "restartSurveyService");
        PollingSDK.reStart(bundle, new DefaultInitializer());
    }

    /**
     * Launch a survey.
     */
    public static void launchSurvey(final Survey survey, UUID surveyContext,
                              Map<String, Object> metadata, String entityOid, String entityTableName,
                              Event activeEvent, LaunchStatus launchStatusCallback) {

        // Analytics are logged before the readiness check, so attempts on a missing id or a survey
        // that is not live are still recorded.
        if (survey != null) {
            AnalyticsEngine.logEventSurveyAction(activeEvent, survey, entityOid, entityTableName);
        }

        // check server data status before show a survey
        if (survey == null || !survey.isLive() || survey.getCventSurveyId() == null) {
            // Sent through the callback so the not-ready case shares call()'s dialog; a launch
            // already in flight keeps its flag.
            boolean preparing = isPreparingToLaunchSurvey;
            launchStatusCallback.call(LaunchStatus.LaunchStateEnum.NOT_READY); // call will do the error handling, such as show error dialog
            // call() always sets the flag to false. Suppose another launch is pending, so the flag
            // is true: call() would clear it, and this line restores it to true so that the
            // pending launch still blocks new ones.
            isPreparingToLaunchSurvey = preparing;
            return;
        }
        // check again to prevent multi-launching
        if (isPreparingToLaunchSurvey) { // hit the server and opening the survey
            CCLogger.warn(TAG, "prevent surveyId " + survey.getCventSurveyId() + " from launch because there is other survey during launching state");
            return;
        }
        if (DEBUG) CCLogger.log(TAG, "launch survey with surveyId = " + survey.getCventSurveyId() + ", surveyContext = " + surveyContext);

        // Set before the server round trip, so a second tap during that window hits the check
        // above and is only logged.
        isPreparingToLaunchSurvey = true;
        PollingSDK.launch(survey.getCventSurveyId(), surveyContext,
                metadata, launchStatusCallback);

    }

    /**
     * Stop the survey service.
     */
    public static void stopSurveyService() {
        if (DEBUG) CCLogger.log(TAG, "stopSurveyService");
        PollingSDK.stop();
    }

    public static void onSaveInstanceState(Bundle outState) {
        if (DEBUG) CCLogger.log(TAG, "onSaveInstanceState");
        PollingSDK.onSaveInstanceState(outState);
    }

    /**
     * Returns true when the SDK is not initialized, and when the survey ids known to the SDK
     * differ from those in the local table. Comparing sets ignores order and duplicates. For
     * example, SDK ids {1, 2} and table ids [2, 1, 1] compare equal, so the result is false.
     */
    public static boolean isAllowedSurveysChanged() {
        boolean toReturn = true;
        if (PollingSDK.initialized()) {
            Set<Long> allowedSurveyInPolling = PollingSDK.getSurveyStates().keySet();
            Set<Long> surveysInTable = new HashSet<Long>(getAllowedSurveysFromTable());
            if (allowedSurveyInPolling.equals(surveysInTable)) {
                toReturn = false;
            } else {
                toReturn = true;
            }
        }

        if (DEBUG) CCLogger.log(TAG, String.format("isAllowedSurveysChanged = %s", toReturn));
        return toReturn;
    }

    public static List<Long> getAllowedSurveysFromTable() {
        // The null criteria returns every row. Surveys without an id are skipped, so the list may
        // be shorter than the row count.
        List<Survey> surveys = SyncObject.findByCriteria(Survey.class, null); // get all
        List<Long> toReturn = new ArrayList<Long>(surveys == null ? 0 : surveys.size());
        if (surveys != null) {
            for (Survey survey : surveys) {
                Long surveyId = survey.getCventSurveyId();
                if (surveyId != null) {
                    toReturn.add(surveyId);
                }
            }
        }
        if (DEBUG) CCLogger.log(TAG, String.format("getAllowedSurveyFromTable = %s", toReturn));
        return toReturn;
    }

    /**
     * Returns itself from each getter for the SDK callback, survey group and state-update
     * callback, so one object fills every role the SDK start methods ask for.
     */
    public static class DefaultInitializer implements SDKInitializedCallback, StartInterface, SurveyGroup, SurveyStateUpdate {

        @Override
        public SurveyStateUpdate getSurveyStateUpdateCallback() {
            return this;
        }

        @Override
        public Context getContext() {
            return ApplicationDelegate.getContext();
        }

        @Override
        public SDKInitializedCallback getSDKInitializedCallback() {
            return this;
        }

        @Override
        public UserProfile getUserProfile() {
            return null;
        }

        @Override
        public SurveyGroup getSurveyGroup() {
            return this;
        }

        /**
         * Yields null when the resource string is not a valid URL, because the parse exception is
         * caught and dropped.
         */
        @Override
        public URL getBasePath() {
            URL url = null;
            try {
                url = new URL(SURVEY_HOST_URL);
            } catch (MalformedURLException e) {
            }
            return url;
        }

        /**
         * Reads the Survey table each time it is called, so the SDK sees whatever surveys are
         * stored at the moment it asks.
         */
        @Override
        public List<Long> getSurveyIds() {
            return getAllowedSurveysFromTable();
        }

        /**
         * The token is looked up for the selected event. The result is null when no event is
         * selected or no token is stored for it.
         */
        @Override
        public String getRat() {
            SurveyRespondentAccessToken token = Event.getSelectedEventOid() == null ? null :  SurveyRespondentAccessToken
                    .getRespondentAccessTokenForEvent(Event.getSelectedEventOid());
            return token == null ? null : token.getRespondentAccessToken();
        }

        @Override
        public void updateSurveyState(Long surveyId,
                                      SurveyStateEnum state) {
        }

        @Override
        public void sdkInitialized() {
        }
    }
}
