/*
 * Builds a full-width dialog at the bottom of the screen that offers two photo sources and a
 * cancel action. getInstance keeps one shared dialog in a static volatile field. It rebuilds that
 * dialog with double-checked locking whenever the caller passes a different activity or listener,
 * compared by reference. The album and camera rows both report to the one caller-supplied
 * listener, which must tell them apart by view id. The cancel row is handled here: it records a
 * tracking event and dismisses.
 */
package com.lanvifen.race.customview;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;
import com.lanvifen.race.utils.ZhugeTracker;

/**
 * 从底部弹出的选择照片方式的对话框；单例模式
 *
 */
public class ChoosePhotoDialog extends Dialog {
    private View.OnClickListener clickListener;
    private Activity activity;

    private static volatile ChoosePhotoDialog instance;

    /**
     * Later calls with the same activity and listener return the cached dialog; otherwise a new one is built.
     */
    public static ChoosePhotoDialog getInstance(Activity activity, View.OnClickListener clickListener) {
        // The unsynchronized first check skips the lock on the usual cached path. The repeat
        // inside the block stops two threads that both saw a mismatch from each building a dialog.
        if (instance == null || instance.activity != activity || instance.clickListener != clickListener) {
            synchronized (ChoosePhotoDialog.class) {
                if (instance == null || instance.activity != activity || instance.clickListener != clickListener) {
                    instance = new ChoosePhotoDialog(activity, clickListener);
                }
            }
        }
        return instance;
    }

    public ChoosePhotoDialog(final Activity activity, View.OnClickListener clickListener) {
        super(activity, R.style.bottom_animstyle);
        this.clickListener = clickListener;
        this.activity = activity;
        Window window = this.getWindow();
        // 设置显示动画
        window.setWindowAnimations(R.style.bottom_animstyle);

        WindowManager.LayoutParams wl = window.getAttributes();
        // 设置dialog显示在屏幕底部
        wl.x = 0;
        // Setting y to the full display height pushes the window as far down as the window manager
        // allows, so the dialog rests on the bottom edge.
        wl.y = activity.getWindowManager().getDefaultDisplay().getHeight();
        // 设置窗口宽度铺满、高度为包裹内容
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // 将属性设置给窗体
        this.onWindowAttributesChanged(wl);
        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);
        // 填充布局
        View view = View.inflate(activity, R.layout.dialog_photo_choose, null);
        TextView photoAlbum = (TextView) view.findViewById(R.id.user_avatar_photo_album);
        TextView camera = (TextView) view.findViewById(R.id.user_avatar_take_pictures);
        TextView cancel = (TextView) view.findViewById(R.id.cancel_tv);
        //添加点击事件
        photoAlbum.setOnClickListener(this.clickListener);
        camera.setOnClickListener(this.clickListener);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZhugeTracker.getInstance().track(activity,"“头像菜单”【取消】-个人中心");
                // The dialog is dismissed before the autotrack click record; both run on every
                // cancel tap.
                dismiss();
                TrackUtils.trackViewOnClick(v);
            }
        });
        // Explicit MATCH_PARENT and WRAP_CONTENT params keep the inflated root full width at its
        // own height, matching the window attributes set above.
        this.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

}
