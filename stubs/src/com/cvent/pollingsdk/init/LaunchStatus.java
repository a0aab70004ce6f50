/* Stand-in for the polling SDK's launch result callback (the maker's own SDK, not served): only the
 * members the app calls. */
package com.cvent.pollingsdk.init;

public interface LaunchStatus {

    enum LaunchStateEnum {
        SUCCESS,
        NOT_READY
    }

    void call(LaunchStateEnum launchStateEnum);
}
