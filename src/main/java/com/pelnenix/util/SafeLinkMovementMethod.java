package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod whose link taps do not crash when no app can open the link.
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {

    private static final String TAG = SafeLinkMovementMethod.class.getSimpleName();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "onTouchEvent", "no activity for link: " + e.getMessage());
            return true;
        }
    }
}
