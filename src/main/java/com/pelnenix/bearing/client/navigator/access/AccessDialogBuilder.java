/*
 * Builds the access prompts (login, registration, revoked access, no network) that the Navigator
 * shows as dialog fragments. Each subclass implements build(), most by calling the static
 * buildDialog with a Type and the click listener returned by getOnClickDelegate. That listener is
 * stored here, comes from the constructor or setOnClickDelegate, and can be replaced by overriding
 * the getter. Builders also carry a URL, a Bundle and a FinishAction for subclasses that act after
 * the user answers. startProgressDialog and stopProgressDialog report network work through local
 * broadcasts rather than showing anything themselves.
 */
package com.pelnenix.bearing.client.navigator.access;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.AppSetting;

/**
 * Class to handle access-dialog building for the Navigator and its classes
 *
 */
public abstract class AccessDialogBuilder
{

    private static final String TAG = AccessDialogBuilder.class.getSimpleName();

    /**
     * Stays null unless a delegate reaches the constructor or setOnClickDelegate, so build() may
     * pass a null listener to the dialog.
     */
    private AlertDialogFragment.DialogOnClickListener listener = null;

    /**
     * Each constant has its own case in the static buildDialog, which picks the title, message and
     * button strings from it.
     */
    public enum Type
    {
        LOGIN,
        LOGIN_TO_SYNC,
        WAS_INVITED_OR_REQUEST_ACCESS,
        SIGN_UP_OR_LOGIN_WITH_CC_USER,
        OPTIONALLY_REGISTER,
        ACCESS_REVOKED_PREVIEW,
        ACCESS_REVOKED_RESTRICTED_ACCESS,
        ACCESS_REVOKED,
        NETWORK_CONNECTION_FAILURE
    }

    /**
     * Not final, because setUrl can replace it after construction, as the attendee-registration
     * builder does before redirecting to login.
     */
    private String urlString;

    /**
     * Receives the outcome of work started from the dialog; Login and LoginToSync pass null here.
     */
    private final FinishAction finishAction;
    private final Bundle arguments;

    public AccessDialogBuilder( String urlString, Bundle arguments, FinishAction finishAction )
    {
        this( urlString, arguments, finishAction, null);
    }

    /**
     * The delegate is installed only when non-null, so the four-argument form with null matches
     * the three-argument one.
     */
    public AccessDialogBuilder( String urlString, Bundle arguments, FinishAction finishAction, AlertDialogFragment.DialogOnClickListener delegate )
    {
        this.urlString = urlString;
        this.arguments = arguments;
        this.finishAction = finishAction;
        if(delegate != null) {
            setOnClickDelegate( delegate );
        }
    }

    /**
     * Simple's constructor reaches this through its implicit super(), so a Simple carries no URL,
     * arguments or finish action.
     */
    private AccessDialogBuilder()
    {
        this.arguments = null;
        this.finishAction = null;
    }

    FinishAction getFinishAction()
    {
        return finishAction;
    }

    String getUrlString()
    {
        return urlString;
    }

    protected void setUrl( String url )
    {
        this.urlString = url;
    }


    /**
     * Sends a local broadcast with action "com.pelnenix.networkActionStarted"; calls should be
     * paired with stopProgressDialog, as the registration callbacks pair them.
     */
    void startProgressDialog()
    {
        LocalBroadcastManager.getInstance( ApplicationDelegate.getContext() ).sendBroadcast( new Intent( "com.pelnenix.networkActionStarted" ) );
    }

    void stopProgressDialog()
    {
        LocalBroadcastManager.getInstance( ApplicationDelegate.getContext() ).sendBroadcast( new Intent( "com.pelnenix.networkActionFinished" ) );
    }

    /**
     * Instance overload that builds a plain AlertDialogFragment from four resource ids, unlike the
     * static Type-based one that returns an AccessDialog.
     */
    protected AlertDialogFragment buildDialog( int titleResourceId, int messageResourceId, int positiveResourceId, int negativeResourceId,
                                                     AlertDialogFragment.DialogOnClickListener delegate ) {
        // Create the AlertDialog
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setDelegate( delegate );
        dialog.setArguments(titleResourceId, messageResourceId,
                    positiveResourceId, negativeResourceId);
        return dialog;
    }


