/*
 * Runs an Alipay payment with the prepay string inside a ThreadManager task. The SDK's result map
 * comes back through an AliHandler to that handler's thread, where its resultStatus is turned into
 * a code and a formatted message for the OnPayCallBack. The handler is created in init, so it
 * binds to the looper of the thread that constructs the strategy.
 */
package com.lanvifen.ekpay.pay.strategy

import android.content.Context
import android.os.Handler
import android.os.Message
import com.alipay.sdk.app.PayTask
import com.lanvifen.ekpay.PayParams
import com.lanvifen.ekpay.R
import com.lanvifen.ekpay.callback.OnPayCallBack
import com.lanvifen.ekpay.pay.ALiPayResult
import com.lanvifen.ekpay.utils.ThreadManager
import java.lang.ref.WeakReference

public class ALiPayStrategy(
        params: PayParams,
        prePayInfo: String,
        resultListener: OnPayCallBack
) : BasePayStrategy(params, prePayInfo, resultListener) {

    /**
     * Throws at construction if params.activity is null. This context is used only to read the
     * message strings.
     */
    private val mContext: Context = params.activity!!
    private val mHandler: AliHandler
    /**
     * payV2 blocks until the payment ends, so it runs inside the ThreadManager task. Its map
     * reaches the handler only as a message whose what is PAY_RESULT_MSG.
     */
    override fun doPay() {
        ThreadManager.execute({
            val alipay = PayTask(mPayParams.activity)
            val result = alipay.payV2(mPrePayInfo, true)
            val message = mHandler.obtainMessage()
            message.what = PAY_RESULT_MSG
            message.obj = result
            mHandler.sendMessage(message)
        })
    }

    /**
     * This is an inner class, so it reads mContext, mHandler and the listener of the enclosing
     * strategy directly.
     */
    inner class AliHandler(ali: ALiPayStrategy) : Handler() {
        private var alistrategy: WeakReference<ALiPayStrategy> =
                WeakReference<ALiPayStrategy>(ali)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // The strategy is held weakly, so a message that arrives after the strategy has been
            // collected is dropped.
            if (alistrategy.get() == null) {
                return
            }
            when (msg.what) {
                PAY_RESULT_MSG -> {
                    ThreadManager.shutdown()
                    @Suppress("UNCHECKED_CAST")
                    val resultMap = msg.obj as Map<String, String>
                    val aLiPayResult = ALiPayResult(resultMap)
                    val resultStatus = aLiPayResult.resultStatus

                    // "9000" gives code 1000 with the ekpay_pay_ok text, "6001" gives -1001, and
                    // every other status, listed or not, gives -1000. Each format call puts the
                    // status into its string, so a "6002" reaches onPayCall(-1000, ...) with the
                    // ekpay_pay_net_err text.
                    when (resultStatus) {
                        "9000" ->
                            mOnPayResultListener.onPayCall(1000, String.format(mContext.resources.getString(R.string.ekpay_pay_ok), resultStatus))
                        "8000" ->
                            mOnPayResultListener.onPayCall(-1000, String.format(mContext.resources.getString(R.string.ekpay_ali_need_check), resultStatus))
                        "4000" ->
                            mOnPayResultListener.onPayCall(-1000, String.format(mContext.resources.getString(R.string.ekpay_ali_order_err), resultStatus))
                        "5000" ->
                            mOnPayResultListener.onPayCall(-1000, String.format(mContext.resources.getString(R.string.ekpay_ali_repeat_err), resultStatus))
                        "6001" ->
                            mOnPayResultListener.onPayCall(-1001, String.format(mContext.resources.getString(R.string.ekpay_user_cancel), resultStatus))
                        "6002" ->
                            mOnPayResultListener.onPayCall(-1000, String.format(mContext.resources.getString(R.string.ekpay_pay_net_err), resultStatus))
                        "6004" ->
                            mOnPayResultListener.onPayCall(-1000, String.format(mContext.resources.getString(R.string.ekpay_ali_need_check), resultStatus))
                        "6005" ->
                            mOnPayResultListener.onPayCall(-1000, String.format(mContext.resources.getString(R.string.ekpay_pay_err), resultStatus))
                        else ->
                            mOnPayResultListener.onPayCall(-1000, String.format(mContext.resources.getString(R.string.ekpay_pay_err), resultStatus))
                    }
                    // After one result is reported, this clears any other queued messages and
                    // callbacks on the handler.
                    mHandler.removeCallbacksAndMessages(null)
                }
            }
        }

    }

    companion object {
        /**
         * 支付宝支付结果返回
         */
        private const val PAY_RESULT_MSG = 100
    }

    init {
        // This runs after mContext is set, because init blocks follow the property initializers
        // above them.
        mHandler = AliHandler(this)
    }


}
