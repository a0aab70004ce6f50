/*
 * Asks the user to join the attendee list and acts on the answer with its own click listener,
 * which wraps an optional external listener. Accepting while logged in saves the "asked" event
 * setting, then starts registration whose callbacks send the progress broadcasts and report to the
 * FinishAction. Accepting while logged out sets the return URL and redirects to login. Declining
 * saves the same setting and, when showNextActions is set, opens the builder's URL. Each click is
 * passed on to the external listener when one was given, except a logged-out accept.
 */
package com.pelnenix.bearing.client.navigator.access;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;

/**
 * Builds the dialog that asks the user to join the attendee list
 *
 */
class OptionallyRegisterAsAttendeeBuilder extends AccessDialogBuilder
{

    private static final String TAG = OptionallyRegisterAsAttendeeBuilder.class.getSimpleName();
    private boolean showNextActions;
    /**
     * Not passed to the superclass constructor, so the base listener stays unset; clicks reach it
     * only through the wrapper built in getOnClickDelegate.
     */
    private AlertDialogFragment.DialogOnClickListener externalDelegate;

    public OptionallyRegisterAsAttendeeBuilder( String urlString, Bundle arguments, boolean showNextActions, AlertDialogFragment.DialogOnClickListener delegate, FinishAction finishAction )
    {
        super( urlString, arguments, finishAction );
        this.showNextActions = showNextActions;
        this.externalDelegate = delegate;
    }

    @Override
    public DialogFragment build()
    {
        return AccessDialogBuilder.buildDialog( Type.OPTIONALLY_REGISTER, getOnClickDelegate() );
    }

    /**
     * Overridden so build() always receives the wrapping listener; a new one is created per call,
     * and setOnClickDelegate has no effect on dialogs built here.
     */
    @Override
    public AlertDialogFragment.DialogOnClickListener getOnClickDelegate() {
        return new AlertDialogFragment.DialogOnClickListener()
            {

                /**
                 * User has chosen to opt-in to the Attendee List
                 */
                public void doPositiveClick(AlertDialogFragment dialog)
                {
                    try {
                        // if the user is logged in
                        if ( AuthenticationHelper.isAuthenticated() ) {

                            // Written before registration starts, so the user counts as asked even
                            // if registration then fails.
                            EventSetting.saveSettingValueForName( Boolean.TRUE.toString(),
                                    "didAskUserToJoinAttendee", true );

                            // The callbacks bracket registration with the start and stop
                            // broadcasts and forward success or the HubError to the FinishAction
                            // given to the constructor.
                            RegisterAttendeeHelper registerAttendeeHelper = new RegisterAttendeeHelper()
                            {
                                @Override
                                public void didStart()
                                {
                                    startProgressDialog();
                                }

                                @Override
                                protected void didFinish()
                                {
                                    stopProgressDialog();
                                    getFinishAction().finishedWithSuccess();
                                }

                                @Override
                                protected void didFail(HubError hubError)
                                {
                                    stopProgressDialog();
                                    getFinishAction().finishedWithFailure(hubError);
                                }
                            };
                            registerAttendeeHelper.registerAttendee( true );

                            // Invoked once registerAttendee returns, not from didFinish or
                            // didFail.
                            if( externalDelegate != null ) {
                                externalDelegate.doPositiveClick( dialog );
                            }
                        }
                        // if the user is not logged in
                        else {
                            // With an external delegate return to the original URL, otherwise go home
                            String returnURL = ( externalDelegate != null ) ? getUrlString() : "nx://home";

                            // Set the return url
                            setUrl( returnURL );

                            // Redirect to login screen -- the user has chosen to register!
                            AuthenticationHelper.redirectToLoginPage( dialog.getActivity() );
                        }
                    } catch ( Exception e ) {
                        // Any exception on the accept path, including from saving the setting or
                        // starting registration, is logged here and not rethrown.
                        CCLogger.error( TAG, "showJoinAttendeeListDialog", "Exception occurred while saving user as attendee", e );
                    }
                }

                public void doNegativeClick(AlertDialogFragment dialog)
                {
                    // Declining stores the same flag as accepting, so either answer marks the user
                    // as asked.
                    saveAskToJoinAttendeeListSetting();
                    if( externalDelegate != null ) {
                        externalDelegate.doNegativeClick( dialog );
                    }

                    // With showNextActions false the user stays on the current screen after
                    // declining.
                    if ( showNextActions ) {
                        Navigator.getInstance().openUrl( getUrlString(), dialog.getActivity() );
                    }
                }

                // Neutral clicks get no handling of their own, only forwarding.
                public void doNeutralClick(AlertDialogFragment dialog)
                {
                    if( externalDelegate != null ) {
                        externalDelegate.doNeutralClick( dialog );
                    }
                }

            };
    }

    /**
     * Same event setting that the accept path writes inline.
     */
    private void saveAskToJoinAttendeeListSetting()
    {
        EventSetting.saveSettingValueForName( Boolean.TRUE.toString(),
                "didAskUserToJoinAttendee", true );
    }
}
