/*
 * Draws the theme's listDivider after each child of a RecyclerView and reserves matching space for
 * it. getItemOffsets adds the divider's thickness below each vertical item or right of each
 * horizontal one. onDraw paints the divider into that gap, after each child including the last.
 * Both methods use thickness(), so the space reserved and the space painted always match. With no
 * listDivider in the theme, nothing is reserved and nothing is drawn.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider between the rows of a RecyclerView. Orientation is
 * LinearLayoutManager.VERTICAL (1: lines below rows) or HORIZONTAL (0: lines right of items).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * The array holds one attribute, read from the context's theme.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private final Drawable divider;
    private final int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        // Only 0 and 1 are accepted; any other value fails at construction.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation " + orientation);
        }
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        // The TypedArray must be recycled once the drawable has been read.
        a.recycle();
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A theme without listDivider gives a null divider.
        if (divider == null) {
            return;
        }
        int childCount = parent.getChildCount();
        // Vertical lines span the parent's width inside its padding.
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The line starts below the child's bottom margin, in the gap that getItemOffsets
                // reserved.
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(left, top, right, top + thickness(divider.getIntrinsicHeight()));
                divider.draw(c);
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Horizontal lines start right of the child's right margin and span the parent's
                // height inside its padding.
                int left = child.getRight() + params.rightMargin;
                divider.setBounds(left, top, left + thickness(divider.getIntrinsicWidth()), bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Every item gets the offset, the last one too, so the list ends with a gap and a divider.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, thickness(divider.getIntrinsicHeight()));
        } else {
            outRect.set(0, 0, thickness(divider.getIntrinsicWidth()), 0);
        }
    }

    /** A divider without an intrinsic size (e.g. a plain colour) is drawn 1px thick. */
    private static int thickness(int intrinsic) {
        // A colour drawable reports an intrinsic size of -1, so it is drawn 1px thick instead of
        // not at all.
        return intrinsic > 0 ? intrinsic : 1;
    }
}
