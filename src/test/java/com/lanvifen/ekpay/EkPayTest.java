/*
 * Robolectric tests that run EkPay with an Alipay or WeChat strategy and read back which callback
 * fired, as text such as "cancel -1001". Each pay call builds a fresh activity and starts the
 * payment. It then alternates short sleeps with idling the main looper, so that callbacks posted
 * to the main thread actually run.
 */
package com.lanvifen.ekpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.lanvifen.ekpay.callback.OnPayResultListener;
import com.lanvifen.ekpay.enums.PayWay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** A payment runs through its strategy to the app's result callback; nothing here pays by itself. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EkPayTest {
    /**
     * All three listener methods write here. pay clears it first, so one payment's result never
     * mixes with the next.
     */
    private final StringBuilder result = new StringBuilder();
    private final OnPayResultListener listener = new OnPayResultListener() {
        public void onPayCancel(PayWay payWay, int errCode, String errMsg) { result.append("cancel ").append(errCode); }
        public void onPayFailure(PayWay payWay, int errCode, String errMsg) { result.append("failure ").append(errCode); }
        public void onPaySuccess(PayWay payWay) { result.append("success"); }
    };

    private String pay(PayWay payWay, String prePayInfo) throws InterruptedException {
        result.setLength(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EkPay.Companion.newInstance(new PayParams.Builder(activity).payWay(payWay).build()).doPay(listener, prePayInfo);
        // The loop runs up to 250 rounds of 20 ms, about five seconds, and stops as soon as any
        // callback has written.
        for (int i = 0; i < 250 && result.length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.toString();
    }

    @Test
    public void alipayOrderStaysUnpaidUnlessTheTestSaysItWasPaid() throws InterruptedException {
        // Without a preset result, a well-formed order string ends in cancel -1001, while an empty
        // one fails with -1000.
        assertEquals("cancel -1001", pay(PayWay.ALiPay, "app_id=1&biz_content={}"));
        assertEquals("failure -1000", pay(PayWay.ALiPay, ""));
        // setNextResult supplies the map the next PayTask returns. Status 9000 turns the same
        // order into success.
        PayTask.setNextResult(Collections.singletonMap("resultStatus", "9000"));
        assertEquals("success", pay(PayWay.ALiPay, "app_id=1&biz_content={}"));
    }

    @Test
    public void wechatOrderFailsWithoutWeChat() throws InterruptedException {
        // With no WeChat installed a JSON order fails with -7, and an info string that is not JSON
        // fails with -8.
        assertEquals("failure -7", pay(PayWay.WechatPay, "{\"prepayid\":\"wx1\"}"));
        assertEquals("failure -8", pay(PayWay.WechatPay, "not json"));
    }

    @Test
    public void wechatSdkTakesOnlyAPackageSignedAsWeChatForWeChat() throws InterruptedException {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // A package with WeChat's package name but an arbitrary signature still gives -7, so
        // having the name alone is not enough.
        wechat.signatures = new Signature[]{new Signature("00")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        assertEquals("failure -7", pay(PayWay.WechatPay, "{\"prepayid\":\"wx1\"}"));
    }
}
