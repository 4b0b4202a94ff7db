/*
 * Lets payment code report one result as a numeric code plus a message.
 */
package com.lanvifen.ekpay.callback

/**
 * describe:支付状态回调
 */
public interface OnPayCallBack {
    
    fun onPayCall(errorCode: Int, errorMsg: String)
    
}
