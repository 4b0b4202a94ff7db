package com.lanvifen.ekpay.pay.strategy

import android.content.pm.PackageManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lanvifen.ekpay.EkPay
import com.lanvifen.ekpay.PayParams
import com.lanvifen.ekpay.callback.OnPayCallBack
import com.lanvifen.ekpay.pay.PrePayInfo

/**
 * describe:微信支付。The app carries no WeChat SDK, so an order can't be handed to WeChat: every
 * payment ends unpaid, with the reason (bad order info, WeChat missing, not sent).
 */
class WeChatPayStrategy(
    params: PayParams,
    prePayInfo: String,
    resultListener: OnPayCallBack
) : BasePayStrategy(params, prePayInfo, resultListener) {

    override fun doPay() {
        val payInfo = try {
            Gson().fromJson(mPrePayInfo, PrePayInfo::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
        if (payInfo == null) {
            mOnPayResultListener.onPayCall(EkPay.WECHAT_ORDERINFO_JSON_ERR, "微信订单信息解析失败")
            return
        }
        val installed = try {
            mPayParams.activity?.packageManager?.getPackageInfo(WECHAT_PACKAGE, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        if (installed) {
            mOnPayResultListener.onPayCall(EkPay.WECHAT_ERR_SENT_FAILED, "微信支付请求发送失败")
        } else {
            mOnPayResultListener.onPayCall(EkPay.WECHAT_NOT_INSTALLED_ERR, "微信未安装")
        }
    }

    companion object {
        private const val WECHAT_PACKAGE = "com.tencent.mm"
    }
}
