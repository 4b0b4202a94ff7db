/*
 * Sends messages to Android's Log at a fixed static level. Each message is prefixed by whether it
 * runs on the main looper's thread.
 */
package com.lanvifen.utils;

import android.os.Looper;
import android.util.Log;

public class LogUtil {

    //0：关闭日志
    //1：打印error日志
    //3：打印error、info日志
    //4：打印error、info、debug日志
    private static int logLevel = 0;

    /**
     * Level 0, the value set here, suppresses all three methods, since each needs at least 1.
     */
    public static void debug(String tag, String msg) {
        if (logLevel >= 4) {
            Log.d(tag, getThreadPrefix() + msg);
        }
    }

    public static void info(String tag, String msg) {
        if (logLevel >= 3) {
            Log.i(tag, getThreadPrefix() + msg);
        }
    }

    public static void error(String tag, String msg) {
        if (logLevel >= 1) {
            Log.e(tag, getThreadPrefix() + msg);
        }
    }

    public static String getThreadPrefix() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            return "主线程-";
        } else {
            return "子线程-";
        }
    }
}
