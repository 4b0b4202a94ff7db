/*
 * Listener with separate cancel, failure and success calls, each naming the PayWay that was used.
 */
package com.lanvifen.ekpay.callback

import com.lanvifen.ekpay.enums.PayWay

interface OnPayResultListener {
    fun onPayCancel(payWay: PayWay, errCode:Int, errMsg: String)
    fun onPayFailure(payWay: PayWay, errCode:Int, errMsg: String)
    fun onPaySuccess(payWay: PayWay)
}
