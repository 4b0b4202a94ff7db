/* Stand-in for the altemex oral-eval SDK (com.altemex.edu.oraleval.sdk.sep15.utils): its logger
 * (to logcat), under the two names the handlers use. */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import android.util.Log;

public class SdkLog {
    public static final SdkLog instance = new SdkLog();
    public static final SdkLog logger = instance;

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    public void exception(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
