/* Stand-in for the SingSound speech-scoring SDK (com.xs.util): its logcat output, on until switched
 * off. */
package com.xs.util;

import android.util.Log;

public class Logger {
    private static boolean printEnable = true;

    public static void setPrintEnable(boolean enable) {
        printEnable = enable;
    }

    public static void info(String tag, String message) {
        if (printEnable) Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        if (printEnable) Log.d(tag, message);
    }
}
