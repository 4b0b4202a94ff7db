/*
 * Turns a horizontal RecyclerView into a snapping pager with side padding. attach records the
 * padding, reads item count and page width once layout is done, and attaches a
 * RecyclerLinearSnapHelper and a scroll listener. The listener adds up horizontal scroll in
 * scrollOffset to derive currentPage, and when scrolling stops it sets the snap helper's static
 * atEdge flag if the list rests at the start or cannot scroll further right. The static helpers
 * size each item to the parent width minus both paddings and give margins only to the first and
 * last items.
 */
package com.lanvifen.race.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerPagerHelper {

    // 滑动过程中的页面数和距离
    private int currentPage = 0;
    /**
     * Running total of horizontal dx in px; only left-to-right layouts add to it.
     */
    private int scrollOffset = 0;

    // 分页基本设置
    private static int defaultMargin = 40;

    private RecyclerView recyclerView;
    private int padding = 0;   // px
    private int itemCount;      // 子项个数
    private int pageWidth;      // 每页宽度

    public void attach(RecyclerView recyclerView, int paddingPx) {
        if (recyclerView == null) {
            return;
        }
        this.recyclerView = recyclerView;

        if (paddingPx <= 0) {
            padding = defaultMargin;
        } else {
            padding = paddingPx;
        }

        // The metrics are filled in only after a posted run, so pageWidth stays 0 until then and
        // updatePage does nothing.
        updateMetrics();

        RecyclerLinearSnapHelper helper = new RecyclerLinearSnapHelper();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 标记是否停在起点或终点
                    if (scrollOffset == 0 || !recyclerView.canScrollHorizontally(1)) {
                        // atEdge is static, so it is shared by every snap helper in the process.
                        RecyclerLinearSnapHelper.atEdge = true;
                    } else {
                        RecyclerLinearSnapHelper.atEdge = false;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling in right-to-left layouts is not tracked, so the offset and page stay
                // where they were.
                if (recyclerView.getLayoutManager().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                    scrollOffset += dx;
                    updatePage();
                }
            }
        });
        helper.attachToRecyclerView(recyclerView);
    }

    /**
     * 更新页面计数计算所需的元素。
     */
    protected void updateMetrics() {
        // Posted so width is read after layout; with width 1080 and padding 40, pageWidth is 1080
        // - 80 = 1000.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                itemCount = recyclerView.getAdapter().getItemCount();
                pageWidth = recyclerView.getWidth() - 2 * padding;
            }
        });
    }

    protected void updatePage() {
        if (pageWidth <= 0) {
            return;
        }
        // The page changes only once the offset is at least one page away from the current page's
        // start: with pageWidth 1000 and page 0, offset 800 keeps page 0, while offset 2500 gives
        // 2500 / 1000 = page 2.
        boolean calc = Math.abs(scrollOffset - currentPage * pageWidth) >= pageWidth;
        if (calc) {
            currentPage = scrollOffset / pageWidth;
        }
    }

    /**
     * 设置子层的宽度为父layout宽度减去两侧边距。
     *
     * @param parent    父layout
     * @param item      待设置的子层
     * @param paddingPx 单侧边距，不大于0时使用默认值
     */
    public static void setItemWidth(ViewGroup parent, View item, int paddingPx) {
        // The cast requires the item to have RecyclerView layout params, so it must already belong
        // to a RecyclerView.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) item.getLayoutParams();
        int p = paddingPx > 0 ? paddingPx : defaultMargin;

        lp.width = parent.getWidth() - 2 * p;
        item.setLayoutParams(lp);
    }

    /**
     * 设置子层的Margin。
     *
     * @param view    待设置的子层
     * @param item    待设置的子层索引
     * @param ctAll   子层总计数
     * @param margin  首项的左边距和末项的右边距
     */
    public static void setItemMargins(View view, int item, int ctAll, int margin) {
        int l = 0, t = 0, r = 0, b = 0;
        // Middle items get zero margins; with a single item only the left margin is set, because
        // the first test wins.
        if (item == 0) {
            l = margin;
        } else if (item == ctAll - 1) {
            r = margin;
        }

        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Params are written only when something changed, which avoids needless layout requests
        // while binding.
        if (margins.leftMargin != l || margins.topMargin != t || margins.rightMargin != r || margins.bottomMargin != b) {
            margins.setMargins(l, t, r, b);
            view.setLayoutParams(margins);
        }
    }
}
