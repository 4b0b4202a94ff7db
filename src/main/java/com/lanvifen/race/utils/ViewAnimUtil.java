/*
 * Gives a view press feedback. On touch down or move it shrinks to 90% around its centre over 200
 * ms and holds that scale; on up or cancel it grows back to full size. One static animating flag,
 * shared by every view set up this way, stops repeated move events from restarting the press
 * animation. The listener returns false, so the view's own click handling still sees the events.
 */
package com.lanvifen.race.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * 控件动画工具类
 *
 */
public class ViewAnimUtil {


    /**
     * Set on the first down or move and cleared on up or cancel; while it is true, later moves
     * leave the running press animation alone.
     */
    static private boolean animating = false;

    /**
     * 给View添加按下时缩小一点的效果
     */
    public static void addPressScaleEffect(final View view) {
        // Pivots at 0.5 of the view's own size, so the view scales about its centre; fillAfter
        // keeps the 0.9 scale until the release animation replaces it.
        final ScaleAnimation pressAnim = new ScaleAnimation(1, 0.9f, 1, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pressAnim.setFillAfter(true);
        pressAnim.setDuration(200);//动画播放时间
        if (view.getAnimation() != null) {
            view.getAnimation().cancel();
        }

        final ScaleAnimation releaseAnim = new ScaleAnimation(0.9f, 1, 0.9f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        releaseAnim.setFillAfter(true);
        releaseAnim.setDuration(200);//动画播放时间

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!v.isClickable() || !v.isEnabled()) {
                    // Returning true consumes the touch, so a disabled or non-clickable view gets
                    // no animation and no click.
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Lets the parent intercept again once the finger lifts; during down and
                        // move it is blocked, so a scrolling parent cannot take the gesture
                        // mid-press.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        //结束动画
                        animating = false;
                        if (view.getAnimation() != null) {
                            view.getAnimation().cancel();
                        }
                        //开始动画
                        view.startAnimation(releaseAnim);
                        break;
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        if (!animating) {
                            if (view.getAnimation() != null) {
                                view.getAnimation().cancel();
                            }

                            view.startAnimation(pressAnim);
                        }
                        animating = true;
                        break;
                    default:
                        break;
                }
                // false lets the view's onTouchEvent run as well, so clicks still fire.
                return false;
            }
        });
    }
}
