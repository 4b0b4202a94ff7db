/*
 * Base for the app's activities. onCreate turns off the window title, adds the activity to the
 * application's list (onDestroy removes it), sets the window animation, sets up TouchUtils and
 * sets isCreated. The title-bar helpers look up fixed view ids in whatever layout the subclass has
 * set. They must therefore run after setContentView, on a layout that contains those ids. refresh,
 * refreshNull and onInitData do nothing here and are there for subclasses to override.
 */
package com.lanvifen.race.base;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lanvifen.activity.ActivityHolder;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.datamanager.UserInfoManager;
import com.lanvifen.race.utils.TouchUtils;

/**
 * 基类Activity
 */

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Both refer to this activity once onCreate has run, and are null before that.
     */
    protected Activity activity, mContext;
    protected Handler handler;
    /**
     * Taken from the runtime class, so each subclass gets its own name.
     */
    protected final String simpleName = this.getClass().getSimpleName();
    /**
     * Becomes true in onCreate. BaseNoLoginAct checks it before showing its region dialog.
     */
    protected boolean isCreated;
    protected final int valueTwo = 0x2;

    protected final int valueOne = 0x01;
    private ActivityHolder helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before any content is added, so subclasses must
        // call setContentView only after this super.onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        helper = new ActivityHolder(this);
        // Adds this activity to the application's activity list; onDestroy removes it, so the two
        // calls stay paired.
        EkwRaceApp.getInstance().addActivity(this);
        activity = mContext = this;
        isCreated = true;
        getWindow().setWindowAnimations(R.style.ActivityAnimation);
        TouchUtils.init(this);
        TouchUtils.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EkwRaceApp.getInstance().removeActivity(this);
    }

    /**
     * @param userInfoManager 用户相关信息的管理类对象
     */
    public void refresh(UserInfoManager userInfoManager) {
    }

    /**
     * Like refresh above, this is an empty hook that subclasses override.
     */
    public void refreshNull() {
    }

    /**
     * 权限回调
     *
     * @param requestCode  请求码
     * @param permissions  权限数组
     * @param grantResults 授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * 设置titlebar icon
     */
    protected void setTitleIcon(boolean visible, int icon) {
        // Calls into the view without a null check, so the current layout must contain title_iv.
        // When visible is false the icon argument is ignored.
        ImageView titleIcon = findViewById(R.id.title_iv);
        if (visible) {
            titleIcon.setVisibility(View.VISIBLE);
            titleIcon.setImageResource(icon);
        } else {
            titleIcon.setVisibility(View.GONE);
        }
    }

    protected void hideTitleCenterIcon(boolean visible){
        // Hides the centre icon whatever the argument is, and clears any animation attached to it
        // first.
        ImageView titleIcon = findViewById(R.id.title_iv_center);
        titleIcon.setAnimation(null);
        titleIcon.setVisibility(View.GONE);
    }

    /**
     * 设置titlebar右侧文字
     */
    protected void setTitleRightText(boolean isShow, String text, int color) {
        TextView titleRightTv = findViewById(R.id.title_tv_rigth);
        if (isShow) {
            titleRightTv.setVisibility(View.VISIBLE);
            titleRightTv.setText(text);
            // 样式设置
            ColorStateList csl = getBaseContext().getResources().getColorStateList(color);
            if (csl != null) {
                titleRightTv.setTextColor(csl);
            }
        } else {
            titleRightTv.setVisibility(View.GONE);
        }
    }

    /**
     * 设置titlebar text
     */
    protected void setTitleText(boolean visible, String text) {
        TextView titleTv = findViewById(R.id.title_tv);
        if (visible) {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(text);
        } else {
            titleTv.setVisibility(View.GONE);
        }
    }

    protected void setTitleTextRes(boolean visible, int textRes) {
        TextView titleTv = findViewById(R.id.title_tv);
        if (visible) {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(textRes);
        } else {
            titleTv.setVisibility(View.GONE);
        }
    }


    /**
     * 设置标题背景色
     */
    protected void setTitleBarColor(int titleBackGround) {
        RelativeLayout titleLayout = findViewById(R.id.title_bg);
        // Unlike the other title helpers, this one does nothing if the layout has no title_bg. It
        // still goes on to the version check below.
        if (titleLayout != null) {
            titleLayout.setBackgroundColor(titleBackGround);
        }

        hideTopBarOnOldVersion();
    }

    protected void hideTopBarOnOldVersion() {
        // Below API 19 (KitKat) the top_bar view is hidden if the layout has one. BaseFragment
        // makes the same split.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View topBar = findViewById(R.id.top_bar);
            if (topBar != null) {
                topBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 初始化Activity数据
     */
    protected void onInitData() {
    }

}
