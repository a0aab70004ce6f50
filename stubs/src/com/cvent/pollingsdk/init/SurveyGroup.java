/* Stand-in for the polling SDK's survey group (the maker's own SDK, not served): the surveys the SDK
 * serves and the respondent access token. */
package com.cvent.pollingsdk.init;

import java.util.List;

public interface SurveyGroup {

    List<Long> getSurveyIds();

    String getRat();
}
