package com.pelnenix.bearing.client.navigator;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the state of the user, the event and the requested content to an AuthenticationAction
 * through a static table keyed by AccessMask. Any state with no row in the table yields
 * PROCEED_TO_CONTENT.
 */
public class NavigationAccessController
{
    /********************************************
            Static Member Variables
     ********************************************/
    
    /** Just the name of the class for logging. */
    private static final String TAG = NavigationAccessController.class.getSimpleName();
    
    /** Debug flag for just this class. */
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;
    
    
    
    /********************************************
            Member Variables
     ********************************************/
    
    /** Contains a hash with state information and it's corresponding action. */
    private static Map<AccessMask, AuthenticationAction> accessConditionMap = new HashMap<NavigationAccessController.AccessMask, NavigationAccessController.AuthenticationAction>();
    
    /** An instance of the state machine for our authentication model. */
    private AuthenticationFactors authenticationFactors = new AuthenticationFactors();
    
    
    
    /********************************************
            Static Block
     ********************************************/
    
    /** Initialize the access conditions. */
    static {
        // Filled once at class load and shared by every instance. Calling initAccessConditions
        // again only puts the same keys with the same values.
        initAccessConditions();
    }
    
    
    
    /********************************************
            Constructors
     ********************************************/
    
    /**
     * Instantiates a new NavigationAccessController object.
     */
    public NavigationAccessController() {
        super();
    }
    
    
    
    /********************************************
            Public Methods
     ********************************************/
    
    /**
     * Check to see if you should proceed or not.
     *
     * @param theContext the context.
     * @param urlString the url string.
     *
     * @return boolean indicating if this url string should be displayed or not.
     */
    public boolean shouldProceed(String urlString, Context theContext) {
        // A null item makes getAuthenticationAction resolve the lock state from the url itself.
        AuthenticationAction action = getAuthenticationAction(urlString, theContext, null);
        boolean proceed = false;
        
        // Values without a case here, such as REMOVED_FROM_EVENT and SIGN_UP_TO_PROCEED, leave
        // proceed false.
        switch (action) {
            case PROCEED_TO_CONTENT:
                proceed = true;
                break;
            case MUST_LOGIN_TO_PROCEED:
                proceed = false;
                break;
            case MUST_REGISTER_TO_PROCEED:
                proceed = false;
                break;
            case MUST_BE_INVITED_TO_PROCEED:
                proceed = false;
                break;
            case OPTIONALLY_REGISTER_TO_PROCEED:
                proceed = true;
                break;
        }
        
        // The event guide's access handler shows the dialog that goes with a gated url.
        if (action != AuthenticationAction.PROCEED_TO_CONTENT && theContext instanceof FragmentActivity) {
            AccessHandler accessHandler = (AccessHandler) ((FragmentActivity) theContext).getSupportFragmentManager().findFragmentByTag("access_handler");
            if (accessHandler != null) accessHandler.handleAuthenticationAction(action, urlString, null);
        }

        if (DEBUG)
            CCLogger.log(TAG, "shouldProceed", String.format("authentication action = %s, proceed = %s", action, proceed));
        
        return proceed;
    }

