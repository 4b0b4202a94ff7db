/*
 * Wraps android.util.Log behind a static level threshold and prefixes each message with whether it
 * was logged on the main thread. Error needs a level of at least 1, warn 2, info 3 and debug 4.
 */
package com.lanvifen.race.utils;

import android.os.Looper;
import android.util.Log;

public class LogUtils2 {

    /**
     * Private and not assigned anywhere in this class, so it keeps its default of 0.
     */
    private static int logLevel;

    /**
     * 静态函数，分别对应4个日志等级
     */

    public static void logDebug(String tag, String msg) {
        if (logLevel >= 4) {
            Log.d(tag, getThreadPrefix() + msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (logLevel >= 3) {
            Log.i(tag, getThreadPrefix() + msg);
        }
    }

    public static void logWarn(String tag, String msg) {
        if (logLevel >= 2) {
            Log.w(tag, getThreadPrefix() + msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (logLevel >= 1) {
            Log.e(tag, getThreadPrefix() + msg);
        }
    }

    public static String getThreadPrefix() {
        StringBuilder sb = new StringBuilder();
        // Compares looper identity; threads without a looper also get the non-main prefix.
        if (Looper.getMainLooper() ==  Looper.myLooper()) {
            sb.append("主线程-");
        } else {
            sb.append("子线程-");
        }
        return sb.toString();
    }
}
