/* Stand-in for the polling SDK's start parameters (the maker's own SDK, not served): only the members
 * the app implements. */
package com.cvent.pollingsdk.init;

import android.content.Context;

import java.net.URL;

public interface StartInterface {

    Context getContext();

    URL getBasePath();

    UserProfile getUserProfile();

    SurveyGroup getSurveyGroup();

    SDKInitializedCallback getSDKInitializedCallback();

    SurveyStateUpdate getSurveyStateUpdateCallback();
}
