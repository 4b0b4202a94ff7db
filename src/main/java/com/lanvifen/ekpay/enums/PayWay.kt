/*
 * Lists two payment ways, and each one prints as its number, so ALiPay prints as "1".
 */
package com.lanvifen.ekpay.enums

enum class PayWay(private val payway: Int) {
    WechatPay(0), ALiPay(1);

    override fun toString(): String {
        return payway.toString() + ""
    }
}
