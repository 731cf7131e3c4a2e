/*
 * getItemOffsets reserves height pixels below every row except the last adapter item, and onDraw
 * paints a rectangle into exactly that gap for each attached child. Both decide through
 * isBeforeLastRow, so the space and the line always match. The line spans the list's width inside
 * its left and right padding.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表分割线：在相邻两行之间画一条细线，最后一行下面不画
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Paint paint;
    /**
     * Line thickness in pixels. Density 3.0 gives 1 and 4.0 gives 2, while 1.0 would give 0 and is
     * raised to 1.
     */
    private int height;

    public DividerDecoration(Context context) {
        paint = new Paint();
        paint.setColor(Color.parseColor("#e5e5e5"));
        // At least one pixel, about half a dp on dense screens.
        height = Math.max(1, (int) (context.getResources().getDisplayMetrics().density / 2));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isBeforeLastRow(view, parent, state)) {
            outRect.set(0, 0, 0, height);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (!isBeforeLastRow(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts just below the child and its bottom margin, and adds translationY so the line
            // moves with rows during item animations.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + height, paint);
        }
    }

    private boolean isBeforeLastRow(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION covers a child that is being removed. With 5 items, positions 0 to 3 get a
        // divider and position 4 does not.
        return position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1;
    }
}