    /**
     * Translates the Type into four string resource ids plus a flag, then records the Type on the
     * dialog with setType.
     */
    protected static AccessDialog buildDialog( Type type, AlertDialogFragment.DialogOnClickListener delegate )
    {
        AccessDialog dialog = null;
        switch ( type ) {
            case LOGIN:
                dialog = AccessDialog.buildDialog( R.string.must_login_dialog_title,
                        R.string.must_login_dialog_message, R.string.must_login_dialog_positive_button,
                        R.string.must_login_dialog_negative_button, delegate, true );
                break;

            case LOGIN_TO_SYNC:
                dialog = AccessDialog.buildDialog( R.string.optionally_login_dialog_title,
                        R.string.optionally_login_dialog_message, R.string.optionally_login_dialog_positive_button,
                        R.string.optionally_login_dialog_negative_button, delegate, true );
                break;

            //This is the case when the User was invited about an Event But he never Registed for it
            case WAS_INVITED_OR_REQUEST_ACCESS:
                dialog = AccessDialog.buildDialog( R.string.not_registered_for_event_dialog_title,
                        R.string.not_registered_for_event_dialog_message, R.string.not_registered_for_event_dialog_positive_button,
                        R.string.not_registered_for_event_dialog_negative_button, delegate, true );
                break;

            case SIGN_UP_OR_LOGIN_WITH_CC_USER:
                dialog = AccessDialog.buildDialog( R.string.login_or_signup_dialog_title,
                        R.string.login_or_signup_dialog_message, R.string.login_or_signup_dialog_positive_button,
                        R.string.login_or_signup_dialog_negative_button, delegate, true );
                break;

            case ACCESS_REVOKED_RESTRICTED_ACCESS:
                // This case, both ACCESS_REVOKED cases and NETWORK_CONNECTION_FAILURE pass -1
                // where the other cases pass a negative-button string id.
                dialog = AccessDialog.buildDialog( R.string.restricted_access_dialog_title,
                        R.string.access_removed_contact_planner_dialog_message, R.string.close,
                        -1, delegate, true );
                break;

            case ACCESS_REVOKED:
                // ACCESS_REVOKED and ACCESS_REVOKED_PREVIEW are the only cases that pass false as
                // the last argument; every other case passes true.
                dialog = AccessDialog.buildDialog( R.string.notify_user_update_title,
                        R.string.notify_user_update_for_published_event, R.string.notify_user_update_positive_button,
                        -1, delegate, false);
                break;
            case ACCESS_REVOKED_PREVIEW:
                dialog = AccessDialog.buildDialog( R.string.notify_user_update_title,
                        R.string.notify_user_update_for_preview_event, R.string.notify_user_update_positive_button,
                        -1, delegate, false );
                break;

            case OPTIONALLY_REGISTER:
                dialog = AccessDialog.buildDialog( R.string.attendee_directory_join_list_dialog_title,
                        R.string.attendee_directory_join_list_dialog_message, R.string.attendee_directory_join_list_dialog_positive_button,
                        R.string.attendee_directory_join_list_dialog_negative_button, delegate, true );
                break;

            case NETWORK_CONNECTION_FAILURE:
                dialog = AccessDialog.buildDialog( R.string.cc_no_network,
                        R.string.cc_event_check_device_connectivity, android.R.string.ok,
                        -1, delegate, true );
                break;
            default:
                return null;
        }
        // setType is skipped if the factory returns null, so a null dialog reaches the caller
        // unchanged.
        if (dialog != null) {
            dialog.setType( type );
        }
        return dialog;
    }


    /**
     * Builds whatever Type it was created with; its constructor takes no delegate, so the listener
     * must be set with setOnClickDelegate beforehand.
     */
    public static class Simple extends AccessDialogBuilder {

        private final Type type;

        public Simple( Type type )
        {
            this.type = type;
        }

        @Override
        public DialogFragment build()
        {
            return buildDialog( this.type, getOnClickDelegate() );
        }
    }

    public AlertDialogFragment.DialogOnClickListener getOnClickDelegate()  {
        return this.listener;
    }

    public void setOnClickDelegate( AlertDialogFragment.DialogOnClickListener callback ) {
        this.listener = callback;
    }

    /**
     * Always produces the LOGIN prompt and passes no finish action.
     */
    static class Login extends AccessDialogBuilder {
        public Login( String urlString, Bundle arguments ) {
            super( urlString, arguments, null );
        }

        @Override
        public DialogFragment build()
        {
            return buildDialog( Type.LOGIN, getOnClickDelegate() );
        }
    }

    @Deprecated
    public static class LoginToSync extends AccessDialogBuilder {
        private String syncKey;

        public LoginToSync(String syncKey, String urlString, Bundle arguments, AlertDialogFragment.DialogOnClickListener delegate) {
            super( urlString, arguments, null, delegate );
            this.syncKey = syncKey;
        }

        @Override
        public DialogFragment build()
        {
            // The flag is stored per syncKey and written as "true" before the dialog is built, so
            // each key yields at most one prompt. With key K, the first build returns a
            // LOGIN_TO_SYNC dialog and every later build returns null, which callers must handle.
            boolean alreadyAsked = AppSetting.settingEnabledForKey( syncKey );
            AccessDialog dialog = null;
            if ( !alreadyAsked ) {
                AppSetting.saveSettingValueForName( Boolean.TRUE.toString(), syncKey );
                dialog = buildDialog( AccessDialogBuilder.Type.LOGIN_TO_SYNC, getOnClickDelegate() );
            }
            return dialog;
        }
    }

    public interface SyncableActionHandler {
        boolean onPositiveButtonClick();
    }

    /**
     * May return null, as LoginToSync does once its key has been asked.
     */
    public abstract DialogFragment build();
}
