/* Stand-in for the polling SDK's survey state listener (the maker's own SDK, not served): only the
 * members the app calls. */
package com.cvent.pollingsdk.init;

import com.pelnenix.pollingsdk.client.SurveyStateEnum;

public interface SurveyStateUpdate {

    void updateSurveyState(Long surveyId, SurveyStateEnum state);
}
