/*
 * Common entry point that each payment strategy implements; a payment starts when doPay is called.
 */
package com.lanvifen.ekpay.callback

/**
 * describe:支付策略顶层接口
 */
public interface PayStrategyInterf {
    fun doPay()
}
