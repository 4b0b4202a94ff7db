package com.lanvifen.ekplayer.a;

import android.app.Activity;
import android.content.Context;

import com.lanvifen.autotrack.device.DeviceUtilsKt;
import com.lanvifen.race.utils.TimeUtils;

public class a {

    /** Milliseconds as "mm:ss". */
    public static String a(long ms) {
        return TimeUtils.formatMinuteSecond(ms);
    }

    public static Activity a(Context context) {
        return DeviceUtilsKt.getActivityFromContext(context);
    }
}
