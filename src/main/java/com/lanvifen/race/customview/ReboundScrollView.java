/*
 * A ScrollView that lets its single child be dragged past the top or bottom edge and springs it
 * back on release. onLayout records the child's resting bounds. dispatchTouchEvent checks whether
 * the content is at an edge on down, and again on moves while not at an edge. While the user pulls
 * outward it shifts the child's layout by a quarter of the finger distance, and on up it puts the
 * child back at the recorded rect with a short animation. Every event still goes to ScrollView, so
 * normal scrolling continues alongside.
 */
package com.lanvifen.race.customview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * 仿弹性滑动
 */
public class ReboundScrollView extends ScrollView {

    private View contentView;
    /**
     * 手指按下时的Y坐标
     */
    private float downY;
    /**
     * 回滚动画的time
     */
    private static final int ANIM_TIME = 300;
    /**
     * 记录UI的原始位置
     */
    private Rect originalRect = new Rect();
    /**
     * 记录手指按下时是否在顶部
     */
    private boolean atTop = false;
    /**
     * 记录手指按下时是否到底了
     */
    private boolean atBottom = false;
    private boolean moved = false;

    public ReboundScrollView(Context context) {
        super(context);
    }

    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            // Only the first child is tracked. With no children, contentView stays null and all
            // touch handling falls through to ScrollView.
            contentView = getChildAt(0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (contentView == null) {
            return;
        }
        // Re-recorded after every layout pass, so the rect follows size changes; drag offsets are
        // always applied relative to it.
        originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return super.dispatchTouchEvent(ev);
        }
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                atTop = isAtTop();
                atBottom = isAtBottom();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    // The animation runs for 300 ms. The layout call just after restores the real
                    // bounds at once, so the animation only changes how the return is drawn.
                    TranslateAnimation anim = new TranslateAnimation(0, 0, contentView.getTop(), originalRect.top);
                    anim.setDuration(ANIM_TIME);
                    contentView.startAnimation(anim);
                    contentView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
                    atTop = false;
                    atBottom = false;
                    moved = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (atTop || atBottom) {
                    int dis_y = (int) (ev.getY() - downY);
                    // Moves only when pulling away from an edge: down at the top, up at the
                    // bottom, or either way when both flags are true.
                    boolean shouldMove = (atTop && dis_y > 0) || (atBottom && dis_y < 0) || (atBottom && atTop);
                    if (shouldMove) {
                        // The offset is a quarter of the finger distance; dragging 200 px down
                        // gives (int)(100.0)/2 = 50 px.
                        contentView.layout(originalRect.left, originalRect.top + (int) (dis_y * 0.5f) / 2, originalRect.right,
                                originalRect.bottom + (int) (dis_y * 0.5f) / 2);

                        moved = true;
                    }
                } else {
                    // While not at an edge, the anchor follows the finger, so a drag that reaches
                    // an edge mid-gesture measures its pull from that point.
                    downY = ev.getY();
                    atTop = isAtTop();
                    atBottom = isAtBottom();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getScrollY() == 0 || contentView.getHeight() < getHeight() + getScrollY();
    }

    private boolean isAtBottom() {
        // True once the visible bottom (height plus scroll) reaches the content's bottom. Content
        // shorter than the view always counts as at the bottom.
        return contentView.getHeight() <= getHeight() + getScrollY();
    }
}
