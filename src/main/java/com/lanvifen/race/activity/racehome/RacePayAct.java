/*
 * Hosts a payment web page and bridges it to a native payment SDK. A "pay" event from the page
 * carries JSON that is parsed and posted as a makeorder request (129). The reply is stored in
 * payOrder and passed to startPay, which configures Alipay or WeChat Pay and starts EkPay. The SDK
 * callbacks go through handlePayResult, which sends a "pay_result" JSON built from payOrder back
 * to the page. A "pay_zero" event only marks AppConfig.paySuccess.
 */
package com.lanvifen.race.activity.racehome;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.lanvifen.ekpay.EkPay;
import com.lanvifen.ekpay.PayParams;
import com.lanvifen.ekpay.callback.OnPayResultListener;
import com.lanvifen.ekpay.enums.PayWay;
import com.lanvifen.race.base.BaseLanvifenWebViewAct;
import com.lanvifen.race.base.NetWorkAct;
import com.lanvifen.race.config.AppConfig;
import com.lanvifen.race.entity.PayOrderEntity;
import com.lanvifen.race.entity.PayServiceEntity;
import com.lanvifen.race.http.NetErrorUtils;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.utils.JsonUtil;
import com.lanvifen.utils.ToastUtil;

public class RacePayAct extends BaseLanvifenWebViewAct implements NetWorkAct.ReqCallback {

    /**
     * Compared against the order's approach in startPay to pick the pay way.
     */
    public static final int PAY_METHOD_ALIPAY = 1;
    public static final int PAY_METHOD_WECHAT = 2;


    /**
     * Result codes for handlePayResult; the startPay listener only passes SUCCESS, CANCEL and
     * FAILED.
     */
    public static final int PAY_RESULT_SUCCESS = 0;      //成功
    public static final int PAY_RESULT_PURCHASING = 1;   //购买中
    public static final int PAY_RESULT_WAITRESULT = 2;   //等待支付结果
    public static final int PAY_RESULT_CANCEL = 3;       //用户取消
    public static final int PAY_RESULT_FAILED = -1;      //失败
    public static final int PAY_RESULT_UNSUPPORTED = -2; //不支持
    public static final int PAY_RESULT_UNINSTALL = -3;   // 未安装相关支付APP
    public static final int PAY_RESULT_WECHAT_DONE = 4;



    // 付费支付结果
    private final String payCodeSuccess = "1";  //付费成功标志码1
    /**
     * Result codes written into the page's JSON: "1" success, "2" cancel, "3" failure.
     */
    private final String payCodeCancel = "2";  //付费取消标志码2
    private final String payCodeFailure = "3"; //付费失败标志码3

    /**
     * The price sent by the page, used by startPay only when the order's own total cost is not
     * positive.
     */
    private float fallbackPrice = 0;
    /**
     * The raw intent URL, kept so reloadWebView can rebuild the page address.
     */
    private String url;

    /**
     * Set from each request 129 reply; buildPayJson returns an empty string while it is null.
     */
    PayOrderEntity payOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initProgressDialog() {
        super.initProgressDialog();
        // The pay layout is set after the base setup, here rather than in onCreate.
        setContentView(com.lanvifen.race.R.layout.act_race_pay);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Reads the intent URL and builds pageUrl before the web view and loading views are looked
        // up.
        initWebListeners();
        webView = findViewById(com.lanvifen.race.R.id.pay_wv);
        loadingImage = findViewById(com.lanvifen.race.R.id.loading_iv);
        loadingView = findViewById(com.lanvifen.race.R.id.pay_loading_view);

    }

    /**
     * Success sends "1" and sets AppConfig.paySuccess. Cancel sends "2". Failed, unsupported and
     * wait-result all send "3". Not-installed only shows a toast, and purchasing and WeChat-done
     * send nothing.
     */
    private void handlePayResult(int code, String description) {
        switch (code) {
            case PAY_RESULT_PURCHASING:
                //购买中
                break;
            case PAY_RESULT_SUCCESS:
                AppConfig.paySuccess = true;
                webView.send("pay_result", buildPayJson(payCodeSuccess, description));
                //支付成功
                break;
            case PAY_RESULT_FAILED:
                webView.send("pay_result", buildPayJson(payCodeFailure, description));
                //失败
                break;
            case PAY_RESULT_UNSUPPORTED:
                webView.send("pay_result", buildPayJson(payCodeFailure, description));
                break;
            case PAY_RESULT_CANCEL:
                webView.send("pay_result", buildPayJson(payCodeCancel, description));
                //用户取消
                break;
            case PAY_RESULT_WAITRESULT:
                webView.send("pay_result", buildPayJson(payCodeFailure, description));
                break;
            case PAY_RESULT_UNINSTALL:
                ToastUtil.getInstance().showCustomToast(activity, description, true);
                //未安装相关支付APP
                break;
            case PAY_RESULT_WECHAT_DONE:

                break;
        }
    }

    /**
     * 构造json数据
     *
     * @param payCode     支付结果标志码
     * @param description 如果失败，传入失败信息
     */
    private String buildPayJson(String payCode, String description) {
        // With no order yet, an empty string is sent to the page.
        if (payOrder == null) {
            return "";
        }
        String payResult;
        // On success the page receives the order's pay body; otherwise it receives the
        // description.
        if (payCodeSuccess.equals(payCode)) {
            payResult = payOrder.getPayBody();
        } else {
            payResult = description;
        }
        // payType is written unquoted and the other values quoted. For example, approach 1, order
        // A and a cancel give
        // {"payType":1,"orderId":"A","payCode":"2","payResult":"<description>"}.
        String json = "{" + "\"" + "payType" + "\"" + ":" + payOrder.getApproach() + "," + "\"" + "orderId" + "\"" + ":" + "\"" + payOrder.getOrderId() + "\"" + ","
                + "\"" + "payCode" + "\"" + ":" + "\"" + payCode + "\"" + "," + "\"" + "payResult" + "\"" + ":" + "\"" + payResult + "\"" + "}";
        LogUtils2.logError("mIAPHandler", "=====json========>" + json);
        return json;
    }

