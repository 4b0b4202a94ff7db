/*
 * Logs msg at error level under tag OkHttp, only when debug is set.
 */
package com.lanvifen.race.http.okhttp.utils;

import android.util.Log;

public class L {
    private static boolean debug = false;

    public static void e(String msg) {
        if (debug)
            Log.e("OkHttp", msg);
    }
}
