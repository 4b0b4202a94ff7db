/*
 * Adds an inflated race-details header to a ListView and reports the header's vertical position to
 * one optional ScrollListener. Positions come from two paths. Touch moves report the header's Y
 * while row 0 is visible, and -201 otherwise. Scroll callbacks report the first child's top while
 * item 0 is visible. Every constructor runs init, which registers the list as its own scroll
 * listener and inflates and adds the header, so setEntity can fill the header's three text views
 * at any time after construction.
 */
package com.lanvifen.race.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvifen.race.R;
import com.lanvifen.race.entity.RaceDetailsEntity;

/**
 * 对于含有ListView监听他的滚动事件
 */
public class ListViewScroll extends ListView implements AbsListView.OnScrollListener {

    private Context context;
    private TextView titleView, gradeView, signupNumView;
    private View headerView;
    private ScrollListener scrollListener;
    /**
     * Y of the latest ACTION_DOWN, in this view's coordinates.
     */
    private int downY;

    public ListViewScroll(Context context) {
        super(context);
        init(context);
    }

    public ListViewScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ListViewScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // A ListView holds a single OnScrollListener, so a later setOnScrollListener call replaces
        // this one and stops the onScroll reports.
        setOnScrollListener(this);
        inflateHeader();
        // The header is inflated without attaching and then added as a header view, so it becomes
        // adapter position 0. A first visible position of 0 therefore means the header is on
        // screen.
        addHeaderView(headerView);
    }

    public void setEntity(RaceDetailsEntity entity){
        titleView.setText(entity.getTitle());
        gradeView.setText(entity.getGradeName());
        // Example: a join count of 12 gives the text "12人报名".
        signupNumView.setText(entity.getJoinNum() + "人报名");
    }

    private void inflateHeader() {
        headerView = LayoutInflater.from(context).inflate(R.layout.details_head_view, this, false);
        gradeView = headerView.findViewById(R.id.detail_grade_tv);
        signupNumView = headerView.findViewById(R.id.detail_signup_nums);
        titleView = headerView.findViewById(R.id.detail_title);
    }

    /**
     * 重写的滑动事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The mask compares only the action code and ignores any pointer-index bits.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                int moveY = (int) ev.getY();
                int dis_y = moveY - downY;
                if (getFirstVisiblePosition() == 0) {
                    if (null != scrollListener) {
                        // The header's current Y inside the list, which drops as the header
                        // scrolls up.
                        scrollListener.onScrolled((int) headerView.getY());
                    }
                } else {
                    if (null != scrollListener) {
                        // 随便返回一个负值就可以了
                        scrollListener.onScrolled(-201);
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                downY = (int) ev.getY();
                break;
        }
        // Always forwards to ListView, so these reports never consume the touch and normal
        // scrolling continues.
        return super.onTouchEvent(ev);
    }

    public void setOnScrollViewListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**自定义接口**/
    public interface ScrollListener {
        /**
         * dis_y is a pixel offset. It is the header top from onTouchEvent, the first child's top
         * from onScroll, or -201 once row 0 has left the screen.
         */
        public void onScrolled(int dis_y);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 第一项可见时回调第一个子View的顶部位置
        if (firstVisibleItem == 0) {
            // With firstVisibleItem 0 this child is the header row. It can be null while the list
            // has no children laid out yet.
            View firstView = ListViewScroll.this.getChildAt(0);
            if (firstView != null) {
                if (null != scrollListener) {
                    scrollListener.onScrolled(firstView.getTop());
                }
            }
        }
    }
}
