/*
 * Holds one Activity reference, set at construction and kept private.
 */
package com.lanvifen.activity;

import android.app.Activity;

/**
 * des:activity持有者
 */
public class ActivityHolder {
    private Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
