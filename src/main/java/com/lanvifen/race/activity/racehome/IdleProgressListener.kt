/*
 * A single shared countdown listener whose finish callback does nothing.
 */
package com.lanvifen.race.activity.racehome

import com.lanvifen.race.customview.PlayerProgressBar

/**
 * 空倒计时结束回调。
 */
internal object IdleProgressListener : PlayerProgressBar.CountDownFinishListener {
    override fun onFinished() {}
}
