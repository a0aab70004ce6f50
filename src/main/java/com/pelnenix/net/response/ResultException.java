package com.pelnenix.net.response;

/**
 * A response body could not be read as the declared content type.
 */
public class ResultException extends Exception {

    public ResultException(String message) {
        super(message);
    }

    public ResultException(String message, Throwable cause) {
        super(message, cause);
    }
}
