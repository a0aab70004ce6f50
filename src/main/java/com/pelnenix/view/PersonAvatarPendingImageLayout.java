/*
 * Adds a full-size initials label over the image and spinner that PendingImageLayout creates. The
 * label is a white 16sp text, centred on a grey oval background. Nothing in this class shows the
 * label or sets its text: callers do that through getInitialsTextView.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;

/**
 * A person's avatar: the pending image, or, for a person without a photo, their initials in a
 * grey circle.
 */
public class PersonAvatarPendingImageLayout extends PendingImageLayout {

    /**
     * Created once in the constructor; the getter always returns this same view.
     */
    private final TextView initialsTextView;

    public PersonAvatarPendingImageLayout(Context context) {
        this(context, null);
    }

    public PersonAvatarPendingImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PersonAvatarPendingImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialsTextView = new TextView(context);
        initialsTextView.setGravity(Gravity.CENTER);
        initialsTextView.setTextColor(Color.WHITE);
        initialsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The oval is drawn to the label's bounds, so it is a true circle only when the layout is
        // square.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(getResources().getColor(R.color.cc_medium_grey));
        initialsTextView.setBackground(circle);
        // Hidden at first, so the image and spinner show until a caller switches to the initials.
        initialsTextView.setVisibility(GONE);
        // Added last, it is drawn above the image and the spinner when visible.
        addView(initialsTextView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public TextView getInitialsTextView() {
        return initialsTextView;
    }
}
