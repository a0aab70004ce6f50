package com.pelnenix.bearing.client.navigator.access;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;

/**
 * Headless fragment (tag "access_handler") of the event guide activities. It shows the access
 * dialogs (login, join the attendee list, invite only, access removed), sends the user to the
 * login page and, once the user is back, completes the action the login was for (opening its url).
 */
public class AccessHandler extends Fragment {

    private static final String TAG = AccessHandler.class.getSimpleName();
    private static final String DIALOG_TAG = "access_dialog";
    private static final String SHOW_RIGHTS_CHANGE_DIALOG = "showRightsChangeDialog";
    private static final String STATE_PERFORM_LAST_ACTION = "perform_last_action";
    private static final String STATE_LAST_URL = "last_url";
    private static final String STATE_LAST_ARGUMENTS = "last_arguments";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean performLastAction;
    private String lastUrl;
    private Bundle lastArguments;

    /** Whether the "your access has changed" dialog is shown the next time an event guide resumes. */
    public static void setShowRightsChangeDialogSetting(boolean show) {
        AppSetting.saveSettingValueForName(Boolean.toString(show), SHOW_RIGHTS_CHANGE_DIALOG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            performLastAction = savedInstanceState.getBoolean(STATE_PERFORM_LAST_ACTION);
            lastUrl = savedInstanceState.getString(STATE_LAST_URL);
            lastArguments = savedInstanceState.getBundle(STATE_LAST_ARGUMENTS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PERFORM_LAST_ACTION, performLastAction);
        outState.putString(STATE_LAST_URL, lastUrl);
        outState.putBundle(STATE_LAST_ARGUMENTS, lastArguments);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppSetting.settingEnabledForKey(SHOW_RIGHTS_CHANGE_DIALOG)) {
            setShowRightsChangeDialogSetting(false);
            showRightsChangeDialog();
        }
    }

    /** True while a login started by {@link #redirectToLoginPage} waits to be completed. */
    public boolean getPerformLastAction() {
        return performLastAction;
    }

    /**
     * Called when the event guide resumes: after a login started here, opens the url the login
     * was for if the user is now signed in. The pending action is dropped either way.
     */
    public void completeLastAction() {
        if (!performLastAction) {
            return;
        }
        String url = lastUrl;
        Bundle arguments = lastArguments;
        clearLastAction();
        if (url != null && AuthenticationHelper.isAuthenticated() && getActivity() != null) {
            Navigator.getInstance().openUrl(url, getActivity(), -1, arguments);
        }
    }

