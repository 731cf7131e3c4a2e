/*
 * Builds a vertical column of text rows inside a rounded white box with a grey border, and shows
 * it as a focusable popup. setData rebuilds the rows and stores the object the menu is about. Each
 * row reports its own index together with that object to whatever listener is set at tap time, so
 * the listener may be set before or after setData. Nothing in the class dismisses the popup after
 * a tap.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvonor.handprogramlession.util.AppUtils;

import java.util.List;

/**
 * 评论长按弹出菜单：一行一个选项，点击时把选项序号和对应的评论交给监听器
 */
public class CommentPopupWindow extends PopupWindow {

    private Context context;
    private LinearLayout contentView;
    private Object target;
    private OnPopupActionListener listener;

    public CommentPopupWindow(Context context) {
        super(context);
        this.context = context;
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(1, Color.parseColor("#dddddd"));
        background.setCornerRadius(AppUtils.dpToPx(context, 4));
        contentView.setBackground(background);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable with a background, so a touch outside or the back key closes it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Replaces the rows with one per item; a tap on row i reports i and the target.
     */
    public void setData(Object target, List<String> items) {
        this.target = target;
        // Old rows are removed before the null check, so a null list leaves an empty popup that
        // still keeps the new target.
        contentView.removeAllViews();
        if (items == null) {
            return;
        }
        int paddingH = AppUtils.dpToPx(context, 20);
        int paddingV = AppUtils.dpToPx(context, 10);
        for (int i = 0; i < items.size(); i++) {
            // A final copy of i for the anonymous listener. The third row always reports 2,
            // however many rows follow.
            final int index = i;
            TextView itemView = new TextView(context);
            itemView.setText(items.get(i));
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            itemView.setTextColor(Color.parseColor("#333333"));
            itemView.setPadding(paddingH, paddingV, paddingH, paddingV);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reads the field at tap time. Any later setData removes these rows, so
                        // the value is always the one passed with them.
                        listener.onPopupItemClick(index, CommentPopupWindow.this.target);
                    }
                }
            });
            // MATCH_PARENT inside a wrap-content column makes every row as wide as the widest one,
            // so the whole width of each row is tappable.
            contentView.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnPopupActionListener(OnPopupActionListener listener) {
        this.listener = listener;
    }

    public interface OnPopupActionListener {
        /**
         * index is the tapped row's position in the items given to setData; target is the object
         * given with them.
         */
        void onPopupItemClick(int index, Object target);
    }
}
