/*
 * Base for the app's fragments. onAttach stores the host activity, and onCreateView inflates the
 * layout from getLayoutId into rootView. onViewCreated then sets up the status bar (immersion on
 * API 19 and up, otherwise hides top_bar) and reads the "tag" argument. After that it calls
 * initData, initView and initListener in that order. Resume and hidden-state changes are reported
 * to TrackUtils.
 */
package com.lanvifen.race.base;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;
import com.gyf.immersionbar.ImmersionBar;

public abstract class BaseFragment extends Fragment {

    protected String tag;
    protected View rootView;

    /**
     * Both point at the attaching context, cast to Activity in onAttach.
     */
    protected Activity hostActivity, mActivity;

    /**
     * 布局layout
     */
    protected abstract int getLayoutId();

    /**
     * View相关
     */
    protected void initView() {
    }

    /**
     * 数据相关
     */
    protected void initData() {
    }

    /**
     * 事件相关
     */
    protected void initListener() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // an Activity.
        hostActivity = mActivity = (Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            initImmersionBar();
        } else {
            hideTopBar();
        }
        // getArguments returns null when no arguments were set. parseArguments would then fail on
        // arguments.getString, so a subclass must either set arguments or override it.
        parseArguments(getArguments());
        // Data setup runs before view setup, so initView can use what initData prepared.
        initData();
        initView();
        initListener();
    }

    private void hideTopBar() {
        View topBar = findView(R.id.top_bar);
        if (topBar != null) {
            topBar.setVisibility(View.GONE);
        }
    }

    // 设置沉浸式状态栏
    protected void initImmersionBar() {
        // Skipped when the fragment is not added to an activity.
        if (isAdded()) {
            // Asks the ImmersionBar library for dark status-bar text and for layout adjustment
            // when the keyboard is shown.
            ImmersionBar.with(this)
                    .keyboardEnable(true)
                    .statusBarDarkFont(true, 0.5f)
                    .init();
        }
    }

    protected void parseArguments(Bundle arguments) {
        tag = arguments.getString("tag");
    }


    /**
     * 找到相应的view去初始化
     */
    protected <T extends View> T findView(@IdRes int layoutId) {
        // rootView is set in onCreateView, so this returns null before that or if the layout was
        // not inflated. Callers such as hideTopBar null-check the result.
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(layoutId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports each resume to TrackUtils, and onHiddenChanged reports show and hide; pausing is
        // not reported.
        TrackUtils.trackFragmentResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        TrackUtils.trackOnHiddenChanged(this, hidden);
    }
}
