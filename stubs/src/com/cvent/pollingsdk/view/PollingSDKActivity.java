/* Stand-in for the polling SDK's survey screen (the maker's own SDK, not served): a plain activity
 * that the app opens once a launch succeeds; it shows the title of the survey screen only. */
package com.cvent.pollingsdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PollingSDKActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(com.cvent.pollingsdk.R.string.polling_sdk_survey_title);
        setContentView(title);
    }
}
