/*
 * Wraps a text view and a toggle label in a vertical layout and switches the text between 4 lines
 * and unlimited lines. applyState sets the line limit, the ellipsis and the toggle label, and
 * shows the toggle whenever there is text. onLayout runs once the line count is known and hides
 * the toggle again when collapsed text fits. Clicks on the toggle flip the expanded flag through
 * setExpanded.
 */
package com.pelnenix.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.ExpandableText;

/**
 * A long text shown collapsed to a few lines, with a "Show more" / "Show less" toggle below it.
 * The toggle only shows when the text is longer than the collapsed lines. The text view and the
 * toggle are created here.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    /**
     * Used both as the collapsed maxLines and as the threshold in isLongerThanCollapsed.
     */
    static final int COLLAPSED_LINES = 4;

    private final TextView textView;
    private final TextView toggleView;
    /**
     * Starts false, so a new view is collapsed.
     */
    private boolean expanded;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The inner view is a StyledTextView, reachable through getTextView.
        textView = new StyledTextView(context);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        toggleView = new TextView(context);
        toggleView.setTextColor(getResources().getColor(R.color.list_section_header_base));
        // Adds 8px above the existing top padding and sets 8px below.
        toggleView.setPadding(0, toggleView.getPaddingTop() + 8, 0, 8);
        toggleView.setOnClickListener(this);
        addView(toggleView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Sets the collapsed limit before any text is given.
        applyState();
    }

    public TextView getTextView() {
        return textView;
    }

    /** Shows the data's text, collapsed. Null data shows nothing. */
    public void setExpandableData(ExpandableText data) {
        CharSequence text = data == null ? null : data.getText();
        textView.setText(text);
        // New data always starts collapsed, even if the previous text was expanded.
        expanded = false;
        applyState();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        applyState();
    }

    @Override
    public void onClick(View v) {
        setExpanded(!expanded);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Line count is known only after layout: hide the toggle for short texts.
        int visibility = !expanded && !isLongerThanCollapsed() ? GONE : VISIBLE;
        // Visibility changes only when it differs, so the extra layout pass below does not start
        // another one.
        if (toggleView.getVisibility() != visibility) {
            toggleView.setVisibility(visibility);
            // A visibility change made during layout is not measured in the current pass, so a new
            // layout is requested afterwards.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private boolean isLongerThanCollapsed() {
        // Before the first layout there are no lines to count, so any non-empty text is treated as
        // long.
        if (textView.getLayout() == null) {
            return !TextUtils.isEmpty(textView.getText());
        }
        int lines = textView.getLayout().getLineCount();
        // With maxLines 4 and an END ellipsis, a 6-line text lays out as 4 lines with an ellipsis
        // on the last one. The second check catches this case. A text of exactly 4 lines without
        // an ellipsis counts as short.
        return lines > COLLAPSED_LINES
                || (lines == COLLAPSED_LINES && textView.getLayout().getEllipsisCount(lines - 1) > 0);
    }

    private void applyState() {
        if (expanded) {
            textView.setMaxLines(Integer.MAX_VALUE);
            textView.setEllipsize(null);
            toggleView.setText(R.string.expandable_text_show_less);
        } else {
            textView.setMaxLines(COLLAPSED_LINES);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            toggleView.setText(R.string.expandable_text_show_more);
        }
        // Empty text hides the toggle here; for other text, onLayout decides.
        toggleView.setVisibility(TextUtils.isEmpty(textView.getText()) ? GONE : VISIBLE);
    }
}
