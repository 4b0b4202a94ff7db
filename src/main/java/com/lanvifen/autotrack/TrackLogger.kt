/*
 * Passes tracking log lines to LogUtil at debug level, unchanged.
 */
package com.lanvifen.autotrack

import com.lanvifen.utils.LogUtil

object TrackLogger {
    fun log(tag: String, msg: String) {
        LogUtil.debug(tag, msg)
    }
}
