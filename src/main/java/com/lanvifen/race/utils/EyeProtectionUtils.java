/*
 * Maintains a single tinted, non-interactive overlay window across the app for eye protection.
 * toggleEyeProtection adds it on the first request from an allowed screen and removes it on a
 * false request. It keeps the view, the WindowManager and the name of the screen that added the
 * overlay in static fields. The method is synchronized so add and remove cannot interleave, and
 * each failure is only logged, leaving the state as it was before the failing call.
 */
package com.lanvifen.race.utils;

import android.Manifest;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;

/**
 * 护眼模式
 */

public class EyeProtectionUtils {

    /**
     * Process-wide state: at most one overlay exists, and windowManager comes from the application
     * context of the first context passed in.
     */
    private static WindowManager windowManager;
    /**
     * Non-null exactly while an overlay is attached; both the add guard and the remove guard test
     * it.
     */
    private static View eyeProtectionView;
    /**
     * Set to the simple class name of the context that triggered the add, and set before addView
     * runs, so it changes even if the add fails.
     */
    public static String currentActivityName;

    /**
     * 添加或移除护眼蒙层
     *
     * @param context
     * @param protection 是否添加护眼模式（"是" or "否"）
     */
    public static synchronized void toggleEyeProtection(Context context, boolean protection) {
        // Exceptions such as a denied overlay window are caught here. Because eyeProtectionView is
        // assigned only after addView succeeds, a later call retries the add.
        try {
            if (windowManager == null) {
                windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            }
            if (protection) {//是否添加护眼模式（"是" or "否" ）
                String className = context.getClass().getSimpleName();
                // A second add request while an overlay exists is a no-op, so repeated calls from
                // each screen's lifecycle do not stack overlays.
                if (eyeProtectionView == null && shouldShowOverlay(className)) { //添加护眼蒙层
                    LogUtils2.logError("EyeProtectionViewUtils", "$$————>开始添加护眼层");
                    currentActivityName = className;
                    int type; //window类型
                    // The window type depends on both the device SDK level and the app's target
                    // SDK. On the older path, a denied overlay permission or either of two listed
                    // manufacturers selects TYPE_PHONE instead of TYPE_TOAST.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && EkwRaceApp.getInstance().getApplicationInfo
                            ().targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            type = 2038;
                    } else {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW) == -1/*PackageManager.PERMISSION_DENIED*/
                                || "Xiaomi".equals(Build.MANUFACTURER)
                                || "vivo".equals(Build.MANUFACTURER)) {
                            type = WindowManager.LayoutParams.TYPE_PHONE;
                        } else {
                            type = WindowManager.LayoutParams.TYPE_TOAST;
                        }
                    }
                    // Not focusable and not touchable, so input passes through to the app beneath;
                    // full-screen layout with a translucent format lets the tint cover everything.
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                            type,
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            PixelFormat.TRANSLUCENT);
                    // Built on the application context so the static field does not retain the
                    // calling activity.
                    View view = new View(context.getApplicationContext());
                    view.setBackgroundResource(R.color.good_for_eyes_color_test);
                    windowManager.addView(view, layoutParams);
                    eyeProtectionView = view;
                    LogUtils2.logError("EyeProtectionViewUtils", "$$————>添加护眼层结束");
                }
            } else {
                // Removal ignores which screen added the overlay; any false call removes it.
                if (eyeProtectionView != null) {
                    LogUtils2.logError("EyeProtectionViewUtils", "$$————>开始删除护眼层");
                    windowManager.removeView(eyeProtectionView);
                    eyeProtectionView = null;
                    LogUtils2.logError("EyeProtectionViewUtils", "$$————>删除护眼层结束");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils2.logError("EyeProtectionViewUtils", "$$————>e=" + e.toString());
        }
    }

    /**
     * Null and the two named entry screens are excluded; every other class name allows the
     * overlay.
     */
    private static boolean shouldShowOverlay(String className) {
        if (className == null) {
            return false;
        }
        return !(className.equals("WelAct") || className.equals("FlushActivity"));
    }
}
