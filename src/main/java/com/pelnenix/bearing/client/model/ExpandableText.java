package com.pelnenix.bearing.client.model;

/**
 * A description shown collapsed with a "show more" toggle.
 */
public class ExpandableText {
    private final CharSequence text;

    public ExpandableText(CharSequence text) {
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }
}
