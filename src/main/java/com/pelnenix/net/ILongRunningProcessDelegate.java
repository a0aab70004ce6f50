package com.pelnenix.net;

/**
 * Receives the life cycle of a long-running process (download, unpack, migration): begin,
 * percent updates, then either complete or error.
 */
public interface ILongRunningProcessDelegate {

    void processDidBeginTask(Object runningObject, String message);

    void processDidUpdateToPercentComplete(Object runningObject, int percentComplete);

    void processDidError(Object runningObject, String errorMessage, Exception exception);

    void processDidComplete(Object runningObject, String message);
}
