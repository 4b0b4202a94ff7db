/*
 * Shows how a screen starts an Alipay or WeChat payment. Each helper builds PayParams with its pay
 * way, price and product, creates an EkPay instance from them and passes a listener that logs
 * success, cancel or failure with the error code and message. onCreate only calls the superclass,
 * so neither helper runs from the lifecycle shown.
 */
package com.lanvifen.ekpay

import android.app.Activity
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.lanvifen.ekpay.callback.OnPayResultListener
import com.lanvifen.ekpay.enums.PayWay

class PayTestAct : AppCompatActivity() {

    /**
     * The helpers take a parameter of the same name, which hides this property, so doPay receives
     * the caller's order string.
     */
    private val orderInfo=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    private fun onPayAli(activity: Activity, orderInfo: String, price: Float, product: String) {
        // No WeChat app ID is set here, so it stays at the builder's empty default.
        val params = PayParams.Builder(activity)
            .payWay(PayWay.ALiPay)
            .totalCost(price)
            .payBody(product)
            .payIntroduction("商品介绍，可不传")
            .build()
        //初始化支付宝支付
        EkPay.newInstance(params)?.doPay(object : OnPayResultListener {
            override fun onPaySuccess(payWay: PayWay) {
                Log.e("EkPay", "alipay=onPaySuccess====")
            }

            override fun onPayCancel(
                payWay: PayWay,
                errCode: Int,
                errMsg: String
            ) {
                Log.e("EkPay", "alipay=onPayCancel====errCode" + errCode + "  errMsg:" + errMsg)
            }

            override fun onPayFailure(
                payWay: PayWay,
                errCode: Int,
                errMsg: String
            ) {
                Log.e("EkPay", "alipay=onPayFailure====errCode" + errCode + "  errMsg:" + errMsg)

            }
        }, orderInfo)
    }

    private fun onPayWechat(
        activity: Activity,
        orderInfo: String, price: Float, product: String, wechatAppId: String
    ) {

        // The app ID is set only on this path. Because the params are non-null, newInstance always
        // returns an instance, so doPay is always reached.
        val params = PayParams.Builder(activity).wechatAppID(wechatAppId)
            .payWay(PayWay.WechatPay)
            .totalCost(price)
            .payBody(product)
            .payIntroduction("商品介绍，可不传")
            .build()
        //初始化微信支付
        EkPay.newInstance(params)?.doPay(object : OnPayResultListener {
            override fun onPaySuccess(payWay: PayWay) {
                Log.e("EkPay", "wechat=onPaySuccess====")
            }

            override fun onPayCancel(
                payWay: PayWay,
                errCode: Int,
                errMsg: String
            ) {
                Log.e("EkPay", "wechat=onPayCancel====errCode" + errCode + "  errMsg:" + errMsg)
            }

            override fun onPayFailure(
                payWay: PayWay,
                errCode: Int,
                errMsg: String
            ) {
                Log.e("EkPay", "wechat=onPayFailure====errCode" + errCode + "  errMsg:" + errMsg)

            }
        }, orderInfo)
    }
}
