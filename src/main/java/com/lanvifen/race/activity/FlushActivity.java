/*
 * Splash screen that shows a remote picture for three seconds, then opens the main screen when
 * logged in or LoginOnlyStuAct otherwise. picUrl and addr come from the intent. Tapping the
 * picture once it has loaded jumps on with addr passed as the "flush" extra. The skip button, a
 * failed load or the end of the three-second timer jump on without it. The jumped flag lets only
 * the first of these start an activity.
 */
package com.lanvifen.race.activity;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.thirdpartylogin.LoginOnlyStuAct;
import com.lanvifen.race.base.BaseNoLoginAct;
import com.lanvifen.race.datamanager.AppPrefs;
import com.facebook.drawee.controller.BaseControllerListener;
import com.gyf.immersionbar.ImmersionBar;

/**
 * 简介: 闪屏页(欢迎页)<br />
 */
public class FlushActivity extends BaseNoLoginAct {
    private String targetAddr;

    /**
     * Set only when Glide reports the picture ready; it gates the tap-to-open path.
     */
    private boolean imageLoaded = false;
    /**
     * Guards jumpToNext so that a tap, skip, load failure and timer end cannot start two
     * activities.
     */
    private boolean jumped = false;

    private ImageView splashImage;//闪屏页面图片

    private TextView skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before initProgressDialog looks up the views, and those views
        // must exist before initNetwork and startFadeTimer use them.
        setContentView(R.layout.activity_flush);

        initProgressDialog();

        initNetwork();

        startFadeTimer();
    }

    protected void initNetwork() {
        setupStatusBar();

        Intent i = getIntent();
        String picUrl = i.getStringExtra("picUrl");
        targetAddr = i.getStringExtra("addr");
        // The drawee BaseControllerListener is used only as a holder for the success and failure
        // callbacks that the Glide listener below forwards to.
        final BaseControllerListener listener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                imageLoaded = true;
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                jumpToNext((String) null);
            }
        };
        // Returning false from both callbacks leaves Glide's usual handling in place, so the
        // picture is still set into splashImage.
        Glide.with(this).load(picUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // A failed load leaves at once instead of waiting for the timer.
                listener.onFailure(picUrl, e);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                listener.onFinalImageSet(picUrl, resource, null);
                return false;
            }
        }).into(splashImage);
        splashImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap jumps only when the picture has loaded and addr is non-empty; otherwise it
                // is only tracked.
                if (imageLoaded && targetAddr != null && !"".equals(targetAddr)) {
                    jumpToNext(targetAddr);
                }
                TrackUtils.trackViewOnClick(v);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToNext((String) null);
                TrackUtils.trackViewOnClick(v);
            }
        });
    }

    private void setupStatusBar() {
        ImmersionBar.with(this)
                .fullScreen(true)
                .init();
    }

    protected void initProgressDialog() {
        splashImage = (ImageView) findViewById(R.id.iv_flush);
        skipButton = (TextView) findViewById(R.id.tv_skip);
    }

    /**
     * 进行跳转
     */
    private void jumpToNext(String targetAddr) {
        if (!jumped) {
            jumped = true;
            Intent intent;
            // Routing is decided here, so every exit path obeys the current login state.
            if (AppPrefs.getInstance().isLoggedIn()) {
                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(this, LoginOnlyStuAct.class);
            }
            // A null or empty address adds no "flush" extra.
            if (!TextUtils.isEmpty(targetAddr)) {
                intent.putExtra("flush", targetAddr);
            }
            startActivity(intent);
            // Finishing keeps Back from returning to the splash.
            finish();
        }
    }

    /**
     * 启动倒计时
     */
    private void startFadeTimer() {
        //图片停留3秒后跳转

        AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
        // Alpha goes from 1 to 1, so nothing changes visibly; the animation only serves as a 3000
        // ms timer that starts with the view's first drawn frame.
        animation.setDuration(3000);
        splashImage.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Jumps on even when the picture is still loading or failed silently.
                jumpToNext((String) null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }


    /**
     * 屏蔽后退键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the user cannot leave the splash; the skip button is the manual way
        // out.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//屏蔽后退键
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
