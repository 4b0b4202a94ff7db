/*
 * Debounces taps across the whole app: isFastClick returns true within 1000 ms of the last
 * accepted call, and only accepted calls restart that window.
 */
package com.lanvifen.race.utils;

/**
 * 设置规定时间内只能点击一次
 */
public class ClickThrottleUtils {
    private static long lastClickTime;

    public synchronized static boolean isFastClick() {
        long time = System.currentTimeMillis();
        if ( time - lastClickTime < 1000L) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
