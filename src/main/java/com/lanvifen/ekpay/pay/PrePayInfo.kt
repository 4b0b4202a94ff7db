/*
 * Mutable holder for the server-made WeChat prepay parameters, which are set one field at a time
 * through its var properties.
 */
package com.lanvifen.ekpay.pay

/**
 * describe:微信支付设置来自服务器生成的预处理参数
 */
public class PrePayInfo {
    var appid: String = ""
    var partnerid: String = ""
    var prepayid: String = ""
    var packageValue: String = ""
    var noncestr: String = ""
    var timestamp: String = ""
    var sign: String = ""
}
