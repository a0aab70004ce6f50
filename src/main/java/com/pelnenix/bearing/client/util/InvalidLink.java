package com.pelnenix.bearing.client.util;

/**
 * A link whose url cannot be opened here; a click shows the invalid url dialog instead.
 */
public class InvalidLink extends NXLink {

    public InvalidLink(String originalText, String url, String displayText, OnClickListener onClickListener) {
        super(originalText, url, displayText, onClickListener);
    }
}
