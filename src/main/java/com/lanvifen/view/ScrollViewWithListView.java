/*
 * A ListView that measures to the full height of all its rows, so that it can sit inside a
 * scrolling parent.
 */
package com.lanvifen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 在ScrollView中嵌套时展开显示全部条目的ListView
 */
public class ScrollViewWithListView extends ListView {


    public ScrollViewWithListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE >> 2 is the largest size the measure spec can hold; with AT_MOST the list
        // measures every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
