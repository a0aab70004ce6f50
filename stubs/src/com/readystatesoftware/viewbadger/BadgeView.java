/* Stand-in for the viewbadger library's BadgeView (com.readystatesoftware.viewbadger, not served):
 * a small count label drawn over the top-right corner of a target view. Only the members the app
 * calls. */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    private final View target;
    private final GradientDrawable background = new GradientDrawable();
    private int badgeMargin;

    /**
     * Anchors a badge to target: target is moved into a FrameLayout (in its place in its parent)
     * that also holds the badge. The badge starts hidden; with attachNow false, it is attached on
     * the first show().
     */
    public BadgeView(Context context, View target, boolean attachNow) {
        super(context);
        this.target = target;
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        int padding = dip(5);
        setPadding(padding, 0, padding, 0);
        background.setCornerRadius(dip(8));
        background.setColor(Color.RED);
        setBackground(background);
        setVisibility(GONE);
        if (attachNow) {
            attach();
        }
    }

    public void setBadgeMargin(int badgeMargin) {
        this.badgeMargin = badgeMargin;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).setMargins(0, badgeMargin, badgeMargin, 0);
            setLayoutParams(params);
        }
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    public void show() {
        attach();
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    private void attach() {
        if (getParent() != null || target == null) {
            return;
        }
        FrameLayout container = new FrameLayout(getContext());
        ViewParent parent = target.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            group.removeView(target);
            group.addView(container, index, targetParams);
        }
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dip(16), Gravity.TOP | Gravity.END);
        params.setMargins(0, badgeMargin, badgeMargin, 0);
        container.addView(this, params);
    }

    private int dip(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
