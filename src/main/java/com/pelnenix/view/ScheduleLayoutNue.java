/*
 * Lays out one schedule row as a custom ViewGroup: a left column of start and end times and dates
 * right-aligned to a vertical divider, an icon whose right edge sits on that divider, and a right
 * column holding the name, an optional circle-and-track line and the location, with a toggle
 * button pinned to the right edge. onFinishInflate inflates the row's children into this view and
 * caches them, so measuring and layout only work after inflation. onMeasure stacks each column's
 * heights to size the row. onLayout places the icon and name first through layoutIconAndName, then
 * the left column through layoutLeftColumn, then the right column and the toggle.
 */
package com.pelnenix.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;

public class ScheduleLayoutNue extends ViewGroup {
    /**
     * Child views are looked up by id in onFinishInflate and stay null until then; onMeasure and
     * onLayout use them without null checks.
     */
    private TextView name;
    private TextView location;
    private TextView track;
    private TextView startTime;
    private TextView startDate;
    private TextView endTime;
    private TextView endDate;
    private ImageView icon;
    private Circle circle;
    private ImageButton scheduleToggle;

    //<editor-fold desc="Setup: Fields, Constructors, Inflate and Attributes">
    private int dividerPosition;
    /**
     * Horizontal gap in pixels between the divider and the right column; the divider itself sits
     * dividerPosition pixels right of the left padding.
     */
    private int dividerPadding;

    /**
     * Creating the view from code alone skips initAttributes, so both divider values stay 0 and
     * the divider sits at the left padding.
     */
    public ScheduleLayoutNue(Context context) {
        super(context);
    }

