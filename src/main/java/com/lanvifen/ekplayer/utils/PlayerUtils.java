/*
 * Player-side shortcuts that pass time formatting and Activity lookup unchanged to shared helpers
 * in other modules.
 */
package com.lanvifen.ekplayer.utils;

import android.app.Activity;
import android.content.Context;

import com.lanvifen.autotrack.device.DeviceUtilsKt;
import com.lanvifen.race.utils.TimeUtils;

public class PlayerUtils {

    /** Milliseconds as "mm:ss". */
    public static String formatTime(long ms) {
        return TimeUtils.formatMinuteSecond(ms);
    }

    public static Activity getActivity(Context context) {
        return DeviceUtilsKt.getActivityFromContext(context);
    }
}
