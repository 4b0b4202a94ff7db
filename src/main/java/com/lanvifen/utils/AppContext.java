/*
 * Holds one process-wide Context. Only the first non-null init call stores it and later calls are
 * ignored. getContext throws until init has run.
 */
package com.lanvifen.utils;

import android.content.Context;

public class AppContext {
    private static Context appContext;

    public static void init(Context context) {
        if (null == context) {
            throw new NullPointerException("context must not be null");
        }
        if (appContext == null)
            appContext = context;
    }

    public static Context getContext() {
        if (appContext == null) {
            throw new IllegalArgumentException("must init first!!!");
        }
        return appContext;
    }
}
