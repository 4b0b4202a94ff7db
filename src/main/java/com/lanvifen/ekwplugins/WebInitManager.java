/*
 * Prepares the X5 web engine at startup: initX5Web first gives the WebView a per-process data
 * directory, optionally applies loader settings, then registers callbacks and starts X5
 * initialization, and finally initializes AppContext. The data-directory step comes first because
 * Android only accepts setDataDirectorySuffix before any WebView exists in the process. Every
 * callback registered here only logs under TAG, so whether the X5 core loaded or fell back to the
 * system WebView is visible only in the log.
 */
package com.lanvifen.ekwplugins;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.lanvifen.utils.AppContext;
import com.lanvifen.utils.DeviceInfo;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import java.util.HashMap;
import java.util.List;

public class WebInitManager {
    private static final String TAG = "WebInitManager";
    /**
     * x5 x5Web功能，x5内核加载Web引擎，Web加速功能
     */
    public static void initX5Web(Context context, boolean isOpenOptimization) {
        // Must run before the X5 environment is initialized; once a WebView has been created in
        // this process, the suffix can no longer be set.
        initWebViewDataDirectory(context);
        if (isOpenOptimization) {
            openOptimization();
        }
        initX5Environment(context);
        AppContext.init(context);
    }

    public static void initX5Environment(Context context) {
        // Both fields get the same value from DeviceInfo.getDeviceId2, and both are assigned
        // before QbSdk.initX5Environment is called below.
        com.tencent.smtt.utils.d.a = DeviceInfo.getDeviceId2();
        com.tencent.smtt.utils.d.b = DeviceInfo.getDeviceId2();

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean b) {
                // x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                Log.w(TAG, "onViewInitFinished===>" + b);
            }

            @Override
            public void onCoreInitFinished() {
                // 内核初始化完成，可能为系统内置 未开始下载内核 正在下载内核 下载完成
                Log.w(TAG, "===>onCoreInitFinished");
            }
        };
        // Registered before initX5Environment runs, so the listener is in place for any download
        // or install that call starts.
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) {
                // 下载完成监听
                Log.w(TAG, "onDownloadFinish===>" + i);
            }

            @Override
            public void onInstallFinish(int i) {
                // 安装完成监听
                Log.w(TAG, "onInstallFinish===>" + i);
            }

            @Override
            public void onDownloadProgress(int i) {
                // 下载进度监听
                Log.w(TAG, "onDownloadProgress===>" + i);
            }
        });
        //x5內核初始化接口
        QbSdk.initX5Environment(context, cb);
    }

    /**
     * 加载X5优化配置
     */
    public static void openOptimization() {
        // initX5Web calls this only when isOpenOptimization is true, and always before
        // initX5Environment, so these settings are handed to the SDK before the core is
        // initialized.
        HashMap<String, Object> optionMap = new HashMap<>();
        optionMap.put("use_speedy_classloader", true);
        optionMap.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(optionMap);
    }

    /**
     * Android 9 及以上设备，非主进程时为 WebView 设置单独的数据目录后缀
     */
    public static void initWebViewDataDirectory(Context context) {
        // Per-process data directories exist only from Android 9 (API 28); on older versions
        // nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                String processName = getProcessName(context);
                String packageName = context.getPackageName();
                // The main process, whose name equals the package name, keeps the default
                // directory; any other process, such as one named by the package plus ":web", gets
                // its process name as suffix so two processes never share one WebView data
                // directory.
                if (!packageName.equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 获取当前进程的名字
     */
    private static String getProcessName(Context context) {
        // Returns null for a null context, when no running entry matches this pid, or when the
        // lookup throws.
        if (context == null) {
            return null;
        }
        try {

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo rapi : processList) {
                // The entry whose pid equals this process's own pid names the current process.
                if (rapi.pid == android.os.Process.myPid()) {
                    return rapi.processName;
                }
            }
        } catch (Exception ignored) {

        }
        return null;
    }

}
