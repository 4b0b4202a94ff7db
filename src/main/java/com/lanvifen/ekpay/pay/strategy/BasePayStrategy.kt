package com.lanvifen.ekpay.pay.strategy

import com.lanvifen.ekpay.PayParams
import com.lanvifen.ekpay.callback.OnPayCallBack
import com.lanvifen.ekpay.callback.PayStrategyInterf

/**
 * describe:支付策略基类，持有支付参数、服务端预支付信息和结果回调
 */
abstract class BasePayStrategy(
    protected val mPayParams: PayParams,
    protected val mPrePayInfo: String,
    protected val mOnPayResultListener: OnPayCallBack
) : PayStrategyInterf
