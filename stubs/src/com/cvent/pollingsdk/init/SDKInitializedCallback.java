/* Stand-in for the polling SDK's initialisation callback (the maker's own SDK, not served): only the
 * members the app calls. */
package com.cvent.pollingsdk.init;

public interface SDKInitializedCallback {

    void sdkInitialized();
}
