package com.pelnenix.bearing.client.util;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span for one link of a description: it keeps the original html of the anchor, the
 * url and the text shown, and hands clicks to its listener.
 */
public class NXLink extends ClickableSpan {

    public interface OnClickListener {
        void onClick(NXLink link);
    }

    private final String originalText;
    private final String url;
    private final String displayText;
    private final OnClickListener onClickListener;

    public NXLink(String originalText, String url, String displayText, OnClickListener onClickListener) {
        this.originalText = originalText;
        this.url = url;
        this.displayText = displayText;
        this.onClickListener = onClickListener;
    }

    public String getOriginalText() {
        return originalText;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public void onClick(View widget) {
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }
    }
}
