/*
 * Holds the rows of the side navigation settings menu as pairs of action id and resolved title,
 * rebuilt by reload from sign-in state, feature flags and the active event. The constructor runs
 * reload once; after sign-in changes, or after setRevealDiagnosticTool, callers must call reload
 * again, since nothing here rebuilds on its own.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SideNavSettingsModel extends ArrayList<SideNavSettingsModel.SideNavSetting> {
    private boolean revealDiagnosticTool = false;
	/**
	 * Held weakly so the list does not keep the Context alive; once it is collected,
	 * getActiveEvent receives null.
	 */
	private WeakReference<Context> contextRef;

    public SideNavSettingsModel(Context context, boolean revealDiagnosticTool){
        this.contextRef = new WeakReference<>(context);
        this.revealDiagnosticTool = revealDiagnosticTool;
        this.reload();
    }

	public void reload(){
		// rebuild the datasource
		this.clear();
        // Signed out gives sign in, optionally diagnostic tools, then back to all events: three or
        // two rows.
        if (!AuthenticationHelper.isAuthenticated()) {
            this.add(new SideNavSetting(R.id.action_signin, com.pelnenix.bearing.R.string.cc_sign_in));
            if (this.revealDiagnosticTool) {
                this.add(new SideNavSetting(R.id.action_diagnostic_tools, com.pelnenix.bearing.R.string.cc_diagnostic_tools));
            }
            this.add(new SideNavSetting(R.id.action_back_to_all_events, com.pelnenix.bearing.R.string.cc_back_to_all_events));
        } else {
			// Signed in, the order is My Badge if allowed, sharing settings, account settings
			// unless "login_update" is on, edit photo, sign out, diagnostic tools if revealed,
			// back to all events.
			Event activeEvent = ActiveEventHelper.getActiveEvent(contextRef.get());
            // If leadScanning is enabled, we add a "My Badge" button
            if(ApplicationSettings.isFeatureEnabled("lead_retrieval") && activeEvent != null && activeEvent.featureEnabled(Event.Feature.LEAD_SCANNING)){
                this.add(new SideNavSetting(R.id.action_my_badge, com.pelnenix.bearing.R.string.cc_my_badge));
            }

			this.add(new SideNavSetting(R.id.action_profile_setting, com.pelnenix.bearing.R.string.cc_sharing_settings));
            if(!ApplicationSettings.isFeatureEnabled("login_update")) {
                this.add(new SideNavSetting(R.id.action_account_setting, com.pelnenix.bearing.R.string.cc_account_settings));
            }

            this.add(new SideNavSetting(R.id.action_edit_profile_photo, com.pelnenix.bearing.R.string.edit_profile_photo));
            this.add(new SideNavSetting(R.id.action_signout, com.pelnenix.bearing.R.string.cc_sign_out));
            if(revealDiagnosticTool){
                this.add(new SideNavSetting(R.id.action_diagnostic_tools, com.pelnenix.bearing.R.string.cc_diagnostic_tools));
            }
            this.add(new SideNavSetting(R.id.action_back_to_all_events, com.pelnenix.bearing.R.string.cc_back_to_all_events));
        }
	}

    /**
     * A simple class to hold type of the setting, and the string title.
     */
    public static class SideNavSetting{
        private int action;
        private String title;
        public SideNavSetting(int action, int titleId){
            this.action = action;
            // Titles are resolved once here from the application context, not from contextRef, so
            // a language change needs a reload to show.
            this.title = ApplicationDelegate.getContext().getResources().getString(titleId);
        }
        public int getAction(){
            return action;
        }
        public String getTitle(){
            return title;
        }
    }

    /**
     * Only stores the flag; the list changes on the next reload.
     */
    protected void setRevealDiagnosticTool(boolean revealDiagnosticTool){
        this.revealDiagnosticTool = revealDiagnosticTool;
    }

    protected boolean getRevealDiagnosticTool(){
        return revealDiagnosticTool;
    }

}
