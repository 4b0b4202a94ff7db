/*
 * JS bridge subclass that stores a native root directory path and creates that directory when it
 * is missing.
 */
package com.lanvifen.race.utils

import android.content.Context
import android.os.Handler
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge
import com.lanvifen.ekwplugins.jsbridge.EkwWebViewBase
import java.io.File

class StoragePathBridge(ctx: Context?, handler: Handler, webView: EkwWebViewBase, jsName: String) :
    EkwJsBridge(ctx, handler, webView, jsName) {

    companion object {
        /**
         * Kept in the companion, so every StoragePathBridge instance reads and overwrites one
         * shared value.
         */
        private var basePath: String? = null // 保存Native的根目录的绝对路径
    }

    /**
     * 设置Native的根目录的绝对路径，目录不存在时创建
     */
    fun setBasePath(path: String?) {
        basePath = path
        // A null path only clears basePath and creates no directory.
        val f = File(path ?: return)
        if (!f.exists()) {
            f.mkdirs()
        }
    }


}
