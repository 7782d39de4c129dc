/*
 * Draws dividers between RecyclerView items in a linear layout, using the theme's listDivider
 * drawable, a solid colored rectangle, or both. getItemOffsets reserves dividerSize pixels after
 * each item: below it in vertical mode and to its right in horizontal mode. onDraw paints into
 * that reserved strip, so dividers never cover item content. The constructor decides what gets
 * drawn: the two-argument form leaves paint null, while the four-argument form adds a paint that
 * fills over the drawable.
 */
package cn.melletor.guard.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Resolved against the context's theme in the constructor to find the default divider
     * drawable.
     */
    private final static int[] ATTRS = new int[]{android.R.attr.listDivider};
    private Drawable divider;
    private int orientation;

    /**
     * Thickness in pixels for both the reserved gap and the drawn strip. With the two-argument
     * constructor the drawable is stretched or squeezed to this 2 px, whatever its intrinsic size.
     */
    private int dividerSize = 2;
    private Paint paint;

    public DividerItemDecoration(Context context, int orientation) {
        // Only LinearLayoutManager's VERTICAL or HORIZONTAL constants are accepted; anything else
        // throws before any theme lookup.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;

        // The drawable can be null if the theme defines no listDivider, in which case only a
        // paint, if present, draws anything.
        final TypedArray ta = context.obtainStyledAttributes(ATTRS);
        divider = ta.getDrawable(0);
        ta.recycle();
    }

    public DividerItemDecoration(Context context, int orientation, int dividerSize, int dividerColor) {
        this(context, orientation);
        this.dividerSize = dividerSize;

        // The theme drawable from the delegated constructor is kept, so when both exist the
        // colored rectangle is painted on top of it.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(dividerColor);
        paint.setStyle(Paint.Style.FILL);
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Every item gets the gap, including the last one, so a divider also appears after the
            // final row.
            outRect.set(0, 0, 0, dividerSize);
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }

    // Draws the dividers for all visible children.
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // A vertical list stacks rows, so its separators are horizontal lines, and a horizontal
        // list gets vertical ones.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontalLines(c, parent);
        } else {
            drawVerticalLines(c, parent);
        }
    }

    private void drawHorizontalLines(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        // Lines span the parent's inner width, from the left padding to the right padding edge.
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip starts just past the child's bottom margin, inside the offset that
            // getItemOffsets reserved. For example, child bottom 100 with margin 8 and size 2
            // draws from y=108 to y=110.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerSize;

            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }

            if (paint != null) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    private void drawVerticalLines(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // This mirrors the row case along x: a child right edge of 300 with margin 0 and size
            // 2 draws from x=300 to x=302.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerSize;

            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }

            if (paint != null) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }
}
