/* Stand-in for the polling SDK's respondent profile (the maker's own SDK, not served); the app only
 * passes it along, so it has no members. */
package com.cvent.pollingsdk.init;

public interface UserProfile {
}
