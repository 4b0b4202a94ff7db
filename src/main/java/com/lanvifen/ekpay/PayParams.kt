/*
 * Holds the settings for one payment. A nested Builder starts from defaults and copies its values
 * into a new PayParams when build is called.
 */
package com.lanvifen.ekpay

import android.app.Activity
import com.lanvifen.ekpay.enums.PayWay

class PayParams {
    //上下文界面
    var activity: Activity? = null
    //微信appid
    var weChatAppID = ""

    private fun setWechatAppID(wechatAppID: String) {
        weChatAppID = wechatAppID
    }

    var payWay: PayWay? = null
    var totalCost = 0f
    var payBody: String? = null
    var payIntroduction: String? = null

    /**
     * If a setter is skipped, the builder uses these defaults: Alipay, zero cost and empty
     * strings. Each build returns a separate object, so one builder can produce several params.
     */
    class Builder(var mActivity: Activity) {
        private var wechatAppId: String = ""
        private var payWay: PayWay = PayWay.ALiPay
        private var totalCost = 0f
        private var payBody: String = ""
        private var payIntroduction: String = ""
        fun wechatAppID(appid: String) = apply {
            wechatAppId = appid
        }

        fun payWay(way: PayWay) = apply {
            payWay = way
        }

        fun totalCost(price: Float) = apply {
            totalCost = price
        }

        fun payBody( name: String) = apply {
           payBody=name
        }

        fun payIntroduction( introduction: String) = apply {
            payIntroduction = introduction
        }

        fun build(): PayParams {
            val params = PayParams()
            // The activity reference is kept until EkPay releases the params after a result.
            params.activity = mActivity
            params.setWechatAppID(wechatAppId)
            params.payWay = payWay
            params.totalCost = totalCost
            params.payBody = payBody
            params.payIntroduction = payIntroduction
            return params
        }
    }
}
