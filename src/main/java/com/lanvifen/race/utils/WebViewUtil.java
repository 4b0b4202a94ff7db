/*
 * On Android P and later, gives WebView in any process other than the main one its own
 * data-directory suffix, named after that process. init compares the current process name with the
 * package name, which is the main process's default name, and calls WebView.setDataDirectorySuffix
 * only when they differ. Because that API must run before any WebView is used in the process, init
 * belongs early in process startup.
 */
package com.lanvifen.race.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.util.List;

/**
 * 非主进程中为 WebView 设置独立的数据目录后缀
 */
public class WebViewUtil {
    public static void init(Context context) {
        setDataDirectorySuffix(context, context.getPackageName());
    }

    private static void setDataDirectorySuffix(Context context, String defaultName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getCurrentProcessName(context);
            if (!defaultName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    private static String getCurrentProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks for the running-process entry whose pid matches this process; returns null if none
        // matches.
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }
}
