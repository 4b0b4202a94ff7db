/* Stand-in for SuperRecycleView's SuperRecyclerView (the app's variant; library not served): a
 * RecyclerView with pull-to-refresh (drag down at the top) and load-more (scrolled to the end)
 * that report to a LoadingListener, a no-more footer and an empty view. */
package com.superrecycleview.superlibrary.recycleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;

public class SuperRecyclerView extends RecyclerView {
    public interface LoadingListener {
        void onRefresh(SuperRecyclerView view);

        void onLoadMore(SuperRecyclerView view);
    }

    private final float density = getResources().getDisplayMetrics().density;
    private final LinearLayout header;
    private final ImageView arrow;
    private final TextView headerText;
    private final TextView footer;
    private LoadingListener loadingListener;
    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean noMore;
    private View emptyView;
    private float downY = -1;
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        arrow = new ImageView(context);
        headerText = new TextView(context);
        header.addView(arrow);
        header.addView(headerText);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        int padding = (int) (12 * density);
        footer.setPadding(0, padding, 0, padding);
        setRowHeight(header, 0);
        setRowHeight(footer, 0);
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    /** The stand-in shows texts instead of animated progress indicators. */
    public void setRefreshProgressStyle(int style) {
    }

    /**
     * The style argument is ignored here too, so no loading-more animation appears; in the library
     * it picks the footer's progress indicator.
     */
    public void setLoadingMoreProgressStyle(int style) {
    }

    public void setArrowImageView(int resId) {
        arrow.setImageResource(resId);
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        if (!enabled) {
            loadingMore = false;
        }
        attachRows(getAdapter());
    }

    public void setEmptyView(View view) {
        emptyView = view;
        updateEmptyView();
    }

    public void completeRefresh() {
        refreshing = false;
        setRowHeight(header, 0);
    }

    public void completeLoadMore() {
        loadingMore = false;
        updateFooter();
    }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        loadingMore = false;
        updateFooter();
    }

    public void setNoMore(boolean noMore, int color) {
        footer.setTextColor(color);
        setNoMore(noMore);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(emptyObserver);
        }
        attachRows(adapter);
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyView();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (canPull()) {
                    int pulled = (int) ((event.getY() - downY) / 2);
                    setRowHeight(header, Math.max(pulled, 0));
                    headerText.setText(pulled > 60 * density ? "释放立即刷新" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (canPull() && (event.getY() - downY) / 2 > 60 * density) {
                    refreshing = true;
                    noMore = false;
                    headerText.setText("正在刷新...");
                    setRowHeight(header, ViewGroup.LayoutParams.WRAP_CONTENT);
                    updateFooter();
                    if (loadingListener != null) {
                        loadingListener.onRefresh(this);
                    }
                } else if (!refreshing) {
                    setRowHeight(header, 0);
                }
                downY = -1;
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || loadingListener == null || !loadMoreEnabled || loadingMore || noMore
                || refreshing || !(getLayoutManager() instanceof LinearLayoutManager)
                || !(getAdapter() instanceof SuperBaseAdapter) || ((SuperBaseAdapter<?>) getAdapter()).getDataCount() == 0) {
            return;
        }
        if (((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition() >= getAdapter().getItemCount() - 1) {
            loadingMore = true;
            updateFooter();
            loadingListener.onLoadMore(this);
        }
    }

    private boolean canPull() {
        return refreshEnabled && !refreshing && downY >= 0 && header.getParent() == this && header.getTop() >= 0;
    }

    private void attachRows(Adapter adapter) {
        if (adapter instanceof SuperBaseAdapter) {
            ((SuperBaseAdapter<?>) adapter).setHeaderAndFooter(header, loadMoreEnabled ? footer : null);
        }
    }

    private void updateFooter() {
        footer.setText(loadingMore ? "正在加载..." : noMore ? "没有更多了" : "");
        setRowHeight(footer, loadingMore || noMore ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
    }

    private void updateEmptyView() {
        if (emptyView == null || !(getAdapter() instanceof SuperBaseAdapter)) {
            return;
        }
        boolean empty = ((SuperBaseAdapter<?>) getAdapter()).getDataCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }

    /** Changes the row's own layout params: RecyclerView keeps the row's holder in them. */
    private static void setRowHeight(View row, int height) {
        ViewGroup.LayoutParams params = row.getLayoutParams();
        if (params == null) {
            params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        params.height = height;
        row.setLayoutParams(params);
    }
}
