/*
 * Pays through the WeChat SDK in three checked steps. It parses the server's prepay JSON with
 * Gson, creates and registers a WeChat API for the configured app id, then copies the parsed
 * fields into a PayReq and sends it. Each failing step reports its own EkPay code and stops.
 */
package com.lanvifen.ekpay.pay.strategy

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lanvifen.ekpay.EkPay
import com.lanvifen.ekpay.PayParams
import com.lanvifen.ekpay.callback.OnPayCallBack
import com.lanvifen.ekpay.pay.PrePayInfo
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * describe:微信支付。The order goes to WeChat through the WeChat SDK; this strategy reports only what
 * ends the payment here (bad order info, WeChat missing, request refused), never a payment.
 */
class WeChatPayStrategy(
    params: PayParams,
    prePayInfo: String,
    resultListener: OnPayCallBack
) : BasePayStrategy(params, prePayInfo, resultListener) {

    override fun doPay() {
        // A JsonSyntaxException and a null parse result both end in the parse-error callback.
        val payInfo = try {
            Gson().fromJson(mPrePayInfo, PrePayInfo::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
        if (payInfo == null) {
            mOnPayResultListener.onPayCall(EkPay.WECHAT_ORDERINFO_JSON_ERR, "微信订单信息解析失败")
            return
        }
        val appId = EkPay.newInstance(null)?.getWeChatAppID() ?: ""
        val api = WXAPIFactory.createWXAPI(mPayParams.activity, appId)
        api.registerApp(appId)
        if (!api.isWXAppInstalled) {
            mOnPayResultListener.onPayCall(EkPay.WECHAT_NOT_INSTALLED_ERR, "微信未安装")
            return
        }
        // Fields are copied one to one, so the request carries the order's own appid, not the id
        // used for registration.
        val req = PayReq()
        req.appId = payInfo.appid
        req.partnerId = payInfo.partnerid
        req.prepayId = payInfo.prepayid
        req.packageValue = payInfo.packageValue
        req.nonceStr = payInfo.noncestr
        req.timeStamp = payInfo.timestamp
        req.sign = payInfo.sign
        if (!api.sendReq(req)) {
            mOnPayResultListener.onPayCall(EkPay.WECHAT_ERR_SENT_FAILED, "微信支付请求发送失败")
        }
    }
}
