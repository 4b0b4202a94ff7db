/* Stand-in for SuperRecycleView's SuperDivider (library not served): a thin line under each row,
 * skipping the first/last rows given, with left/right margins. */
package com.superrecycleview.superlibrary.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SuperDivider extends RecyclerView.ItemDecoration {
    private final float density = Resources.getSystem().getDisplayMetrics().density;
    private final Paint paint = new Paint();
    private final int height = Math.max(1, (int) (0.5f * density));
    private int startSkipCount;
    private int endSkipCount;
    private int marginLeft;
    private int marginRight;

    public static SuperDivider defaultBitmapDivider() {
        SuperDivider divider = new SuperDivider();
        divider.paint.setColor(0xFFE5E5E5);
        return divider;
    }

    public SuperDivider setStartSkipCount(int count) {
        startSkipCount = count;
        return this;
    }

    public SuperDivider setEndSkipCount(int count) {
        endSkipCount = count;
        return this;
    }

    public SuperDivider setMarginLeftDp(int dp) {
        marginLeft = (int) (dp * density);
        return this;
    }

    public SuperDivider setMarginRightDp(int dp) {
        marginRight = (int) (dp * density);
        return this;
    }

    private boolean hasDivider(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child);
        return position >= startSkipCount && parent.getAdapter() != null
                && position < parent.getAdapter().getItemCount() - endSkipCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDivider(parent, view)) {
            outRect.set(0, 0, 0, height);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(parent, child)) {
                c.drawRect(parent.getPaddingLeft() + marginLeft, child.getBottom(),
                        parent.getWidth() - parent.getPaddingRight() - marginRight, child.getBottom() + height, paint);
            }
        }
    }
}
