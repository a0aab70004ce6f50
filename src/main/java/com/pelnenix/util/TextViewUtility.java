/*
 * Both methods copy the view's current text into a new SpannableString. Each URLSpan in the copy
 * is swapped for a replacement span over the same range with the same flags, and the copy is set
 * back on the view. stripUnderlines keeps URLSpan's own click behaviour and only turns off the
 * underline. setNavigatorForLinks puts in a ClickableSpan that opens the URL through the
 * Navigator, with the given context. The spans from stripUnderlines are still URLSpans, so
 * setNavigatorForLinks run after it still finds them. The reverse order leaves no URLSpans to
 * strip.
 */
package com.pelnenix.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Link handling for text views.
 */
public final class TextViewUtility {

    /**
     * Only static methods; no instances.
     */
    private TextViewUtility() {
    }

    /** Replaces the text's link spans by ones drawn without underline. */
    public static void stripUnderlines(TextView textView) {
        // The copy's spans can be removed and added even when the view's text is not itself
        // spannable.
        Spannable text = new SpannableString(textView.getText());
        // getSpans returns an array, so removing spans inside the loop does not disturb the
        // iteration.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // Keeping the original flags keeps the replacement span behaving the same when text is
            // inserted at its edges.
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            // The subclass keeps the URL, so the inherited click still opens it; only drawing
            // changes.
            text.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void updateDrawState(TextPaint paint) {
                    super.updateDrawState(paint);
                    paint.setUnderlineText(false);
                }
            }, start, end, flags);
        }
        // Until the copy is set back, the view still shows the old spans.
        textView.setText(text);
    }

    /** Makes the text's links open through the Navigator, recording web links as viewed. */
    public static void setNavigatorForLinks(TextView textView, final Context context, final TrackedParameterContext trackedContext) {
        Spannable text = new SpannableString(textView.getText());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            // Captured as final for use inside the click handler.
            final String url = span.getURL();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Only http and https links are logged; other schemes, such as mailto, open
                    // without logging.
                    if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                        AnalyticsEngine.logExternalWebPageMetrics(trackedContext, url);
                    }
                    // Links of every scheme, logged or not, open through the Navigator singleton.
                    Navigator.getInstance().openUrl(url, context);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    super.updateDrawState(paint);
                    // Removes the underline that ClickableSpan draws by default.
                    paint.setUnderlineText(false);
                }
            }, start, end, flags);
        }
        textView.setText(text);
    }
}
