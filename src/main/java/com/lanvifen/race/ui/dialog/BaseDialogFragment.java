/*
 * Base for the app's dialogs. onCreate keeps the host activity and applies the MyDialog style,
 * onStart measures the screen into screenWidth and screenHeight and caches the dialog window, and
 * onCreateView inflates the subclass layout into rootView. onViewCreated then runs the hooks in a
 * fixed order, initViews, initData, the optional initExtra, initListeners and initEvents, so later
 * hooks can rely on fields set by earlier ones. Resume and hidden changes are reported to
 * TrackUtils.
 */
package com.lanvifen.race.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;

/**
 * 对话框基类
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected Activity activity;
    protected int screenWidth, screenHeight;
    protected Window window;
    protected View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * 初始化全局变量，可在该方法中进行全局变量的初始化
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // setStyle has to run here, before the dialog is created, or the style would not reach it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialog);
    }

    /**
     * 这里对 DialogFragment 宽进行相关处理
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(true);
        // window and the size fields are filled only here, so a subclass must call super.onStart
        // before it uses them.
        window = dialog.getWindow();
        // From API 19 getRealMetrics reports the full display including system bars; older
        // versions fall back to the resource metrics, which can report a smaller area.
        if (Build.VERSION.SDK_INT >= 19) {
            DisplayMetrics metric = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metric);
            screenWidth = metric.widthPixels;     // 屏幕宽度（像素）
            screenHeight = metric.heightPixels;   // 屏幕高度（像素）
        } else {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;     // 屏幕宽度（像素）
            screenHeight = dm.heightPixels;   // 屏幕高度（像素）
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        initData();
        // initExtra runs only when a subclass overrides isExtraInitEnabled to return true, and
        // then between initData and initListeners.
        if (isExtraInitEnabled()) {
            initExtra();
        }
        initListeners();
        initEvents();
    }

    /**
     * Looks up inside rootView, so it works only after onCreateView; the unchecked cast means a
     * wrong target type fails with ClassCastException at the call site.
     */
    protected <T extends View> T findView(int id) {
        return (T) rootView.findViewById(id);
    }

    /**
     * 布局ID
     *
     * @return 必须返回id对应的布局
     */
    protected abstract int getLayoutId();

    /**
     * 是否启用附加初始化方法
     * 只有当该方法返回true时,才会调用initExtra()方法进行初始化
     */
    protected boolean isExtraInitEnabled() {
        return false;
    }

    /**
     * 附加初始化方法
     */
    protected void initExtra() {

    }

    protected void initViews() {

    }

    protected void initData() {

    }

    protected void initListeners() {
    }

    protected void initEvents() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        TrackUtils.trackOnHiddenChanged(this, hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackUtils.trackFragmentResume(this);
    }
}
