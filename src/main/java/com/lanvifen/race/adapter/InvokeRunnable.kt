/*
 * Wraps a Kotlin lambda as a Runnable that invokes the lambda when run.
 */
package com.lanvifen.race.adapter

/**
 * @description:通过invoke执行
 */
internal class InvokeRunnable constructor(
    private val mAction: () -> Unit
) : Runnable {
    override fun run() {
        mAction.invoke()
    }
}