    public ScheduleLayoutNue(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ScheduleLayoutNue(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScheduleLayoutNue(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflates the content layout with this view as parent, so its children become direct
        // children here and the lookups below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.element_schedule_nue_content, this);

        name = (TextView) findViewById(R.id.list_name);
        location = (TextView) findViewById(R.id.list_location);
        track = (TextView) findViewById(R.id.list_track);
        startTime = (TextView) findViewById(R.id.list_start_time);
        startDate = (TextView) findViewById(R.id.list_start_date);
        endTime = (TextView) findViewById(R.id.list_end_time);
        endDate = (TextView) findViewById(R.id.list_end_date);
        icon = (ImageView) findViewById(R.id.list_item_async_image);
        circle = (Circle) findViewById(R.id.list_track_circle);
        scheduleToggle = (ImageButton) findViewById(R.id.list_add_schedule);
    }
    //</editor-fold>

    //<editor-fold desc="Layout Orchestration: onMeasure, onLayout and LayoutParams">

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure only records a provisional size; setMeasuredDimension at the end
        // replaces it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The row always takes the full width size from the spec, whatever the spec's mode.
        int horizontalConstraints = MeasureSpec.getSize(widthMeasureSpec);
        int leftHeight = 0;
        int rightHeight = 0;
        int rightWidth = 0;
        int leftWidth = 0;
        // rightWidth first holds the space the toggle takes, including its side margins, so the
        // right-column text is measured with that width counted as used.
        if (scheduleToggle.getVisibility() != GONE) {
            measureChildWithMargins(scheduleToggle, widthMeasureSpec, 0, heightMeasureSpec, 0);
            ViewGroup.MarginLayoutParams toggleMarginParams = (ViewGroup.MarginLayoutParams) scheduleToggle.getLayoutParams();
            rightWidth = scheduleToggle.getMeasuredWidth() + toggleMarginParams.leftMargin + toggleMarginParams.rightMargin;
        }

        leftWidth = getPaddingLeft() + dividerPosition + dividerPadding;
        // rightWidth becomes all the width used outside the right column; e.g. padding 16, divider
        // 100, gap 20 and a 48px toggle with 8px of margins give 192px passed as widthUsed.
        rightWidth += leftWidth;
        measureChildWithMargins(name, widthMeasureSpec, rightWidth, heightMeasureSpec, 0);
        // Each text row adds its measured height, its extra line spacing truncated to int and its
        // top margin, the same offsets onLayout applies.
        rightHeight += name.getMeasuredHeight() + (int) getLineSpacingExtraCompat(name);
        MarginLayoutParams nameMarginParams = (MarginLayoutParams) name.getLayoutParams();
        rightHeight += nameMarginParams.topMargin;

        //Top of the row is at top of parent,
        // unless the icon is taller than the title
        if (icon.getVisibility() != GONE) {
            //measuring icon to get it's bounds
            measureChild(icon, widthMeasureSpec, heightMeasureSpec);
            // The icon is measured without its margins, but its top margin is still counted in
            // leftHeight.
            MarginLayoutParams iconMarginParams = (MarginLayoutParams) icon.getLayoutParams();
            leftHeight += iconMarginParams.topMargin;
            leftHeight += icon.getMeasuredHeight();
        }

        //if the icon is taller than the title base the top of the left column
        // off the bottom of the icon
        if (leftHeight > 0) {
            // Both columns start below whichever is taller, the icon or the name; e.g. an icon of
            // 48 plus a 4px margin against a name total of 40 sets both to 52. When the icon is
            // GONE the left column starts at 0.
            leftHeight = Math.max(leftHeight, rightHeight);
            rightHeight = leftHeight;
        }

        //measuring widths of start and end date/time
        leftWidth = getPaddingLeft() + dividerPosition;
        // UNSPECIFIED lets the time and date views take their natural width; the size only carries
        // the divider x as a hint, and layout right-aligns them to the divider.
        int tempMeasureSpec = MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.UNSPECIFIED);
        // Passing leftHeight as heightUsed reduces the height each later left-column view may
        // claim.
        measureChildWithMargins(startTime, tempMeasureSpec, 0, heightMeasureSpec, leftHeight);
        leftHeight += startTime.getMeasuredHeight() + (int) getLineSpacingExtraCompat(startTime);
        MarginLayoutParams startTimeMarginParams = (MarginLayoutParams) startTime.getLayoutParams();
        leftHeight += startTimeMarginParams.topMargin;

        // Dates are skipped when GONE, while both time views are always measured.
        if (startDate.getVisibility() != GONE) {
            measureChildWithMargins(startDate, tempMeasureSpec, 0, heightMeasureSpec, leftHeight);
            leftHeight += startDate.getMeasuredHeight() + (int) getLineSpacingExtraCompat(startDate);
            MarginLayoutParams startDateMarginParams = (MarginLayoutParams) startDate.getLayoutParams();
            leftHeight += startDateMarginParams.topMargin;
        }

        measureChildWithMargins(endTime, tempMeasureSpec, 0, heightMeasureSpec, leftHeight);
        leftHeight += endTime.getMeasuredHeight() + (int) getLineSpacingExtraCompat(endTime);
        MarginLayoutParams endTimeMarginParams = (MarginLayoutParams) endTime.getLayoutParams();
        leftHeight += endTimeMarginParams.topMargin;

        if (endDate.getVisibility() != GONE) {
            measureChildWithMargins(endDate, tempMeasureSpec, 0, heightMeasureSpec, leftHeight);
            leftHeight += endDate.getMeasuredHeight() + (int) getLineSpacingExtraCompat(endDate);
            MarginLayoutParams endDateMarginParams = (MarginLayoutParams) endDate.getLayoutParams();
            leftHeight += endDateMarginParams.topMargin;
        }

        //measure location and track
        measureChildWithMargins(location, widthMeasureSpec, rightWidth, heightMeasureSpec, rightHeight);
        rightHeight += location.getMeasuredHeight() + (int) getLineSpacingExtraCompat(location);
        MarginLayoutParams locationMarginParams = (MarginLayoutParams) location.getLayoutParams();
        rightHeight += locationMarginParams.topMargin;

        // Track and circle count only when the track text is non-empty; hasTrack gives the same
        // answer in onLayout.
        if (hasTrack()) {
            measureChildWithMargins(track, widthMeasureSpec, rightWidth, heightMeasureSpec, rightHeight);
            rightHeight += track.getMeasuredHeight() + (int) getLineSpacingExtraCompat(track);
            MarginLayoutParams trackMarginParams = (MarginLayoutParams) track.getLayoutParams();
            rightHeight += trackMarginParams.topMargin;

            // The circle sits beside the track, so it adds no height.
            measureChildWithMargins(circle, widthMeasureSpec, rightWidth, heightMeasureSpec, rightHeight);
        }

        // The row is as tall as its taller column plus vertical padding; the toggle's height is
        // not added.
        int height = Math.max(leftHeight, rightHeight);
        //add padding
        height += getPaddingTop();
        height += getPaddingBottom();
        setMeasuredDimension(horizontalConstraints, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        //assume that the icon will at the top, and unstable, but the correct value could be the text
        int inferiorDistance = -1;
        // rightMarker starts at the divider x, the right edge the left column is aligned to.
        int rightMarker = getPaddingLeft();
        rightMarker += dividerPosition;

        // Icon and name go first because their bottoms decide where both columns begin.
        Align align = layoutIconAndName(left, right);

        int topMarker;
        if (align.alignLeftToBottomOfName) {
            topMarker = align.bottomOfName;
        } else {
            topMarker = align.bottomOfIcon;
        }

        // Returns the bottom of the start time when the icon is not GONE, otherwise the -1 passed
        // in; a positive value becomes the line the track or location bottom is aligned to.
        inferiorDistance = layoutLeftColumn(rightMarker, inferiorDistance, topMarker);

        if (align.alignRightToBottomOfName) {
            topMarker = align.bottomOfName;
        } else {
            topMarker = align.bottomOfIcon;
        }

        MarginLayoutParams circleMarginParams = (MarginLayoutParams) circle.getLayoutParams();
        MarginLayoutParams trackMarginParams = (MarginLayoutParams) track.getLayoutParams();

        // The right column's first row is offset by the track's line spacing and top margin even
        // when there is no track.
        topMarker += (int) getLineSpacingExtraCompat(track) + trackMarginParams.topMargin;
        // Example: topMarker 80 and name height 40 put the limit at 120, so a start-time bottom of
        // 110 is dropped and the right column stacks from topMarker instead.
        if (inferiorDistance > 0 && inferiorDistance < name.getMeasuredHeight() + topMarker) {
            //if the topMarker is within the title, we need to separate the top markers
            inferiorDistance = -1;
        }

        int layoutBottom;
        float bottomFloat;
        float topFloat;
        int layoutTop;

        // Right column x is padding-left plus divider plus gap, the same left edge the name got in
        // layoutIconAndName.
        int rightColumnStart = getPaddingLeft();
        rightColumnStart += dividerPadding;
        rightColumnStart += dividerPosition;

        MarginLayoutParams locationMarginParams;
        if (hasTrack()) {
            // Offset that centres the circle on the track; e.g. a 30px track and a 10px circle
            // give 10.
            bottomFloat = (track.getMeasuredHeight() - circle.getMeasuredHeight()) / 2f;
            // Aligned case: the track's bottom lands on inferiorDistance, the circle is centred on
            // the track, and location follows below it.
            if (inferiorDistance > 0) {
                topFloat = bottomFloat + (inferiorDistance - track.getMeasuredHeight());
                layoutTop = Math.round(topFloat);
                layoutBottom = layoutTop + circle.getMeasuredHeight();
                circle.layout(rightColumnStart, layoutTop, rightColumnStart + circle.getMeasuredWidth(), layoutBottom);

                // The track starts right of the circle plus both of the circle's side margins.
                rightMarker = rightColumnStart + circle.getMeasuredWidth();
                rightMarker += circleMarginParams.leftMargin + circleMarginParams.rightMargin;
                layoutTop = inferiorDistance - track.getMeasuredHeight();
                layoutBottom = layoutTop + track.getMeasuredHeight();
                track.layout(rightMarker, layoutTop, rightMarker + track.getMeasuredWidth(), layoutBottom);
                topMarker = inferiorDistance;
            } else {
                // Stacked case: the track starts at topMarker and the circle is shifted down by
                // the centring offset.
                topFloat = bottomFloat + topMarker;
                layoutTop = Math.round(topFloat);
                layoutBottom = layoutTop + circle.getMeasuredHeight();
                circle.layout(rightColumnStart, layoutTop, rightColumnStart + circle.getMeasuredWidth(), layoutBottom);

                rightMarker = rightColumnStart + circle.getMeasuredWidth();
                rightMarker += circleMarginParams.leftMargin + circleMarginParams.rightMargin;
                layoutBottom = topMarker + track.getMeasuredHeight();
                track.layout(rightMarker, topMarker, rightMarker + track.getMeasuredWidth(), layoutBottom);
                topMarker += track.getMeasuredHeight();
            }
            locationMarginParams = (MarginLayoutParams) location.getLayoutParams();
            layoutBottom = topMarker + location.getMeasuredHeight();
            location.layout(rightColumnStart, topMarker, rightColumnStart + location.getMeasuredWidth(), layoutBottom);
            topMarker += location.getMeasuredHeight();
        } else {
            locationMarginParams = (MarginLayoutParams) location.getLayoutParams();
            // Without a track, location is either bottom-aligned to the start time or stacked
            // straight under the name.
            if (inferiorDistance > 0) {
                //bottom of location aligns with the inferiorDistance
                topMarker = inferiorDistance - location.getMeasuredHeight();
                layoutBottom = topMarker + location.getMeasuredHeight();
                location.layout(rightColumnStart, topMarker, rightColumnStart + location.getMeasuredWidth(), layoutBottom);
                topMarker = inferiorDistance;
            } else {
                //since topMarker is still from the TextView name, the top of location need to marry
                location.layout(rightColumnStart, topMarker, rightColumnStart + location.getMeasuredWidth(), topMarker + location.getMeasuredHeight());
                topMarker += location.getMeasuredHeight();
            }
        }

        topMarker += (int) getLineSpacingExtraCompat(location) + locationMarginParams.topMargin;

        // The toggle is centred vertically in the row but never placed above its top margin, and
        // right-aligned inside the right padding and right margin; e.g. a 120px row and a 48px
        // toggle give a top of 60 - 24 = 36.
        if (scheduleToggle.getVisibility() != GONE) {
            MarginLayoutParams params = (MarginLayoutParams) scheduleToggle.getLayoutParams();
            float centerY = ((float) (bottom - top)) / 2;
            int toggleCenterYOffset = Math.round((float) scheduleToggle.getMeasuredHeight() / 2);
            topMarker = Math.max(Math.round(centerY) - toggleCenterYOffset, params.topMargin);
            rightMarker = right - left;
            rightMarker -= getPaddingRight() + params.rightMargin;
            layoutBottom = topMarker + scheduleToggle.getMeasuredHeight();
            scheduleToggle.layout(
                    rightMarker - scheduleToggle.getMeasuredWidth(),
                    topMarker,
                    rightMarker,
                    layoutBottom
            );
        }
    }

    /**
     * All three factories produce margin params, because every child's params are cast to
     * MarginLayoutParams during measure and layout.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Used for children inflated from XML, so their layout_margin attributes are kept.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
    //</editor-fold>

    //<editor-fold desc="Helper Methods">
    private void initAttributes(Context context, AttributeSet attrs) {
        // Both values are read as pixel offsets, defaulting to 100 and 20 pixels when the
        // attributes are absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.pelnenix.bearing.R.styleable.ScheduleLayoutNue);
        dividerPosition = typedArray.getDimensionPixelOffset(com.pelnenix.bearing.R.styleable.ScheduleLayoutNue_scheduleDividerPosition, 100);
        dividerPadding = typedArray.getDimensionPixelOffset(com.pelnenix.bearing.R.styleable.ScheduleLayoutNue_scheduleDividerPadding, 20);
        typedArray.recycle();
    }

    private boolean hasTrack() {
        // Null or empty track text makes measure and layout skip both the circle and the track.
        return !TextUtils.isEmpty(track.getText());
    }

    //</editor-fold>

    //<editor-fold desc="Single Layout Pass Methods">
    Align layoutIconAndName(int left, int right) {
        // Places icon and name and reports their bottoms plus which bottom each column starts
        // under; left and right only supply the row width.
        int topMarker = getPaddingTop();
        int rightMarker = dividerPosition;
        rightMarker += getPaddingLeft();
        int bottomMarker;
        Align align = new Align();

        // True when a non-GONE icon is taller than the name; the icon then sits at the top and the
        // name is centred on it.
        boolean middleMatchIcon = false;
        if (icon.getVisibility() != GONE) {
            //uniform bottom
            middleMatchIcon = icon.getMeasuredHeight() > name.getMeasuredHeight();

            if (middleMatchIcon) {
                icon.layout(rightMarker - icon.getMeasuredWidth(), topMarker, rightMarker, topMarker + icon.getMeasuredHeight());
                align.bottomOfIcon = topMarker + icon.getMeasuredHeight();

                float iCenterY = getPaddingTop() + ((float) icon.getMeasuredHeight() / 2);
                float nCenterY = (float) name.getMeasuredHeight() / 2;
                // Example: top padding 8, icon 48 and name 20 give round(32) - 10 = 22 as the
                // name's top.
                topMarker = Math.round(iCenterY) - Math.round(nCenterY);
                align.alignRightToBottomOfName = true;
                align.alignLeftToBottomOfName = false;
            } else {
                align.alignRightToBottomOfName = true;
                align.alignLeftToBottomOfName = true;
            }
        } else {
            // With no icon the left column starts at the top padding, beside the name, while the
            // right column goes under the name.
            align.bottomOfIcon = topMarker;
            align.alignRightToBottomOfName = true;
            align.alignLeftToBottomOfName = false;
        }

        // Keeps a centred name from rising into the top padding.
        topMarker = Math.max(topMarker, getPaddingTop());
        //margin handling: the content view is inset from the left divider by the padding
        //so the left must actually be at the left position + padding.
        int leftMarker = getPaddingLeft() + dividerPosition + dividerPadding;

        //Take title's default width unless it exceeds the width of the content view.
        rightMarker = Math.min(leftMarker + name.getMeasuredWidth(), right - left);
        bottomMarker = topMarker + name.getMeasuredHeight();

        // The name's right edge is capped at the row width; onMeasure already counted the toggle
        // as used width when measuring it.
        name.layout(leftMarker, topMarker, rightMarker, bottomMarker);
        align.bottomOfName = bottomMarker;

        // A shorter, VISIBLE icon is centred on the name; e.g. top padding 8, name 40 and icon 24
        // give 28 - 12 = 16.
        if (!middleMatchIcon && icon.getVisibility() == VISIBLE) {
            float nCenterY = getPaddingTop() + ((float) name.getMeasuredHeight() / 2);
            float iCenterY = (float) icon.getMeasuredHeight() / 2;
            topMarker = Math.round(nCenterY) - Math.round(iCenterY);
            bottomMarker = topMarker + icon.getMeasuredHeight();
            rightMarker = dividerPosition + getPaddingLeft();

            icon.layout(rightMarker - icon.getMeasuredWidth(), topMarker, rightMarker, bottomMarker);
            align.bottomOfIcon = topMarker + icon.getMeasuredHeight();
        }

        //if the bottom of the name is below the bottom of the icon, both columns align to the name
        if (align.bottomOfName > align.bottomOfIcon && icon.getVisibility() == VISIBLE) {
            align.alignLeftToBottomOfName = true;
            align.alignRightToBottomOfName = true;
        } else if (icon.getVisibility() == VISIBLE) {
            // A VISIBLE icon reaching at least as low as the name makes both columns start under
            // the icon; for INVISIBLE or GONE icons the flags set above stand.
            align.alignLeftToBottomOfName = false;
            align.alignRightToBottomOfName = false;
        }

        return align;
    }

    /**
     * Stacks start time, optional start date, end time and optional end date downward from
     * topMarker, right-aligning each to rightMarker, with each row preceded by its line spacing
     * and top margin as in onMeasure.
     */
    private int layoutLeftColumn(int rightMarker, int inferiorDistance, int topMarker) {
        MarginLayoutParams startTimeParams = (MarginLayoutParams) startTime.getLayoutParams();
        topMarker += (int) getLineSpacingExtraCompat(startTime) + startTimeParams.topMargin;
        startTime.layout(rightMarker - startTime.getMeasuredWidth(), topMarker, rightMarker, topMarker + startTime.getMeasuredHeight());
        if (icon.getVisibility() != GONE) {
            // The start time's bottom becomes the right column's alignment line only when the icon
            // is not GONE.
            inferiorDistance = Math.round((topMarker + startTime.getMeasuredHeight()));
        }
        topMarker += startTime.getMeasuredHeight();

        if (startDate.getVisibility() != GONE) {
            MarginLayoutParams startDateMarginParams = (MarginLayoutParams) startDate.getLayoutParams();
            topMarker += (int) getLineSpacingExtraCompat(startDate) + startDateMarginParams.topMargin;
            startDate.layout(rightMarker - startDate.getMeasuredWidth(), topMarker, rightMarker, topMarker + startDate.getMeasuredHeight());
            topMarker += startDate.getMeasuredHeight();
        }

        MarginLayoutParams endTimeParams = (MarginLayoutParams) endTime.getLayoutParams();
        topMarker += (int) getLineSpacingExtraCompat(endTime) + endTimeParams.topMargin;
        endTime.layout(rightMarker - endTime.getMeasuredWidth(), topMarker, rightMarker, topMarker + endTime.getMeasuredHeight());
        topMarker += endTime.getMeasuredHeight();

        if (endDate.getVisibility() != GONE) {
            MarginLayoutParams endDateMarginParams = (MarginLayoutParams) endDate.getLayoutParams();
            topMarker += (int) getLineSpacingExtraCompat(endDate) + endDateMarginParams.topMargin;
            endDate.layout(rightMarker - endDate.getMeasuredWidth(), topMarker, rightMarker, topMarker + endDate.getMeasuredHeight());
        }
        // The end date's bottom is not carried forward; only the alignment line is returned.
        return inferiorDistance;
    }

    /**
     * Below Lollipop this reports no extra spacing; callers cast the result to int, dropping
     * fractions, e.g. 4.7 becomes 4.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    float getLineSpacingExtraCompat(TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return textView.getLineSpacingExtra();
        } else {
            return 0;
        }
    }
    //</editor-fold>

    private class Align {
        /**
         * Bottoms are y positions inside this view, and each flag picks whether that column starts
         * under bottomOfName (true) or bottomOfIcon (false).
         */
        int bottomOfIcon;
        boolean alignLeftToBottomOfName;
        boolean alignRightToBottomOfName;
        int bottomOfName;
    }
}