    /**
     * Returns PROCEED_TO_CONTENT unless there is an active event and the context is an
     * EventGuideController. When theItem is null, the lock state comes from the context's
     * LockedContentVerifier, or else from the LaunchItem stored for the url.
     */
    public final AuthenticationAction getAuthenticationAction(String urlString, Context theContext, LaunchItem theItem) {
        if (DEBUG)
            CCLogger.log(TAG, "getAuthenticationAction", String.format("urlString = %s", urlString));
        
        AuthenticationAction theAction = AuthenticationAction.PROCEED_TO_CONTENT;

        // This method actually does stuff with an active event.
        Event activeEvent = ActiveEventHelper.getActiveEvent(theContext);
        if (activeEvent != null && theContext instanceof EventGuideController) {
            // Read from Event.getSelectedEvent(), not from activeEvent.
            boolean isInviteOnly = isEventInviteOnly();
            boolean isLocked = false;
            
            if (theItem == null) {
                // The "context" parameter is removed so that the lookup key does not depend on it.
                // The full url is still passed to the table lookup below.
                String strippedUrlString = NavigatorUrl.strip(urlString, "context");
                
                if (theContext instanceof LockedContentService.LockedContentVerifier) {
                    try {
                        isLocked = ((LockedContentService.LockedContentVerifier)theContext).isLocked(strippedUrlString);
                    }
                    catch (LockedContentService.InitializationError ie) {
                        // In the case it failed to initialize i guess we should hit the old database method.
                        CCLogger.warn(TAG, "getAuthenticationAction", "Unable to verify locked content from the LockedContentService, falling back to database access - " + ie.getMessage());
                        // If no item is found, isLocked stays false and the content counts as
                        // unlocked.
                        theItem = getLaunchItem(strippedUrlString);
                    }
                }
                else {
                    theItem = getLaunchItem(strippedUrlString);
                }
            }
            
            // An item's own flag wins. Without an item, the verifier's answer, or false, stands.
            if (theItem != null) {
                isLocked = theItem.isLocked();
            }
            
            boolean isAuthenticated = AuthenticationHelper.isAuthenticated();
            boolean isOnAttendeeList = isUserOnAttendeeList();
            // Always false here, so no lookup ever sets the organizer bit.
            boolean isOrganizerOrAdmin = false;
            boolean isBlocked = User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());
                    
            // Passed unstripped, because the attendees flag tests only the url prefix.
            theAction = authenticationFactors.getAuthenticationAction(isInviteOnly, isLocked, isAuthenticated, isOnAttendeeList, isOrganizerOrAdmin, urlString);
            
            // check if the user is blocked
            switch (theAction) {
                // Only a MUST_REGISTER result becomes REMOVED_FROM_EVENT. A blocked user who maps
                // to any other action keeps it.
                case MUST_REGISTER_TO_PROCEED:
                if (isBlocked) {
                    // a blocked user has been removed from the event.
                    theAction = AuthenticationAction.REMOVED_FROM_EVENT;
                }
                break;
            }
            
            if (DEBUG)
                CCLogger.log(TAG, "getAuthenticationAction", String.format("urlString = %s, authentication action = %s", urlString, theAction));
        }
        else {
            // If no active event, we assume the content proceeds.
            if (DEBUG)
                CCLogger.log(TAG, "getAuthenticationAction", "Skipping access control since no event is selected currently");
        }
        
