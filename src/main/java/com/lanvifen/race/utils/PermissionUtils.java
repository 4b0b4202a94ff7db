package com.lanvifen.race.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.lanvifen.race.customview.dialog.CommonDialog;

public class PermissionUtils {
    /**
     * Request code of the settings screen opened from the permission dialog; the screen checks the
     * permission again when it comes back with it.
     */
    private static final int REQUEST_APP_SETTINGS = 131;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Explains that the permission is needed and offers the app's settings. With finishOnCancel,
     * cancelling closes the screen.
     */
    public static void showPermissionDialog(final Activity activity, String permissionName, final boolean finishOnCancel) {
        new CommonDialog(activity, "需要权限", "请在设置中开启" + permissionName + "权限", "去设置", "取消",
                () -> activity.startActivityForResult(appSettingsIntent(activity), REQUEST_APP_SETTINGS),
                finishOnCancel ? activity::finish : null).show();
    }

    public static void openAppSettings(Activity activity) {
        activity.startActivity(appSettingsIntent(activity));
    }

    private static Intent appSettingsIntent(Activity activity) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
    }
}
