/*
 * Gives Android views press-and-release scale feedback and a looping "breathing" pulse. Each
 * method installs a touch listener on the view and drives it with ScaleAnimation instances. The
 * click variants shrink the view to 90% on touch down and scale it back on release or cancel. The
 * press flag and press start time are static fields, so every view these methods are applied to
 * shares them. showBreathAnim first grows the view from nothing to its target size, then its end
 * listener starts an endless reverse-repeating pulse, which the touch listener pauses while the
 * view is pressed.
 */
package com.baidu.idl.face.platform.ui.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import com.baidu.idl.face.platform.ui.R;

/**
 * Description：呼吸动画
 */

public class BreathAnimationUtils {

    /**
     * Set on the first down or move of a gesture and cleared on release or cancel, so the shrink
     * animation starts only once although move events arrive repeatedly; being static, one flag
     * serves all views.
     */
    private static boolean mIsPress;
    /**
     * Time of the last ACTION_DOWN seen by the Context variant of clickScaleAnim, read on release
     * to measure how long the press lasted.
     */
    private static long startTimeMillis = 0;

    public static void clickScaleAnim(final View v) {
        // Shrinks from 100% to 90% around the view centre (pivot 0.5, 0.5) in 200 ms; fill-after
        // keeps the view at 90% while the finger stays down.
        ScaleAnimation animClik = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animClik.setFillAfter(true);// 动画执行完后是否停留在执行完的状态
        animClik.setDuration(200);
        // Stops whatever animation the view is running before the touch listener takes over.
        if (v.getAnimation() != null) {
            v.getAnimation().cancel();
        }
        // Mirror of the press animation, taking the view from 90% back to 100% over 200 ms on
        // release.
        final ScaleAnimation animClikBack = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animClikBack.setFillAfter(true);// 动画执行完后是否停留在执行完的状态
        animClikBack.setDuration(200);

        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A disabled or non-clickable view gets no feedback, and returning true consumes
                // the event so it goes no further.
                if (!view.isClickable() || !view.isEnabled()) {
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        v.getParent().requestDisallowInterceptTouchEvent(true);// 用来拦截上层父容器的触摸事件
                        // Only the first down or move of a gesture cancels the current animation
                        // and starts the shrink; later moves just keep the flag set.
                        if (!mIsPress) {
                            if (v.getAnimation() != null) {
                                v.getAnimation().cancel();
                            }
                            v.startAnimation(animClik);
                        }
                        mIsPress = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // Release and cancel both let the parent intercept again and play the restore
                    // animation, which replaces the held 90% state.
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        mIsPress = false;
                        if (v.getAnimation() != null) {
                            v.getAnimation().cancel();
                        }
                        v.startAnimation(animClikBack);
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * 呼吸动画
     * @param view
     */
    public static void showBreathAnim(final View view, final float targetScale) {
        // While pressed the pulse is cancelled and the view is held at 90% scale; on any other
        // action it returns to full size and the attached animation, if any, is started again.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    view.setScaleX(0.9f);
                    view.setScaleY(0.9f);
                    if (view.getAnimation() != null) {
                        view.getAnimation().cancel();
                    }
                } else {
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                    if (view.getAnimation() != null) {
                        view.getAnimation().start();
                    }
                }
                return false;
            }
        });
        // Intro growth from 0 to targetScale over 300 ms, pivoted at 20% of the view's width and
        // height rather than its centre.
        final ScaleAnimation animation = new ScaleAnimation(0f, targetScale, 0f, targetScale,Animation.RELATIVE_TO_SELF,
                0.2f, Animation.RELATIVE_TO_SELF, 0.2f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation anim) {
                // Endless pulse between 1 and targetScale; reverse repeat mode makes each 750 ms
                // pass alternate growing and shrinking, e.g. with targetScale 1.1 the view swells
                // to 110% and back. It is attached with setAnimation so the touch listener can
                // find and restart it through getAnimation.
                ScaleAnimation animation = new ScaleAnimation(1f, targetScale, 1f, targetScale,Animation.RELATIVE_TO_SELF,
                        0.2f, Animation.RELATIVE_TO_SELF, 0.2f);
                animation.setDuration(750);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(Animation.INFINITE);//-1表示设置动画无限循环.
                view.setAnimation(animation);
                view.startAnimation(view.getAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * 呼吸动画
     * @param view
     */
    public static void showBreathAnim(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    view.setScaleX(0.9f);
                    view.setScaleY(0.9f);
                    if (view.getAnimation() != null) {
                        view.getAnimation().cancel();
                    }
                } else {
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                    if (view.getAnimation() != null) {
                        view.getAnimation().start();
                    }
                }
                return false;
            }
        });
        // Same sequence as the targetScale overload, with the target fixed at 1.05 and the pivot
        // at the view centre instead of 20%.
        final ScaleAnimation animation = new ScaleAnimation(0f, 105f / 100f, 0f, 105f / 100f,Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation anim) {
                ScaleAnimation animation = new ScaleAnimation(1f, 1.05f, 1f, 1.05f,Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(750);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(Animation.INFINITE);//-1表示设置动画无限循环.
                view.setAnimation(animation);
                view.startAnimation(view.getAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Variant of clickScaleAnim that also plays the up_and_down_anim resource after a long press;
     * unlike the other variant it does not check the clickable or enabled state.
     */
    public static void clickScaleAnim(final View v, final Context context) {
        ScaleAnimation animClik = new ScaleAnimation(1.0F, 0.9F, 1.0F, 0.9F,
            Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        animClik.setFillAfter(true);
        animClik.setDuration(200L);
        if (v.getAnimation() != null) {
            v.getAnimation().cancel();
        }
        final ScaleAnimation animClikBack = new ScaleAnimation(0.9F, 1.0F, 0.9F, 1.0F,
            Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        animClikBack.setFillAfter(true);
        animClikBack.setDuration(200L);
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // Case values are the MotionEvent action codes: 0 down, 1 up, 2 move, 3
                    // cancel. Down records the press start and, having no break, falls through
                    // into the move handling.
                    case 0:
                        startTimeMillis = System.currentTimeMillis();
                    case 2:
                        if (!mIsPress) {
                            if (v.getAnimation() != null) {
                                v.getAnimation().cancel();
                            }
                            v.startAnimation(animClik);
                        }

                        mIsPress = true;
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case 1:
                        mIsPress = false;
                        if (v.getAnimation() != null) {
                            v.getAnimation().cancel();
                        }

                        v.startAnimation(animClikBack);
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        // Press length in ms; e.g. down at 1000 and up at 1450 gives 450, above
                        // the 300 ms limit, so the resource animation starts and replaces the
                        // restore animation begun just above.
                        long touchLen = System.currentTimeMillis() - startTimeMillis;
                        if (touchLen > 300L) {
                            Animation anim = AnimationUtils.loadAnimation(context, R.anim.up_and_down_anim);
                            v.startAnimation(anim);
                        }
                        break;
                    // CANCEL restores the view like UP, without the up-and-down animation.
                    case 3:
                        mIsPress = false;
                        if (v.getAnimation() != null) {
                            v.getAnimation().cancel();
                        }

                        v.startAnimation(animClikBack);
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                return false;
            }
        });
    }
}