        return theAction;
    }
    
    
    
    /********************************************
            Private Methods
     ********************************************/
    
    /**
     * Get the launch item for the url string.
     *
     * @param urlString
     * @return
     */
    private LaunchItem getLaunchItem(String urlString) {
        // Exact match on the stored url field. The caller treats a null result as "no item".
        LaunchItem theItem = LaunchItem.findFirstByField(LaunchItem.class, "url", urlString);
        return theItem;
    }

    /**
     * Is the active event invite only?
     *
     * @return - the value of isInviteOnly() of the selected event, or false if no event is selected
     */
    public static boolean isEventInviteOnly() {
        Event theEvent = Event.getSelectedEvent();
        
        if (theEvent == null)
            return false;
        
        return theEvent.isInviteOnly();
    }
    
    /**
     * Can the user join the attendee list of the current event
     * @return - true iff an event is selected, it is not invite only and the user is not on its attendee list
     */
    public static boolean canUserJoinAttendeeList() {
        // True only when an event is selected, it is not invite only, and the user is not on its
        // list. An unauthenticated user on an open event therefore gets true.
        Event theEvent = Event.getSelectedEvent();
        if(theEvent == null)
            return false;
        else if(!AuthenticationHelper.isAuthenticated() && Event.getSelectedEvent().isInviteOnly())
            return false;
        else if(isUserOnAttendeeList() || Event.getSelectedEvent().isInviteOnly())
            return false;
        return true;
    }
    
    /**
     * Has the user joined the attendee list of the current event
     * @return - true iff user has joined the atendee list of the current event
     */
    public static boolean isUserOnAttendeeList() {
        // An unauthenticated user always counts as not on the list, whatever associations the User
        // instance holds.
        boolean result = false;
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
            User currentUser = User.getInstance();
            if (currentUser != null && AuthenticationHelper.isAuthenticated())
                result = currentUser.isAssociatedWithEvent(selectedEvent.getOid());
        }
        return result;
    }
    
    /**
     * The two sets never share a key because the logged-in bit differs, so the order of these
     * calls does not matter.
     */
    public static void initAccessConditions() {
        initAuthenticated();
        initUnauthenticated();
    }
    
    private static void initUnauthenticated() {
        
        // The user is not authenticated.
        // The event is not invite only.
        // The content is not locked.
        accessConditionMap.put(new AccessMask(false, false, false, false,     false, false), AuthenticationAction.PROCEED_TO_CONTENT);
        accessConditionMap.put(new AccessMask(false, false, false, false,     false, true ), AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED);
        
        // The user is not authenticated.
        // The event is not invite only.
        // The content is locked.
        accessConditionMap.put(new AccessMask(false, false, true,  false,     false, false), AuthenticationAction.MUST_LOGIN_TO_PROCEED);
        accessConditionMap.put(new AccessMask(false, false, true,  false,     false, true ), AuthenticationAction.MUST_LOGIN_TO_PROCEED);
        
        // The user is not authenticated.
        // The event is invite only.
        // The content is not locked.
        accessConditionMap.put(new AccessMask(false, true,  false, false,     false, false), AuthenticationAction.PROCEED_TO_CONTENT);
        // Unlocked content of an invite-only event is open even to anonymous users, including the
        // attendee list.
        accessConditionMap.put(new AccessMask(false, true,  false, false,     false, true ), AuthenticationAction.PROCEED_TO_CONTENT);
        
        // The user is not authenticated.
        // The event is invite only.
        // The content is locked.
        accessConditionMap.put(new AccessMask(false, true,  true,  false,     false, false), AuthenticationAction.MUST_LOGIN_TO_PROCEED);
        accessConditionMap.put(new AccessMask(false, true,  true,  false,     false, true ), AuthenticationAction.MUST_LOGIN_TO_PROCEED);
    }
    
    /**
     * No locked or invite-only row sets the attendee bit, so those states fall to the default.
     * Example: an attendee on locked content of an invite-only event gives 0x00111100, which has
     * no row, so the result is PROCEED_TO_CONTENT.
     */
    private static void initAuthenticated() {
        
        // The user is authenticated.
        // The event is not invite only.
        // The content is not locked.
        accessConditionMap.put(new AccessMask(true,  false, false, false,     false, false), AuthenticationAction.PROCEED_TO_CONTENT);
        accessConditionMap.put(new AccessMask(true,  false, false, false,     false, true ), AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED);
        
        // The user is authenticated.
        // The event is not invite only.
        // The content is locked.
        accessConditionMap.put(new AccessMask(true,  false, true,  false,     false, false), AuthenticationAction.MUST_REGISTER_TO_PROCEED);
        // These are the results getAuthenticationAction turns into REMOVED_FROM_EVENT for blocked
        // users.
        accessConditionMap.put(new AccessMask(true,  false, true,  false,     false, true ), AuthenticationAction.MUST_REGISTER_TO_PROCEED);
        
        // The user is authenticated.
        // The event is not invite only.
        // The content is not locked.
        accessConditionMap.put(new AccessMask(true,  false, false, true,     false, false), AuthenticationAction.PROCEED_TO_CONTENT);
        // The attendee bit is set: the user is already on the attendee list, so the attendees page
        // gets no register prompt.
        accessConditionMap.put(new AccessMask(true,  false, false, true,     false, true ), AuthenticationAction.PROCEED_TO_CONTENT);
        
        // The user is authenticated.
        // The event is invite only.
        // The content is not locked.
        accessConditionMap.put(new AccessMask(true,  true, false,  false,     false, false), AuthenticationAction.PROCEED_TO_CONTENT);
        accessConditionMap.put(new AccessMask(true,  true, false,  false,     false, true ), AuthenticationAction.PROCEED_TO_CONTENT);
        
        // The user is authenticated.
        // The event is invite only.
        // The content is locked.
        accessConditionMap.put(new AccessMask(true,  true, true,   false,    false, false), AuthenticationAction.MUST_BE_INVITED_TO_PROCEED);
        // Authenticated but not on the list of an invite-only event. Locked content needs an
        // invitation.
        accessConditionMap.put(new AccessMask(true,  true, true,   false,    false, true ), AuthenticationAction.MUST_BE_INVITED_TO_PROCEED);
    }
    
    

    /********************************************
            Inner Classes
     ********************************************/
    
    /**
     * This inner classes simply builds the state by which a user can use the event app.
     */
    private class AuthenticationFactors {
        
        /**
         * Get's the authentication action for the given state parameters.</br>
         * </br>
         * All the ordering dependencies should be ironed out here.</br>
         *
         * @param isInviteOnlyEvent  - flag saying whether the event is invite only or not.
         * @param isLockedContent    - flag saying whether the content is locked or not.
         * @param isAuthenticated    - flag saying whether the user is authenticated or not.
         * @param isOnAttendeeList   - flag saying whether the user is on the attendee list or not.
         * @param isOrganizerOrAdmin - flag saying whether the user is an organizer/admin or not.
         *
         * @return the {@link AuthenticationAction} action we should perform.
         */
        public AuthenticationAction getAuthenticationAction(boolean isInviteOnlyEvent, boolean isLockedContent, boolean isAuthenticated, boolean isOnAttendeeList, boolean isOrganizerOrAdmin, String urlString) {
            AuthenticationAction action = AuthenticationAction.PROCEED_TO_CONTENT;
            
            // Here is the state we care about.
            AccessMask currentConditions = new AccessMask(isAuthenticated, isInviteOnlyEvent, isLockedContent, isOnAttendeeList, isOrganizerOrAdmin, (urlString != null && urlString.startsWith("nx://attendees")));
            
            // This is the action that we found in the map.
            AuthenticationAction foundAction = accessConditionMap.get(currentConditions);
            
            // Check if we found an action.
            if (foundAction != null) {
                action = foundAction;
            }
            
            if (DEBUG)
                CCLogger.log(TAG, "AuthenticationFactors.getAuthenticationAction: ", String.format("action = %s, conditions=[%s]", action, currentConditions));
            
            return action;
        }
    }
    
    /**
     * SIGN_UP_TO_PROCEED has no table row and is never produced here. REMOVED_FROM_EVENT comes
     * only from the blocked-user override.
     */
    public enum AuthenticationAction {
        PROCEED_TO_CONTENT,
        MUST_LOGIN_TO_PROCEED,
        MUST_REGISTER_TO_PROCEED,
        OPTIONALLY_REGISTER_TO_PROCEED,
        MUST_BE_INVITED_TO_PROCEED,
        SIGN_UP_TO_PROCEED,
        REMOVED_FROM_EVENT,
    }
    
    /**
     * This inner class simply holds the bitmasks values.
     */
    private static class AccessMask {
        /**
         * One hex digit per flag, each 0 or 1, so all 64 combinations give distinct ints. Example:
         * logged in, locked and the attendees url give 0x00101001.
         */
        private int mask;
        
        /**
         * Instantiates a new {@link AccessMask}.
         *
         * @param isLoggedIn
         * @param isInviteOnly
         * @param isLocked
         * @param isAttendee
         * @param isOrganizer
         * @param isAttendeeList
         */
        public AccessMask(boolean isLoggedIn, boolean isInviteOnly, boolean isLocked, boolean isAttendee, boolean isOrganizer, boolean isAttendeeList) {
            mask = generateBitmask(isLoggedIn, isInviteOnly, isLocked, isAttendee, isOrganizer, isAttendeeList);
        }
        
        protected int getMask() {
            return mask;
        }
        
        /**
         * Must stay consistent with equals. Lookups use freshly built masks, so matching relies on
         * value equality.
         */
        @Override
        public int hashCode() {
            return mask;
        }
        
        @Override
        public String toString() {
            return this.maskToString(mask);
        }
        
        /**
         * Generates a bitmask for the given parameters.
         */
        private Integer generateBitmask(boolean isLoggedIn, boolean isInviteOnly, boolean isLocked, boolean isAttendee, boolean isOrganizer, boolean isAttendeeList) {
            // maskToString and the isXxx readers use the same constants, so any change must be
            // made in both places.
            int bitmask = 0x00000000;
            if (isLoggedIn) bitmask |= 0x00100000;
            if (isInviteOnly) bitmask |= 0x00010000;
            if (isLocked) bitmask |= 0x00001000;
            if (isAttendee) bitmask |= 0x00000100;
            if (isOrganizer) bitmask |= 0x00000010;
            if (isAttendeeList) bitmask |= 0x00000001;
            return bitmask;
        }
        
        /**
         * Converts a bitmask back into a string for debugging.
         */
        private String maskToString(int mask) {
            StringBuilder maskBuilder = new StringBuilder();
            maskBuilder.append("isLoggedIn=");
            maskBuilder.append(isLoggedIn(mask));
            maskBuilder.append(" isInviteOnly=");
            maskBuilder.append(isInviteOnly(mask));
            maskBuilder.append(" isLocked=");
            maskBuilder.append(isLocked(mask));
            maskBuilder.append(" isAttendee=");
            maskBuilder.append(isAttendee(mask));
            maskBuilder.append(" isOrganizer=");
            maskBuilder.append(isOrganizer(mask));
            maskBuilder.append(" isAttendeeList=");
            maskBuilder.append(isAttendeeList(mask));
            return maskBuilder.toString();
        }
        
        private boolean isLoggedIn(int mask) {
            int result = (mask & 0x00100000);
            return result == 0x00100000;
        }
        
        private boolean isInviteOnly(int mask) {
            int result = (mask & 0x00010000);
            return result == 0x00010000;
        }
        
        private boolean isLocked(int mask) {
            int result = (mask & 0x00001000);
            return result == 0x00001000;
        }
        
        private boolean isAttendee(int mask) {
            int result = (mask & 0x00000100);
            return result == 0x00000100;
        }
        
        private boolean isOrganizer(int mask) {
            int result = (mask & 0x00000010);
            return result == 0x00000010;
        }
        
        private boolean isAttendeeList(int mask) {
            int result = (mask & 0x00000001);
            return result == 0x00000001;
        }
        
        @Override
        public boolean equals(Object o) {
            if (o instanceof AccessMask) {
                AccessMask otherMask = (AccessMask)o;
                return otherMask.getMask() == this.getMask();
            }
            
            // Any object that is not an AccessMask is reached here, and Object.equals compares
            // identity, so the result is always false.
            return super.equals(o);
        }
    }
}
