/*
 * Runs a payment through a strategy chosen by the configured pay way and reports the outcome to a
 * listener. Callers get an instance from newInstance with PayParams and then call doPay. The
 * strategy reports a code through OnPayCallBack, sendPayResult maps it to success, cancel or
 * failure on the stored listener, and releaseMomery then drops the params, the activity reference
 * and the shared instance. The listener and the instance live in the companion object, so a second
 * payment started before the first reports replaces the listener that the first will notify.
 */
package com.lanvifen.ekpay

import com.lanvifen.ekpay.callback.OnPayCallBack
import com.lanvifen.ekpay.callback.OnPayResultListener
import com.lanvifen.ekpay.enums.PayWay
import com.lanvifen.ekpay.pay.PayContext
import com.lanvifen.ekpay.pay.strategy.ALiPayStrategy
import com.lanvifen.ekpay.pay.strategy.WeChatPayStrategy

class EkPay private constructor(private var mPayParams: PayParams?) {

    //支付单例模式
    companion object {

        //支付结果回调
        private var mOnPayResultListener: OnPayResultListener? = null

        //支付实例
        private var sInstance: EkPay? = null

        /**
         * Non-null params always build a fresh instance that replaces the stored one. Null returns
         * whatever is stored, which is null after a payment has reported its result.
         */
        fun newInstance(params: PayParams?): EkPay? {
            return params?.let {
                sInstance = EkPay(params)
                sInstance
            } ?: sInstance
        }

        //通用返回码---------------////////////////////////////////////////////////////
        //支付成功
        const val COMMON_PAY_OK = 1000

        //支付失败
        const val COMMON_PAY_ERR = -1000

        //用户取消支付
        const val COMMON_USER_CACELED_ERR = -1001

        //支付宝支付---------------////////////////////////////////////////////////////
        //支付成功
        const val ALI_PAY_OK_STATUS = "9000"

        /**
         * 等待支付结果确认
         */
        const val ALI_PAY_WAIT_CONFIRM_ERR = "8000"

        /**
         * 订单支付失败
         */
        const val ALI_PAY_ORDER_ERR = "4000"
        /**
         * 重复请求
         */
        const val ALI_PAY_REPEAT_ERR = "5000"
        /**
         * 用户中途取消
         */
        const val ALI_PAY_USER_CANCEL_ERR = "6001"
        /**
         * 网络连接出错
         */
        const val ALI_PAY_NET_ERR = "6002"
        /**
         * 支付结果未知（有可能已经支付成功）
         */
        const val ALI_PAY_UNKNOW_ERR = "6004"
        /**
         * 其它支付错误
         */
        const val ALI_PAY_OTHER_ERR = "6005"

        //微信支付---------------/////////////////////////////////////////////////////
        //支付成功
        const val WECHAT_PAY_OK_STATUS = 0

        /**
         * 签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等
         */
        const val WECHAT_PAY_ERR = -1
        /**
         * 用户取消
         */
        const val WECHAT_USER_CANCEL = -2
        /**
         * 发送失败
         */
        const val WECHAT_ERR_SENT_FAILED = -3
        /**
         * 认证被否决
         */
        const val WECHAT_ERR_AUTH_DENIED = -4
        /**
         * 不支持错误 （常见于微信登录，没有安装微信)
         */
        const val WECHAT_UNSUPPORT_ERR = -5

        /**
         * 禁止发送
         */
        const val WECHAT_ERR_BAN = -6

        /**
         * 微信未安装
         */
        const val WECHAT_NOT_INSTALLED_ERR = -7

        /**
         * 微信支付未服务端返回的orderInfo转换为json时错误
         */
        const val WECHAT_ORDERINFO_JSON_ERR = -8
    }

    //微信appid
    fun getWeChatAppID(): String {
        // Returns "" once the params have been released after a result.
        return mPayParams?.weChatAppID ?: ""
    }


    fun doPay(
        mPayListener: OnPayResultListener,
        prePayInfo: String
    ) {
        // The listener is stored before the strategy starts so the callback can reach it. If the
        // params, the pay way or a matching branch is missing, no strategy is built, pay is never
        // called and the listener gets no result.
        mOnPayResultListener = mPayListener
        val strategy = mPayParams?.payWay?.let {
            when (it) {
                PayWay.WechatPay -> PayContext(WeChatPayStrategy(mPayParams!!, prePayInfo,
                    object : OnPayCallBack {
                        override fun onPayCall(code: Int, info: String) {
                            sendPayResult(code, info)
                        }
                    }))

                PayWay.ALiPay -> PayContext(ALiPayStrategy(mPayParams!!, prePayInfo,
                    object : OnPayCallBack {
                        override fun onPayCall(code: Int, info: String) {
                            sendPayResult(code, info)
                        }
                    }))

                else -> null
            }
        }
        strategy?.pay()
    }

    /**
     * 根据code 判断支付是成功还是失败；
     */
    private fun sendPayResult(
        errCode: Int,
        msg: String
    ) {
        // After release this returns early, so a second result from the same payment reaches no
        // listener and does not release again.
        val params = mPayParams ?: return
        when (errCode) {
            // Only COMMON_PAY_OK counts as success and only COMMON_USER_CACELED_ERR counts as
            // cancel. Every other code is passed to onPayFailure together with its message.
            EkPay.COMMON_PAY_OK -> mOnPayResultListener?.onPaySuccess(params.payWay!!)
            EkPay.COMMON_USER_CACELED_ERR -> mOnPayResultListener?.onPayCancel(
                params.payWay!!, errCode, msg
            )
            else -> mOnPayResultListener?.onPayFailure(params.payWay!!, errCode, msg)
        }
        // The listener itself is not cleared here, so the companion keeps it until the next doPay
        // replaces it.
        releaseMomery()
    }

    /**
     * 释放内存空间
     */
    private fun releaseMomery() {
        val params = mPayParams ?: return
        params.activity = null
        mPayParams = null
        sInstance = null
    }
}
