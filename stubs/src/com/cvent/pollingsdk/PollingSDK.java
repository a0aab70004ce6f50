/* Stand-in for the polling SDK's entry point (the maker's own SDK, not served): only the members the
 * app calls. It keeps the surveys of the started survey group in memory instead of loading them from
 * the survey server, and a launch succeeds for a survey of that group once the SDK is started;
 * otherwise it reports NOT_READY. Callbacks arrive on the main thread. */
package com.cvent.pollingsdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cvent.pollingsdk.init.LaunchStatus;
import com.cvent.pollingsdk.init.StartInterface;
import com.cvent.pollingsdk.init.SurveyStateUpdate;
import com.pelnenix.pollingsdk.client.SurveyStateEnum;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PollingSDK {

    private static final String STATE_SURVEY_IDS = "pollingSdkSurveyIds";

    private static final Map<Long, SurveyStateEnum> surveyStates = new LinkedHashMap<Long, SurveyStateEnum>();
    private static StartInterface startInterface;
    private static boolean initialized;

    private PollingSDK() {
    }

    public static synchronized void start(StartInterface start) {
        startInterface = start;
        surveyStates.clear();
        List<Long> ids = start.getSurveyGroup() != null ? start.getSurveyGroup().getSurveyIds() : null;
        if (ids != null) {
            for (Long id : ids) {
                surveyStates.put(id, SurveyStateEnum.AVAILABLE);
            }
        }
        initialized = true;
        final SurveyStateUpdate stateUpdate = start.getSurveyStateUpdateCallback();
        final Map<Long, SurveyStateEnum> states = new LinkedHashMap<Long, SurveyStateEnum>(surveyStates);
        post(new Runnable() {
            @Override
            public void run() {
                if (stateUpdate != null) {
                    for (Map.Entry<Long, SurveyStateEnum> entry : states.entrySet()) {
                        stateUpdate.updateSurveyState(entry.getKey(), entry.getValue());
                    }
                }
                if (startInterface != null && startInterface.getSDKInitializedCallback() != null) {
                    startInterface.getSDKInitializedCallback().sdkInitialized();
                }
            }
        });
    }

    /**
     * Starts again after the host activity was recreated. The saved state only says that the SDK
     * was running; the survey group is read again from the start parameters.
     */
    public static void reStart(Bundle savedState, StartInterface start) {
        start(start);
    }

    public static synchronized void stop() {
        surveyStates.clear();
        startInterface = null;
        initialized = false;
    }

    public static synchronized void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            long[] ids = new long[surveyStates.size()];
            int i = 0;
            for (Long id : surveyStates.keySet()) {
                ids[i++] = id;
            }
            outState.putLongArray(STATE_SURVEY_IDS, ids);
        }
    }

    public static synchronized boolean initialized() {
        return initialized;
    }

    public static synchronized Map<Long, SurveyStateEnum> getSurveyStates() {
        return new LinkedHashMap<Long, SurveyStateEnum>(surveyStates);
    }

    public static synchronized void launch(Long surveyId, UUID surveyContext, Map<String, Object> metadata,
                                           final LaunchStatus launchStatus) {
        final LaunchStatus.LaunchStateEnum state = initialized && surveyStates.containsKey(surveyId)
                ? LaunchStatus.LaunchStateEnum.SUCCESS
                : LaunchStatus.LaunchStateEnum.NOT_READY;
        post(new Runnable() {
            @Override
            public void run() {
                if (launchStatus != null) {
                    launchStatus.call(state);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
