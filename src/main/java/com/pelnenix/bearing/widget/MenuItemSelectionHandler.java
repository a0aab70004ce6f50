package com.pelnenix.bearing.widget;

import com.pelnenix.appGOz5rjFBqK.R;

/**
 * Runs the account and navigation actions of the event guide menu (the side nav settings rows
 * and menu items use these ids).
 */
public class MenuItemSelectionHandler {

    /**
     * The actions behind the menu entries.
     */
    public interface MenuItemSelectionActions {
        void backToAllEvents();

        void logIn();

        void logOut();

        void showProfileSettings();

        void showAccountSettings();

        void showMyBadge();

        void editProfilePhoto();

        void showDiagnosticTool();
    }

    /**
     * Runs the action for the menu id; false when the id is not one of the menu's.
     */
    public static boolean onMenuItemSelected(int itemId, MenuItemSelectionActions actions) {
        if (itemId == R.id.action_back_to_all_events) {
            actions.backToAllEvents();
        } else if (itemId == R.id.action_signin) {
            actions.logIn();
        } else if (itemId == R.id.action_signout) {
            actions.logOut();
        } else if (itemId == R.id.action_profile_setting) {
            actions.showProfileSettings();
        } else if (itemId == R.id.action_account_setting) {
            actions.showAccountSettings();
        } else if (itemId == R.id.action_my_badge) {
            actions.showMyBadge();
        } else if (itemId == R.id.action_edit_profile_photo) {
            actions.editProfilePhoto();
        } else if (itemId == R.id.action_diagnostic_tools) {
            actions.showDiagnosticTool();
        } else {
            return false;
        }
        return true;
    }
}
