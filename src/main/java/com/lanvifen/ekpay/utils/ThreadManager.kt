/*
 * Runs submitted tasks one at a time on a lazily recreated single-thread executor, and shutdown
 * discards it so the next execute starts a fresh one.
 */
package com.lanvifen.ekpay.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadManager {
    private var mExecutors: ExecutorService? = Executors.newSingleThreadExecutor()

    fun execute(runnable: Runnable) {
        if (null == mExecutors) mExecutors = Executors.newSingleThreadExecutor()
        mExecutors?.execute(runnable)
    }

    fun shutdown() {
        // A null or already shut-down executor makes shutdown a no-op.
        val executors = mExecutors ?: return
        if (executors.isShutdown) return
        mExecutors?.shutdownNow()
        mExecutors = null
    }
}
