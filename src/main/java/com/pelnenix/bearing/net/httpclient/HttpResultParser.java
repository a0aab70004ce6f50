package com.pelnenix.bearing.net.httpclient;

import org.apache.http.Header;

/**
 * Post-processes a parsed response before it reaches the callback.
 */
public interface HttpResultParser {

    Object parseResponse(int statusCode, Header[] headers, Object parsed);
}
