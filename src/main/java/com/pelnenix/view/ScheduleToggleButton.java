package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.pelnenix.bearing.R;

/**
 * The schedule row's toggle (an ImageButton, as the rows expect). Its add image is a plain shape,
 * so while the add/added selector shows and the session is not on the schedule, the button writes
 * its word on it.
 */
public class ScheduleToggleButton extends AppCompatImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String word;

    public ScheduleToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        word = context.getString(R.string.schedule_add);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isSelected() && getDrawable() instanceof StateListDrawable) {
            canvas.drawText(word, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        }
    }
}