    /**
     * Sends a signed-out user to the login page.
     *
     * @param performLastAction whether urlString is opened once the user is back and signed in.
     * @param syncKey           the data the login is for ("loginToSync..."); the optional
     *                          login-to-sync prompt for it is then not shown any more.
     * @return true when the user was sent to the login page, false when already signed in.
     */
    public boolean redirectToLoginPage(boolean performLastAction, String syncKey, String urlString, Bundle arguments) {
        if (AuthenticationHelper.isAuthenticated()) {
            return false;
        }
        if (syncKey != null) {
            AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), syncKey);
        }
        this.performLastAction = performLastAction && urlString != null;
        this.lastUrl = urlString;
        this.lastArguments = arguments;
        if (getActivity() != null) {
            AuthenticationHelper.redirectToLoginPage(getActivity());
        }
        return true;
    }

    /**
     * Gate for an action that needs a signed-in user.
     *
     * @return true when the action is redirected (a dialog asks the user to log in first), false
     *         when the caller goes on with the action. Bookmarks and ratings work without login:
     *         they only offer, once, to log in so that they are synced.
     */
    public boolean handleAccess(final SyncableAction action, final String urlString, final Bundle arguments,
                                final AccessDialogBuilder.SyncableActionHandler handler) {
        if (AuthenticationHelper.isAuthenticated()) {
            if (NavigationAccessController.isEventInviteOnly() && !NavigationAccessController.isUserOnAttendeeList()) {
                showIWasInvitedOrRequestAccessDialog(urlString, arguments, getActivity());
                return true;
            }
            return false;
        }

        final String syncKey = action.getSyncKey();
        AlertDialogFragment.DialogOnClickListener listener = new AlertDialogFragment.DialogOnClickListener() {
            public void doPositiveClick(AlertDialogFragment dialog) {
                if (handler == null || !handler.onPositiveButtonClick()) {
                    redirectToLoginPage(true, syncKey, urlString, arguments);
                }
            }

            public void doNegativeClick(AlertDialogFragment dialog) {
                dialog.dismiss();
            }

            public void doNeutralClick(AlertDialogFragment dialog) {
                dialog.dismiss();
            }
        };

        if (action == SyncableAction.BOOKMARK || action == SyncableAction.RATING) {
            AccessDialogBuilder builder = new AccessDialogBuilder.LoginToSync(syncKey, urlString, arguments, listener);
            showDialog(builder.build());
            return false;
        }

        AccessDialogBuilder builder = new AccessDialogBuilder.Login(urlString, arguments);
        builder.setOnClickDelegate(listener);
        showDialog(builder.build());
        return true;
    }

    /**
     * Asks the user to join the event's attendee list; see {@link OptionallyRegisterAsAttendeeBuilder}.
     * Without a delegate, declining still opens the url.
     */
    public void showJoinAttendeeListDialog(final String urlString, Bundle arguments, AlertDialogFragment.DialogOnClickListener delegate) {
        showJoinAttendeeListDialog(urlString, arguments, delegate, delegate == null, false);
    }

    /**
     * For invite-only events the user is not invited to: "I was invited" sends the user to the
     * login page (to sign in with the invited account), the other button closes the dialog.
     */
    public void showIWasInvitedOrRequestAccessDialog(final String urlString, final Bundle arguments, Context context) {
        AccessDialogBuilder builder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.WAS_INVITED_OR_REQUEST_ACCESS);
        builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            public void doPositiveClick(AlertDialogFragment dialog) {
                performLastAction = urlString != null;
                lastUrl = urlString;
                lastArguments = arguments;
                if (dialog.getActivity() != null) {
                    AuthenticationHelper.redirectToLoginPage(dialog.getActivity());
                }
            }

            public void doNegativeClick(AlertDialogFragment dialog) {
                dialog.dismiss();
            }

            public void doNeutralClick(AlertDialogFragment dialog) {
                dialog.dismiss();
            }
        });
        showDialog(builder.build(), context);
    }

    /** Account settings need a signed-in user; a signed-out user goes to the login page first. */
    public void handleAccessToAccountSettings(String urlString, Context context) {
        if (!redirectToLoginPage(true, null, urlString, null)) {
            Navigator.getInstance().openUrl(urlString, context);
        }
    }

    /**
     * Shows the dialog that goes with a refused (or optionally gated) navigation to urlString.
     */
    public void handleAuthenticationAction(NavigationAccessController.AuthenticationAction action, final String urlString, final Bundle arguments) {
        switch (action) {
            case MUST_LOGIN_TO_PROCEED:
            case SIGN_UP_TO_PROCEED: {
                AccessDialogBuilder builder = (action == NavigationAccessController.AuthenticationAction.MUST_LOGIN_TO_PROCEED)
                        ? new AccessDialogBuilder.Login(urlString, arguments)
                        : new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.SIGN_UP_OR_LOGIN_WITH_CC_USER);
                builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        redirectToLoginPage(true, null, urlString, arguments);
                    }

                    public void doNegativeClick(AlertDialogFragment dialog) {
                        dialog.dismiss();
                    }

                    public void doNeutralClick(AlertDialogFragment dialog) {
                        dialog.dismiss();
                    }
                });
                showDialog(builder.build());
                break;
            }
            case MUST_REGISTER_TO_PROCEED:
                showJoinAttendeeListDialog(urlString, arguments, null, false, true);
                break;
            case OPTIONALLY_REGISTER_TO_PROCEED:
                // Offered once per event; the content opens in any case.
                if (!Boolean.TRUE.toString().equals(EventSetting.settingValueForName("didAskUserToJoinAttendee"))) {
                    showJoinAttendeeListDialog(urlString, arguments, null, false, false);
                }
                break;
            case MUST_BE_INVITED_TO_PROCEED:
                showIWasInvitedOrRequestAccessDialog(urlString, arguments, getActivity());
                break;
            case REMOVED_FROM_EVENT:
                showDialog(new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS).build());
                break;
            default:
                break;
        }
    }

    private void showJoinAttendeeListDialog(final String urlString, Bundle arguments, AlertDialogFragment.DialogOnClickListener delegate,
                                            boolean showNextActions, final boolean openUrlWhenJoined) {
        FinishAction finishAction = new FinishAction() {
            @Override
            public void finishedWithSuccess() {
                if (openUrlWhenJoined && urlString != null && getActivity() != null) {
                    Navigator.getInstance().openUrl(urlString, getActivity());
                }
            }

            @Override
            public void finishedWithFailure(HubError hubError) {
                showDialog(new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.NETWORK_CONNECTION_FAILURE).build());
            }
        };
        showDialog(new OptionallyRegisterAsAttendeeBuilder(urlString, arguments, showNextActions, delegate, finishAction).build());
    }

    /** Tells the user that their access to the event changed; a preview event is left. */
    private void showRightsChangeDialog() {
        Event event = Event.getSelectedEvent();
        final boolean isPreview = event != null && event.isPreview();
        AccessDialogBuilder builder = new AccessDialogBuilder.Simple(isPreview
                ? AccessDialogBuilder.Type.ACCESS_REVOKED_PREVIEW : AccessDialogBuilder.Type.ACCESS_REVOKED);
        builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            public void doPositiveClick(AlertDialogFragment dialog) {
                if (dialog.getActivity() != null) {
                    if (isPreview) {
                        Navigator.getInstance().returnToEventDirectory(dialog.getActivity());
                    } else {
                        Navigator.getInstance().openUrl("nx://home", dialog.getActivity());
                    }
                }
            }

            public void doNegativeClick(AlertDialogFragment dialog) {
                dialog.dismiss();
            }

            public void doNeutralClick(AlertDialogFragment dialog) {
                dialog.dismiss();
            }
        });
        showDialog(builder.build());
    }

    private void clearLastAction() {
        performLastAction = false;
        lastUrl = null;
        lastArguments = null;
    }

    private void showDialog(DialogFragment dialog) {
        showDialog(dialog, getActivity());
    }

    /** Shows the dialog on the main thread in the given activity (or this fragment's). */
    private void showDialog(final DialogFragment dialog, final Context context) {
        if (dialog == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = (context instanceof FragmentActivity) ? (FragmentActivity) context : getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                try {
                    dialog.show(activity.getSupportFragmentManager(), DIALOG_TAG);
                } catch (IllegalStateException e) {
                    CCLogger.warn(TAG, "showDialog", "unable to show the access dialog: " + e.getMessage());
                }
            }
        });
    }
}
