/*
 * Forwards info-level log messages to LogUtil.info.
 */
package com.lanvifen.ekwplugins.utils;

import com.lanvifen.utils.LogUtil;

public class LogUtils {

    public static void i(String tag, String msg) {
        LogUtil.info(tag, msg);
    }
}
