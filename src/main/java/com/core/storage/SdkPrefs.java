/*
 * Keeps an SDK's usable IP and uid in a PrefsStore, all under one section name, through a
 * singleton made on first use. Getters pass "" as the default, and clearing writes "" instead of
 * removing the key.
 */
package com.core.storage;

import android.content.Context;

/**
 * Desc：    SDK内部数据存储
 */

public class SdkPrefs {
    private final static String sp_name = "singsound_sdk";

    private static SdkPrefs instance;
    private PrefsStore prefs;

    /**
     * Only the first call's context builds the store; contexts passed on later calls are ignored.
     */
    public static SdkPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new SdkPrefs(context);
        }
        return instance;
    }

    private SdkPrefs(Context context) {
        if (prefs == null) {
            // Uses the application context, not the caller's, for the store.
            prefs = PrefsStore.getInstance(context.getApplicationContext(), "singsound_sdk_ps");
        }
    }

    /**
     * 可用ip
     */
    public String getUsableIp() {
        return (String) prefs.get(sp_name, "usable_ip", "");
    }

    public void setUsableIp(String usable_ip) {
        prefs.put(sp_name, "usable_ip", usable_ip);
    }

    public void clearUsableIp() {
        // After this, getUsableIp returns "", the same as when nothing was set.
        prefs.put(sp_name, "usable_ip", "");
    }


    public String getUid() {
        return (String) prefs.get(sp_name, "uid", "");
    }

    public void setUid(String string) {
        prefs.put(sp_name, "uid", string);
    }
}
