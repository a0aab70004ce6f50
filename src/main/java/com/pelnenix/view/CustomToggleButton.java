package com.pelnenix.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.pelnenix.bearing.R;

/**
 * Button-bar button (icon above a label) with a checked state. Checked shows the button
 * selected, in the highlight colour; unchecked in grey. Clicks do not change the state: the owner
 * sets it with setCheckedState.
 */
public class CustomToggleButton extends AppCompatButton {

    public CustomToggleButton(Context context) {
        super(context);
        applyState();
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyState();
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyState();
    }

    public void setCheckedState(boolean checked) {
        setSelected(checked);
        applyState();
    }

    public boolean isChecked() {
        return isSelected();
    }

    private void applyState() {
        int color = getResources().getColor(isSelected() ? R.color.list_section_header_base : R.color.cc_medium_grey);
        setTextColor(color);
        for (Drawable drawable : getCompoundDrawables()) {
            if (drawable != null) {
                drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
