package com.pelnenix.bearing.client.util;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleManager;

/**
 * Themes the tabs of a TabWidget in the action bar colours: tab background in the bar colour,
 * tab titles in the title colour (70% alpha when not selected), and a selected tab slightly
 * darker than the rest
 * (pressed tabs show the button highlight colour).
 */
public class TabManager {

    private final int backgroundColor;
    private final int selectedColor;
    private final Resources resources;

    public TabManager(int backgroundColor, int selectedColor, Resources resources) {
        this.backgroundColor = backgroundColor;
        this.selectedColor = selectedColor;
        this.resources = resources;
    }

    public void theme(TabWidget tabs) {
        tabs.setBackgroundColor(backgroundColor);
        tabs.setStripEnabled(false);
        ColorStateList textColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{selectedColor, StyleManager.applyAlpha(selectedColor, 0.7f)});
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getChildTabViewAt(i);
            if (tab == null) {
                continue;
            }
            tab.setBackground(tabBackground());
            View title = tab.findViewById(android.R.id.title);
            if (title instanceof TextView) {
                ((TextView) title).setTextColor(textColors);
            } else if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(textColors);
            }
        }
    }

    private StateListDrawable tabBackground() {
        StateListDrawable background = new StateListDrawable();
        // The selected tab carries a translucent dark overlay over the bar colour.
        int selected = blend(backgroundColor, 0xFF000000, 0.15f);
        background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selected));
        background.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(resources.getColor(R.color.button_highlight)));
        background.addState(new int[]{}, new ColorDrawable(backgroundColor));
        return background;
    }

    private static int blend(int color, int with, float amount) {
        int a = 0xFF;
        int r = Math.round(((color >> 16) & 0xFF) * (1 - amount) + ((with >> 16) & 0xFF) * amount);
        int g = Math.round(((color >> 8) & 0xFF) * (1 - amount) + ((with >> 8) & 0xFF) * amount);
        int b = Math.round((color & 0xFF) * (1 - amount) + (with & 0xFF) * amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
