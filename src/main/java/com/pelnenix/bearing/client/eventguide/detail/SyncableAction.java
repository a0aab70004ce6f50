/*
 * Lists the user actions that can be synced, each flagged with whether login is optional for it,
 * which holds only for BOOKMARK and RATING.
 */
package com.pelnenix.bearing.client.eventguide.detail;

public enum SyncableAction {
    CHECK_IN(false),
    BOOKMARK(true),
    RATING(true),
    SCHEDULE(false),
    PHOTO(false),
    SHARE_CONTACT(false),
    EXPORT(false),
    NOTE(false),
    ONE_TAP(false),
    SEND_MESSAGE(false),
    LIKE(false),
    ACTIVITY_FEED(false),
    SHARE_TO_COMPASS_ITEM(false);

   private final boolean loginOptional;

    private SyncableAction(boolean loginOptional) {
      this.loginOptional = loginOptional;
   }

   /**
    * Only BOOKMARK, RATING and SCHEDULE have a login-to-sync key; every other action returns null.
    */
   public String getSyncKey() {
      String syncKey;
      switch(this) {
      case BOOKMARK:
         syncKey = "loginToSyncBookmarks";
         break;
      case RATING:
         syncKey = "loginToSyncRatings";
         break;
      case SCHEDULE:
         syncKey = "loginToSyncSchedule";
         break;
      default:
         syncKey = null;
      }

      return syncKey;
   }
}