    private void initWebListeners() {
        url = getIntent().getStringExtra("url");
        if (url != null) {
            if (!url.startsWith("http")) {
                url = "https://" + url;
            }
            pageUrl = addUrlCommonDefaultParam(activity, url, new String[0], new String[0]);
        }
    }

    @Override
    protected void reloadWebView() {
        super.reloadWebView();
        // Rebuilds the address from the stored url with the same default parameters rather than
        // reusing pageUrl.
        webView.loadURL(addUrlCommonDefaultParam(activity, url, new String[0], new String[0]));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // needRefreshOnStart triggers one reload and is then cleared, so later resumes do not
        // reload.
        if (needRefreshOnStart) {
            webView.reload();
            needRefreshOnStart = false;
        }
    }


    @Override
    public boolean customizedLocalEvent(final String actionName, final String params) {
        switch (actionName) {
            // The params of a "pay" event go to playLocalVideo, which starts the order request.
            case "pay":
                playLocalVideo(params);
                break;
            case "pay_zero": //支付成功返回事件
                // Marks a successful payment without going through the SDK.
                AppConfig.paySuccess = true;
                break;
            default:
                break;
        }
        // Every event, including the ones handled here, is still passed to the base class.
        return super.customizedLocalEvent(actionName, params);
    }


    private void playLocalVideo(String json) {
        LogUtils2.logError("customizedLocalEvent", "json============>" + json);
        // A parse failure means no order request is sent. Otherwise the page's price is stored
        // first, defaulting to 0, and used as the fallback cost.
        PayServiceEntity payService = JsonUtil.fromJson(json, PayServiceEntity.class);
        if (payService != null) {
            //记录默认金额
            fallbackPrice = CommonUtils.toFloatOrDefault(payService.price, 0);

            // An empty payType defaults to "2", the WeChat approach value.
            String payType = TextUtils.isEmpty(payService.payType) ? "2" : payService.payType;
            // Reply id 129 routes the order back to onReqSuccess; the client is always "race".
            reqPostParams("https://api.service.example/order/makeorder",
                    new String[]{"productId", "approach", "client", "protype"},
                    new String[]{payService.relationId, payType, "race", payService.proType}, 129, this, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // goBackEnabled is cleared on every key press before the base class handles the key.
        goBackEnabled = false;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onReqSuccess(String result, int requestID) {
        switch (requestID) {
            case 129:
                // Each reply replaces payOrder; when parsing fails no payment starts.
                payOrder = JsonUtil.fromJson(result, PayOrderEntity.class);
                if (payOrder != null)
                    startPay(payOrder);
                break;
        }
    }

    @Override
    public void onReqFailure(int requestID, String errorMsg, int statusCode) {
        NetErrorUtils.showFailureResult(requestID, activity, errorMsg, true);
    }


    private void startPay(PayOrderEntity order) {
        PayParams.Builder builder = new PayParams.Builder(this)
                .payBody(order.getPayBody());
        // The approach is parsed as an int with default 0; any value other than 1 or 2 sets no pay
        // way.
        int payMethod = CommonUtils.toIntOrDefault(order.getApproach(), 0);
        if (payMethod == PAY_METHOD_ALIPAY) {
            builder.payWay(PayWay.ALiPay);
        } else if (payMethod == PAY_METHOD_WECHAT) {
            builder.wechatAppID(order.getWeChatAppID())
                    .payWay(PayWay.WechatPay);
        }
        float totalCost = CommonUtils.toFloatOrDefault(order.getTotalCost(), 0);
        // A zero or unparsable total falls back to the page price, so a total of "0" with a page
        // price of "9.9" charges 9.9.
        totalCost = totalCost > 0 ? totalCost : fallbackPrice;
        builder.totalCost(totalCost);
        // A new EkPay instance is created for each payment.
        EkPay iapHandler = EkPay.Companion.newInstance(builder.build());

        // order.getObjectData() is passed along with the listener; each callback reports to the
        // page through handlePayResult.
        iapHandler.doPay(new OnPayResultListener() {
                             @Override
                             public void onPaySuccess(PayWay payWay) {
                                 LogUtils2.logError("RacePayAct", "payWay=" + payWay + "  支付成功");
                                 handlePayResult(PAY_RESULT_SUCCESS, "支付成功");
                             }

                             @Override
                             public void onPayCancel(PayWay payWay, int describe, String reason) {
                                 LogUtils2.logError("RacePayAct", "payWay=" + payWay + "\n错误码:" + describe + "\n原因：" + reason);
                                 // The SDK's code and reason are only logged; the page always gets
                                 // the same cancel text.
                                 handlePayResult(PAY_RESULT_CANCEL, "失败原因：用户取消");
                             }

                             @Override
                             public void onPayFailure(PayWay payWay, int describe, String reason) {
                                 LogUtils2.logError("RacePayAct", "payWay=" + payWay + "\n错误码:" + describe + "\n原因：" + reason);
                                 // The SDK's failure reason is passed through as payResult.
                                 handlePayResult(PAY_RESULT_FAILED, reason);

                             }
                         }
                , order.getObjectData());
    }
}
