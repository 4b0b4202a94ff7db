package com.lanvifen.ekpay.pay

/**
 * describe:支付宝 payV2 返回的结果，resultStatus 为状态码（9000 成功，6001 用户取消……）
 */
class ALiPayResult(rawResult: Map<String, String>) {
    val resultStatus: String? = rawResult["resultStatus"]
}
