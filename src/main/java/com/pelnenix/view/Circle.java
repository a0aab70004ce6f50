/*
 * Draws a filled circle in the content area and measures itself around a 10dp default. onMeasure
 * asks for 10dp plus padding and lets the parent's spec decide. onDraw fits the largest circle
 * into whatever size was given, so a non-square view still gets a round circle.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A filled circle in one colour (e.g. a track colour), centred in the view. Without an exact
 * size the circle is 10dp across.
 */
public class Circle extends View {
    private static final int DEFAULT_SIZE_DP = 10;

    /**
     * Anti-aliasing keeps the edge smooth at small sizes.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Circle(Context context) {
        this(context, null);
    }

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        // The colour is grey until setColor is called.
        paint.setColor(Color.GRAY);
    }

    public void setColor(int color) {
        paint.setColor(color);
        // Without invalidate the new colour would show only at the next unrelated redraw.
        invalidate();
    }

    public int getColor() {
        return paint.getColor();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2.0, 10dp becomes 20px. With 4px padding on each side, the wanted width is
        // 28px.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP,
                getResources().getDisplayMetrics()));
        // resolveSize returns the exact size under EXACTLY, at most the limit under AT_MOST, and
        // the wanted size under UNSPECIFIED.
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // For a 20 by 30 content area the radius is 10, centred in both directions.
        float radius = Math.min(w, h) / 2f;
        canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, radius, paint);
    }
}
