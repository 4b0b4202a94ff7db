/* Stand-in for SuperRecycleView's SuperSideBar (library not served): a vertical A-Z index bar;
 * touching a letter shows it in the pressed-letter view and scrolls the list to its group. */
package com.superrecycleview.superlibrary.sidebar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.superrecycleview.superlibrary.sidebar.bean.BaseIndexPinyinBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class SuperSideBar extends View {
    private static final List<String> ALL_INDEXES = Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> indexes = ALL_INDEXES;
    private List<? extends BaseIndexPinyinBean> sourceDatas = Collections.emptyList();
    private TextView mPressedShowTextView;
    private boolean needRealIndex;
    private LinearLayoutManager mLayoutManager;
    private int headerViewCount;
    private int pressedIndex = -1;

    public SuperSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public SuperSideBar setmPressedShowTextView(TextView textView) {
        mPressedShowTextView = textView;
        return this;
    }

    /** true: only the letters that occur in the source data are shown. */
    public SuperSideBar setNeedRealIndex(boolean needRealIndex) {
        this.needRealIndex = needRealIndex;
        return this;
    }

    public SuperSideBar setmLayoutManager(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        return this;
    }

    public SuperSideBar setHeaderViewCount(int headerViewCount) {
        this.headerViewCount = headerViewCount;
        return this;
    }

    public SuperSideBar setSourceDatas(List<? extends BaseIndexPinyinBean> datas) {
        sourceDatas = datas;
        if (needRealIndex) {
            TreeSet<String> tags = new TreeSet<>();
            for (BaseIndexPinyinBean bean : datas) {
                tags.add(BaseIndexPinyinBean.indexTagOf(bean));
            }
            indexes = new ArrayList<>(tags);
            if (indexes.remove("#")) {
                indexes.add("#");
            }
        }
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (indexes.isEmpty()) {
            return;
        }
        float slot = (float) getHeight() / indexes.size();
        for (int i = 0; i < indexes.size(); i++) {
            paint.setColor(i == pressedIndex ? 0xFF20B3FF : 0xFF666666);
            canvas.drawText(indexes.get(i), getWidth() / 2f, slot * i + (slot - paint.ascent() - paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pressedIndex = -1;
            if (mPressedShowTextView != null) {
                mPressedShowTextView.setVisibility(GONE);
            }
        } else if (!indexes.isEmpty()) {
            int index = Math.max(0, Math.min(indexes.size() - 1, (int) (event.getY() * indexes.size() / getHeight())));
            if (index != pressedIndex) {
                pressedIndex = index;
                String tag = indexes.get(index);
                if (mPressedShowTextView != null) {
                    mPressedShowTextView.setText(tag);
                    mPressedShowTextView.setVisibility(VISIBLE);
                }
                for (int i = 0; i < sourceDatas.size() && mLayoutManager != null; i++) {
                    if (tag.equals(BaseIndexPinyinBean.indexTagOf(sourceDatas.get(i)))) {
                        mLayoutManager.scrollToPositionWithOffset(i + headerViewCount, 0);
                        break;
                    }
                }
            }
        }
        invalidate();
        return true;
    }
}
