/*
 * Builds a small, bold, upper-case text view for an action bar, sized to fill the bar's height,
 * whose background switches between two resource colors while pressed, and which calls the given
 * listener on click.
 */
package com.pelnenix.bearing.client.util;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class ActionBarMenuItemStyler {

    public static TextView getStyledTextActionView(Activity activity, int textColor, int pressedColorId, int otherColorId, View.OnClickListener clickListener) {
        // Textview that we will add to the action bar
        TextView tv = new TextView(activity);
        tv.setTextColor(textColor);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setAllCaps(true);

        StateListDrawable sld = new StateListDrawable();
        sld.addState(
                new int[]{android.R.attr.state_pressed},
                new ColorDrawable(activity.getResources().getColor(pressedColorId)));
        // The empty state set matches every state, so it must be added after the pressed entry;
        // added first, it would always win and the pressed color would never show.
        sld.addState(
                new int[]{},
                new ColorDrawable(activity.getResources().getColor(otherColorId)));

        tv.setBackground(sld);

        final float scale = activity.getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels and rounds to nearest, e.g. density 1.5 gives 15 + 0.5 = 15.5,
        // cast to 15 px.
        int padding =  (int) (10 * scale + 0.5f);
        tv.setPadding(padding, tv.getPaddingTop(), padding, tv.getPaddingBottom());

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
        tv.setLayoutParams(lp);

        tv.setGravity(Gravity.CENTER);

        tv.setOnClickListener(clickListener);

        return tv;
    }
}
