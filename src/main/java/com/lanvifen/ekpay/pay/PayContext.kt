/*
 * Wraps one optional strategy. pay runs that strategy's doPay and does nothing when the strategy
 * is null.
 */
package com.lanvifen.ekpay.pay

import com.lanvifen.ekpay.callback.PayStrategyInterf

/**
 * describe: 支付DoPay方法 内部调用(支付类入口)
 */
public class PayContext(private val mStrategy: PayStrategyInterf?) {
    fun pay() {
        if (mStrategy != null) {
            mStrategy.doPay()
        }
    }
}
