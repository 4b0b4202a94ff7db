/*
 * Forwards each tagged debug or error line unchanged to LogUtils2's logDebug or logError.
 */
package com.lanvifen.race.http.okhttp.utils;

import com.lanvifen.race.utils.LogUtils2;

public class LoggerUtils {

    public static void d(String tag, String msg) {
        LogUtils2.logDebug(tag, msg);
    }

    public static void e(String tag, String msg) {
        LogUtils2.logError(tag, msg);
    }
}
